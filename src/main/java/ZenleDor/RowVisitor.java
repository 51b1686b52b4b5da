/*
 * Callback interface that receives a ColumnKey on each visit and extends ParamNode.
 */
package ZenleDor;

interface RowVisitor extends ParamNode {
  void visit(ColumnKey key);
}
