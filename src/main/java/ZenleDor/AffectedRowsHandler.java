/*
 * Processes rows by handing the reader straight to writeAffectedRows.
 */
package ZenleDor;

class AffectedRowsHandler extends AbstractQueryExecutor {

    @Override
    protected void processRows(ElementContext reader) throws Exception {
        writeAffectedRows(reader);
    }
}
