/*
 * Across the query tree, replaces each comparison whose left operand is a FieldValue and whose
 * right is not with the mirrored comparison, swapping the operands and flipping the operator
 * through turned.
 */
package ZenleDor;

import java.util.List;

/**
 * Turns comparisons that put the literal first around: `1 < a` becomes `a > 1`.
 */
class CriteriaRule extends QueryRewriter {
	CriteriaRule(VisitContext context, List<Exception> errors) {
		super(RuleType.Criteria, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			if (!(node instanceof ComparisonExpression))
				return node;
			ComparisonExpression c = (ComparisonExpression) node;
			ComparisonOperator op = turned(c.getOperator());
			// A comparison is kept as it is when both sides are FieldValue or when turned returns
			// null, meaning an operator other than =, !=, <, <=, > or >=.
			if (!(c.getLeft() instanceof FieldValue) || c.getRight() instanceof FieldValue || op == null)
				return node;
			return new ComparisonExpression(c.getRight(), op, c.getLeft());
		});
	}

	/** The operator with its operands swapped, or null where there is none. */
	private static ComparisonOperator turned(ComparisonOperator op) {
		// = and != stay the same when swapped, while each ordering flips: 1 < a uses SMALLER,
		// which becomes BIGGER, so the result is a > 1.
		switch (op) {
		case EQUAL:
		case NOT_EQUAL:
			return op;
		case BIGGER:
			return ComparisonOperator.SMALLER;
		case BIGGER_EQUAL:
			return ComparisonOperator.SMALLER_EQUAL;
		case SMALLER:
			return ComparisonOperator.BIGGER;
		case SMALLER_EQUAL:
			return ComparisonOperator.BIGGER_EQUAL;
		default:
			return null;
		}
	}
}
