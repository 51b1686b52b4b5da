/*
 * Supplies a criteria expression as a column that is always available yet has no value or text;
 * its column description takes the expression's name and alias.
 */
package ZenleDor;

class DefaultCriteriaProvider implements ColumnValueProvider {
   private ColumnExpression expression = null;

   public DefaultCriteriaProvider(ColumnExpression expression) {
      this.expression = expression;
   }

   @Override
   public boolean isAvailable() {
      return true;
   }

   /**
    * Returns null for every row and index.
    */
   @Override
   public Object getValue(ElementContext context, int index) throws Exception {
      return null;
   }

   @Override
   public String getText(ElementContext context) throws Exception {
      return null;
   }

   @Override
   public ColumnInfo getColumn() {
      // VARCHAR (type 12) column of size 2000 named after the expression
      return new ColumnDefinition(-1, "", "", "", "", this.expression.getName(), this.expression.getAlias(), java.sql.Types.VARCHAR, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
   }
}
