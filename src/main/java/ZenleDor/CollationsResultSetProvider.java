/*
 * Builds an in-memory result set listing every entry of Collation.ALL, one row per collation.
 * Numbers are rendered as decimal text and the two flags as YES or NO. The rows go into a
 * ListResultSet with the inherited columns and cached setting.
 */
package ZenleDor;

import java.util.ArrayList;

final class CollationsResultSetProvider extends BaseResultSetProvider
{
    public CollationsResultSetProvider(final Column[] cols) {
        super(null, cols);
    }
    
    @Override
    public ElementContext createResultSet() throws Exception {
        final ArrayList<ResponseContext> data = new ArrayList<ResponseContext>();
        for (int i = 0; i < Collation.ALL.length; ++i) {
            final Collation c = Collation.ALL[i];
            final ResponseContext row = ResponseContextFactory.create();
            row.put("COLLATION_NAME", c.getName());
            row.put("CHARACTER_SET_NAME", c.getCharacterSet());
            // Concatenating with an empty string turns the id into its text form before it is
            // stored in the row.
            row.put("ID", c.getId() + "");
            row.put("IS_DEFAULT", c.isDefault() ? "YES" : "NO");
            row.put("IS_COMPILED", c.isCompiled() ? "YES" : "NO");
            row.put("SORTLEN", c.getSortLength() + "");
            data.add(row);
        }
        return new ListResultSet(this.columns, data, this.cached);
    }
}
