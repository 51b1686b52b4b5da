/*
 * Presents one row of values, read from a keyed store, as a result set with exactly one row. The
 * constructor builds one lookup key per column from the matching column name. loadRow copies the
 * first value stored under each key and rewinds. After that, next returns true once and then false
 * until seekTo(-1) or another loadRow.
 */
package ZenleDor;

import java.sql.Types;
import java.util.List;

class OneRowResultSet implements ElementContext
{
    private int currentRow;
    private Column[] columns;
    private ValueContainer[] values;
    private Key[] columnKeys;
    private boolean nullForMissing;
    
    /**
     * Wraps a column-name expression in the key form that loadRow uses to look the column up in
     * the row store.
     */
    public static Key newColumnKey(final ValueContainer columnExpr) {
        final Key k = FilterGroupNode.create(true, "", null, new int[] { 1 }, new int[] { 1 });
        k.addValue(columnExpr);
        return k;
    }
    
    /**
     * columnNames is read by column index, so it needs at least as many entries as there are
     * columns.
     */
    public OneRowResultSet(final Column[] columns, final List<String> columnNames, final boolean fillNullForMissing) {
        this.currentRow = -1;
        this.columns = columns;
        this.values = new ValueContainer[this.columns.length];
        this.columnKeys = new Key[this.columns.length];
        for (int i = 0; i < this.columns.length; ++i) {
            this.columnKeys[i] = OneRowResultSet.newColumnKey(new ColumnNameExpr(columnNames.get(i), Types.VARCHAR, false));
        }
        this.nullForMissing = fillNullForMissing;
    }
    
    public void loadRow(final ValueContainer rowData) {
        final PartitionStore data = (PartitionStore)rowData.getValue();
        for (int i = 0; i < this.columns.length; ++i) {
            if (data.containsKey(this.columnKeys[i])) {
                this.values[i] = data.get(this.columnKeys[i]).itemAt(0);
            }
            else {
                // A column absent from the row gets the NULL value when fillNullForMissing is true
                // and the empty value otherwise.
                this.values[i] = this.nullForMissing ? DefaultValues.NULL_VALUE : DefaultValues.EMPTY_VALUE;
            }
        }
        // Rewinding here lets the freshly loaded row be read again with next.
        this.currentRow = -1;
    }
    
    @Override
    public boolean isAfterLast() throws Exception {
        return false;
    }
    
    @Override
    public boolean next() throws Exception {
        // The row index moves from -1 to 0 on the first call; every later call returns false
        // without moving it.
        if (this.currentRow + 1 > 0) {
            return false;
        }
        ++this.currentRow;
        return true;
    }
    
    @Override
    public boolean seekTo(final int pos) throws Exception {
        if (pos == -1) {
            this.currentRow = -1;
            return true;
        }
        return false;
    }
    
    @Override
    public void close() throws Exception {
    }
    
    @Override
    public Column[] getColumns() throws Exception {
        return this.columns;
    }
    
    @Override
    public Object getValue(final int colIndex) throws Exception {
        if (colIndex >= 0 && colIndex < this.columns.length) {
            return this.values[colIndex];
        }
        return null;
    }
    
    @Override
    public Object getValueAt(final int rowIndex, final int colIndex) throws Exception {
        // Only one row exists, so the row index is ignored.
        return this.getValue(colIndex);
    }
    
    @Override
    public int getColumnCount() {
        return this.columns.length;
    }
    
    @Override
    public int getUpdateCount() throws Exception {
        return 0;
    }
    
    @Override
    public void registerListener(final ResultSetListener listener) {
    }
}
