/*
 * Walks a condition bottom up: a binary node combines its rewritten sides, and any other node
 * becomes null when it compares two literals and holds; visit keeps the outcome for getResult.
 */
package ZenleDor;

import java.util.Arrays;

/**
 * Drops the parts of a condition that always hold: comparisons of two literals that hold, and what
 * AND and OR make of them. The result is null when the whole condition always holds.
 */
public class FilterRewriter {
	private SqlNode result;

	public void visit(SqlExpression filter) {
		result = rewrite(filter);
	}

	public SqlNode getResult() {
		return result;
	}

	private static SqlExpression rewrite(SqlExpression condition) {
		if (condition instanceof BinaryExpression) {
			BinaryExpression b = (BinaryExpression) condition;
			SqlExpression left = rewrite((SqlExpression) b.getLeft());
			SqlExpression right = rewrite((SqlExpression) b.getRight());
			// A null side always holds, so OR always holds and gives null, while any other
			// operator keeps the other side: (1 = 1) AND x gives x.
			if (left == null || right == null)
				return b.getOperator() == LogicalOperator.Or ? null : left == null ? right : left;
			// Unchanged sides give back the same node, so no copy is made.
			if (left == b.getLeft() && right == b.getRight())
				return condition;
			return (SqlExpression) TreeUtils.rebuild(condition, Arrays.asList((SqlNode) left, right));
		}
		return holds(condition) ? null : condition;
	}

	private static boolean holds(SqlExpression condition) {
		if (!(condition instanceof CompareExpression))
			return false;
		CompareExpression c = (CompareExpression) condition;
		if (!(c.getLeft() instanceof FieldValue) || !(c.getRight() instanceof FieldValue))
			return false;
		String a = ((FieldValue) c.getLeft()).getText();
		String b = ((FieldValue) c.getRight()).getText();
		// A NULL literal on either side never counts as holding.
		if (a == null || b == null)
			return false;
		int order = ProtocolLayer.compare(a, b);
		switch (c.getOperator()) {
		case EQUAL:
			return order == 0;
		case NOT_EQUAL:
			return order != 0;
		case BIGGER:
			return order > 0;
		case BIGGER_EQUAL:
			return order >= 0;
		case SMALLER:
			return order < 0;
		case SMALLER_EQUAL:
			return order <= 0;
		default:
			return false;
		}
	}
}
