package ZenleDor;

import java.util.List;

/**
 * <p>
 * Rewrites the filter expressions of query statements.
 * </p>
 */
final class PredicateRewriteVisitor
  extends StatementVisitor {

  /**
   * Creates a new instance of the <code>PredicateRewriteVisitor</code> class.
   * 
   * @param context
   *          a {@link ZenleDor.VisitContext} object.
   * @param errors
   *          the list of caught errors.
   */
  public PredicateRewriteVisitor(VisitContext context,
    List<Exception> errors) {
    super(RuleType.PredictTrue, context, errors);
  }

  /** {@inheritDoc} */
  @Override
  protected void processNode(SqlStatement node) {
    try {
      // accepts admits only queries, so the node is a QueryNode here.
      rewriteExpression((QueryNode) node);
    }
    catch (Exception ex) {
      // Errors are collected rather than thrown, so the other statements are still visited.
      this.errors.add(ex);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected boolean accepts(SqlStatement statement) {
    return isQuery(statement);
  }

  /**
   * Rewrites the filter expressions of a query node; both sides of a union
   * are rewritten.
   * 
   * @param queryNode
   *          the query node whose predicates should be rewritten.
   * @return the query node.
   * @throws Exception if any.
   */
  private static QueryNode rewriteExpression(QueryNode queryNode)
    throws Exception {

    // Both sides of a union are rewritten. Any other node is treated as a QueryStatement.
    if (queryNode instanceof UnionStatement) {
      rewriteExpression(((UnionStatement) queryNode).getLeft());
      rewriteExpression(((UnionStatement) queryNode).getRight());
    }
    else {
      QueryStatement statement = (QueryStatement) queryNode;

      // One rewriter serves WHERE and HAVING, and its result is read right after each visit.
      FilterRewriter visitor = new FilterRewriter();
      SqlExpression filter = statement.getWhere();

      // A missing WHERE or HAVING clause is left as null.
      if (filter != null) {
        visitor.visit(filter);
        statement.setWhere((SqlExpression) visitor.getResult());
      }

      filter = statement.getHaving();

      if (filter != null) {
        visitor.visit(filter);
        statement.setHaving((SqlExpression) visitor.getResult());
      }
    }

    return queryNode;
  }
}
