/*
 * Resolves an input field to a row from per-column tag tables, looked up by the lowercased column
 * name.
 */
package ZenleDor;

import java.util.Hashtable;

class TagFilteredSource extends FilteredSource {
    private Hashtable<String, RowTable> tagList;
    private String columnId;

    public TagFilteredSource(DataConnection connection, SelectQuery query, ColumnKey col, Hashtable<String, RowTable> tags) {
        super(connection, query, null);
        // Lowercased, like every lookup key in getRow.
        this.columnId = col != null ? col.getName().toLowerCase() : null;
        this.tagList = tags;
    }

    @Override
    public TableRow getRow(InputField field) throws Exception {
        String findId = this.columnId;
        ColumnKey columnKey = field.getColumn();
        if (columnKey != null) {
            // A column on the field overrides the default column.
            findId = columnKey.getName().toLowerCase();
        }

        if (StringUtil.isEmpty(findId)) {
            return null;
        } else if (!this.tagList.containsKey(findId)) {
            return null;
        } else {
            RowTable tags = this.tagList.get(findId);
            int index;
            // Literal fields are matched by their literal value and other fields by their name. A
            // missing column, a column without a table or no match all give null.
            if (field.isLiteral()) {
                index = tags.findIndex(null, field.getLiteral());
            } else {
                index = tags.findIndex(field.getName(), null);
            }

            return index > -1 ? (TableRow)tags.itemAt(index) : null;
        }
    }
}
