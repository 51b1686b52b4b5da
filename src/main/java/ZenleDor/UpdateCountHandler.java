/*
 * Handles a statement result by writing its affected-row count instead of rows.
 */
package ZenleDor;

class UpdateCountHandler extends AbstractQueryExecutor
{

    @Override
    protected void processRows(ElementContext elements)
        throws Exception
    {
        writeAffectedRows(elements);
    }
}
