package ZenleDor;

/**
 * Forwards the processed rows unchanged.
 */
class RowForwardingHandler extends AbstractQueryExecutor {

   /**
    * process rows.
    * @param context the element context
    * @throws Exception instance of exception
    */
   @Override
   protected void processRows(ElementContext context) throws Exception {
      // Rows are written as received, without filtering or change.
      this.writeRows(context);
   }
}
