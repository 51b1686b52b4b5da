/*
 * Across the query tree, rewrites = and != comparisons whose right side is a subquery into IN and
 * NOT IN against that subquery, keeping the left side unchanged.
 */
package ZenleDor;

import java.util.List;

/**
 * Turns a comparison with a subquery, `x = (SELECT ...)`, into `x IN (SELECT ...)` (and != into NOT
 * IN).
 */
class CriteriaWithSubQueryRule extends QueryRewriter {
	CriteriaWithSubQueryRule(VisitContext context, List<Exception> errors) {
		super(RuleType.CriteriaWithSubQuery, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			if (!(node instanceof ComparisonExpression) || !(((ComparisonExpression) node).getRight() instanceof SubSelectExpression))
				return node;
			ComparisonExpression c = (ComparisonExpression) node;
			// Any other operator against a subquery, such as <, is left unchanged, as is a
			// comparison that has the subquery on its left.
			if (c.getOperator() == ComparisonOperator.EQUAL || c.getOperator() == ComparisonOperator.NOT_EQUAL)
				return new ComparisonExpression(c.getLeft(), c.getOperator() == ComparisonOperator.EQUAL ? ComparisonOperator.IN : ComparisonOperator.NOT_IN, c.getRight());
			return node;
		});
	}
}
