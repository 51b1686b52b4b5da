/*
 * An empty result table bound to a named table and query context.
 */
package ZenleDor;

class MarketoBaseResult extends BaseTable implements ResultTable {
    public MarketoBaseResult(String _tableName, QueryContext tableContext) {
        super(_tableName, null, tableContext);
    }
}
