/*
 * Rewrites each OR node of an applicable query into one IN comparison. This happens only when
 * every child of the OR compares the same column, either by equality with a single value or by an
 * IN list. Any other child leaves the OR as it was.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns an OR of equalities (and IN lists) of one column with values into one IN: `a = 1 OR a = 2`
 * becomes `a IN (1, 2)`.
 */
class ReplaceOrLogicalOperatorRule extends QueryRewriter {
	ReplaceOrLogicalOperatorRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ReplaceOrLogicalOperatorWithInClause, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			if (!(node instanceof BinaryExpression) || ((BinaryExpression) node).getOperator() != LogicalOperator.Or)
				return node;
			List<ArgumentNode> values = new ArrayList<ArgumentNode>();
			ArgumentNode column = null;
			for (SqlNode side : TreeUtils.children(node)) {
				if (!(side instanceof ComparisonExpression) || !(((ComparisonExpression) side).getLeft() instanceof ColumnRef))
					return node;
				ComparisonExpression c = (ComparisonExpression) side;
				// Columns match by case-insensitive SQL text, so `a = 1 OR A IN (2, 3)` passes
				// this check.
				if (column != null && !column.toSql().equalsIgnoreCase(c.getLeft().toSql()))
					return node;
				column = c.getLeft();
				if (c.getOperator() == ComparisonOperator.EQUAL && c.getRight() instanceof FieldValue)
					values.add(c.getRight());
				else if (c.getOperator() == ComparisonOperator.IN && c.getRight() instanceof ValueList)
					values.addAll(Arrays.asList(((ValueList) c.getRight()).getValues()));
				else
					return node;
			}
			// Values keep the children's order and duplicates stay. For example, `a = 1 OR a IN
			// (2, 1)` gives `a IN (1, 2, 1)`.
			return new ComparisonExpression(column, ComparisonOperator.IN, new ValueList(values));
		});
	}
}
