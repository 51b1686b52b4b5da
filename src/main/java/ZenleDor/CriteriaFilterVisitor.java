/*
 * Removes criteria that touch columns the table's attribute metadata lists as unknown or not
 * filterable, then reshapes the surrounding conditions so the query stays valid. visitColumn
 * returns null for such a column. visitCondition walks comparisons and logical pairs bottom-up,
 * treats a null child as removed, and drops or collapses the parent in turn. Tables with no entry
 * in the map, and columns outside the criteria clause, pass to the base visitor unchanged.
 */
package ZenleDor;

import java.util.Hashtable;

class CriteriaFilterVisitor extends CriteriaVisitor {
   /**
    * Metadata keyed by normalized table name; a table with no entry gets no filtering.
    */
   private final Hashtable<String, AttributeMetadata> filterByName;
   private final TableSource context;

   public CriteriaFilterVisitor(Hashtable<String, AttributeMetadata> filterByName, TableSource context) {
      super();
      this.filterByName = filterByName;
      this.context = context;
   }

   @Override
   protected ColumnExpression visitColumn(ColumnExpression column) throws Exception {
      // Only plain column references in the criteria clause are checked; a null from here marks
      // the column as removed for visitCondition.
      if (this.clause == ClauseType.CRITERIA && column instanceof ColumnRef) {
         String tableName = StringUtils.normalizeName(this.context.getName());
         if (this.filterByName.containsKey(tableName)) {
            AttributeMetadata metadata = this.filterByName.get(tableName);
            ColumnInfo info = metadata.getColumn(column.getName());
            if (info == null || !info.isFilterable()) {
               return null;
            }
         }
      }

      return super.visitColumn(column);
   }

   @Override
   protected SqlExpression visitCondition(SqlExpression condition) throws Exception {
      if (condition instanceof BinaryExpression) {
         BinaryExpression binary = (BinaryExpression)condition;
         SqlNode left = this.visitNode(binary.getLeft());
         // Each side is compared by identity with the original to tell whether anything below it
         // was rebuilt or removed.
         SqlNode right = this.visitNode(binary.getRight());
         // In an AND, if one side was removed, the other side stands alone; an OR with a removed
         // side, or a node with both removed, is dropped.
         if (left != binary.getLeft() || right != binary.getRight()) {
            if (left != null && right != null) {
               return new BinaryExpression(left, binary.getOperator(), right);
            } else if (left != null && binary.getOperator() == LogicalOperator.And) {
               return (SqlExpression)left;
            } else if (right != null && binary.getOperator() == LogicalOperator.And) {
               return (SqlExpression)right;
            } else {
               return null;
            }
         } else {
            // Example: a > 1 AND a = 5 gives a = 5, and a = 1 AND a = 2 keeps the left one; a > 1
            // AND a < 9 has no equality and stays as it is.
            if (binary.getOperator() == LogicalOperator.And && left instanceof CompareExpression && right instanceof CompareExpression) {
               CompareExpression leftCompare = (CompareExpression)left;
               CompareExpression rightCompare = (CompareExpression)right;
               if (leftCompare.getLeft() instanceof ColumnRef && rightCompare.getLeft() instanceof ColumnRef) {
                  ColumnRef leftColumn = (ColumnRef)leftCompare.getLeft();
                  ColumnRef rightColumn = (ColumnRef)rightCompare.getLeft();
                  // both sides of an AND compare the same column: keep only the equality comparison
                  if (StringUtils.equalsIgnoreCase(leftColumn.getName(), rightColumn.getName())) {
                     if (leftCompare.getOperator() == ComparisonOperator.EQUAL) {
                        return leftCompare;
                     }

                     if (rightCompare.getOperator() == ComparisonOperator.EQUAL) {
                        return rightCompare;
                     }
                  }
               }
            }

            return binary;
         }
      } else if (condition instanceof CompareExpression) {
         CompareExpression compare = (CompareExpression)condition;
         SqlNode left = this.visitNode(compare.getLeft());
         SqlNode right = this.visitNode(compare.getRight());
         if (left == compare.getLeft() && right == compare.getRight()) {
            return compare;
         } else {
            // If either operand was removed, the whole comparison goes, which in turn removes or
            // collapses the enclosing AND or OR.
            return left != null && right != null ? new CompareExpression(left, compare.getOperator(), right) : null;
         }
      } else {
         return super.visitCondition(condition);
      }
   }
}
