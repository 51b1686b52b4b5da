/*
 * Applies the AppendNestedQueryTableName rewrite rule to a select query by running a
 * NestedQueryTableNameAppender over it with the visitor's context and error list. The rewrite runs
 * only when canRewrite allows it and the query is not a single-subquery extended select.
 */
package ZenleDor;

import java.util.List;

final class AppendNestedQueryTableNameVisitor extends QueryRewriter {
  public AppendNestedQueryTableNameVisitor(VisitContext context, List<Exception> errors) { super(RuleType.AppendNestedQueryTableName, context, errors); }
  
  @Override
  protected void visitNode(SelectQuery sq) { new NestedQueryTableNameAppender(null, context).append(sq, errors); }
  
  @Override
  protected boolean isApplicable(SelectQuery qn) {
    if (!canRewrite(qn))
      return false; 
    QueryNode node = (QueryNode)qn;
    // A single nested source needs no table name appended
    if (node instanceof ExtendedSelectQuery && node.getTable().isSubquery() && ((ExtendedSelectQuery)node).getTables().size() == 1)
      return false; 
    return true;
  }
}
