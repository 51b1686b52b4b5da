/*
 * Rewrites a condition tree so that NOT is pushed down toward the leaves. normalize hands the tree
 * to pushNegation, which rebuilds logical nodes bottom-up and, on meeting a NOT, asks negate for
 * the negated form of its operand. negate applies De Morgan's laws to AND/OR, cancels double
 * negation and flips comparison operators to their complements. It keeps an explicit NOT only
 * around sub-selects, empty clauses, and LIKE and FALSE comparisons.
 */
package ZenleDor;

public class ConditionNormalizer extends ExpressionNormalizer {
	@Override
	protected SqlExpression normalize(SqlExpression expr) throws Exception {
		return pushNegation(expr);
	}

	/**
	 * A logical node gets both sides normalized and is rebuilt with the same operator. A NOT whose
	 * operand is an expression is replaced by negate's result. Anything else, including a NOT over
	 * a non-expression operand, is returned unchanged.
	 */
	private static SqlExpression pushNegation(SqlExpression expr) throws Exception {
		SqlExpression normExpr = expr;
		if (expr instanceof LogicalExpression) {
			LogicalExpression binExpr = (LogicalExpression) expr;
			ArgumentNode leftArg = binExpr.getLeft();
			ArgumentNode rightArg = binExpr.getRight();
			if (leftArg instanceof SqlExpression)
				leftArg = pushNegation((SqlExpression) leftArg);
			if (rightArg instanceof SqlExpression)
				rightArg = pushNegation((SqlExpression) rightArg);
			normExpr = new LogicalExpression(leftArg, binExpr.getOperator(), rightArg);
		} else if (expr instanceof NotExpression) {
			NotExpression notExpr = (NotExpression) expr;
			ArgumentNode op = notExpr.getOperand();
			if ((op instanceof SqlExpression))
				normExpr = negate((SqlExpression) op);
		}
		return normExpr;
	}

	/**
	 * Types not matched below, and comparison operators missing from the switch, fall through and
	 * return expr unchanged.
	 */
	private static SqlExpression negate(SqlExpression expr) throws Exception {
		SqlExpression normalNegation = expr;
		if ((expr instanceof SubSelectExpression)) {
			normalNegation = new NotExpression(expr);
		} else if ((expr instanceof EmptyClause)) {
			normalNegation = new NotExpression(expr);
		} else if ((expr instanceof LogicalExpression)) {
			LogicalExpression binExpr = (LogicalExpression) expr;
			ArgumentNode left = binExpr.getLeft();
			ArgumentNode right = binExpr.getRight();
			// De Morgan: NOT(a AND b) becomes NOT a OR NOT b, and any operator other than And
			// becomes And. The result goes back through pushNegation so both new NOTs sink
			// further, e.g. NOT(x = 1 OR y < 2) ends as x != 1 AND y >= 2.
			LogicalOperator oper = binExpr.getOperator() == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And;

			normalNegation = pushNegation(new LogicalExpression(new NotExpression(left), oper, new NotExpression(right)));
		} else if ((expr instanceof NotExpression)) {
			// Double negation: NOT NOT x reduces to x, still normalized; the cast assumes the
			// inner operand is an expression.
			normalNegation = pushNegation((SqlExpression) ((NotExpression) expr).getOperand());
		} else if ((expr instanceof ComparisonExpression)) {
			ComparisonExpression cmpExpr = (ComparisonExpression) expr;
			ComparisonOperator oper = cmpExpr.getOperator();
			switch (oper) {
			// These operators have no complement here, so the comparison stays wrapped in NOT.
			case LIKE:
			case FALSE:
				normalNegation = new NotExpression(cmpExpr);

				break;
			case EQUAL:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.NOT_EQUAL, cmpExpr.getRight());

				break;
			case NOT_EQUAL:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.EQUAL, cmpExpr.getRight());

				break;
			case IS:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.IS_NOT, cmpExpr.getRight());

				break;
			case IS_NOT:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.IS, cmpExpr.getRight());

				break;
			// Ordering operators map to their complements: >= to <, > to <=, <= to >, < to >=.
			case BIGGER_EQUAL:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.SMALLER, cmpExpr.getRight());

				break;
			case BIGGER:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.SMALLER_EQUAL, cmpExpr.getRight());

				break;
			case SMALLER_EQUAL:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.BIGGER, cmpExpr.getRight());

				break;
			case SMALLER:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.BIGGER_EQUAL, cmpExpr.getRight());

				break;
			case IN:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.NOT_IN, cmpExpr.getRight());

				break;
			case NOT_IN:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), ComparisonOperator.IN, cmpExpr.getRight());

				break;
			// Custom comparisons supply their own inverse through getInverseOperator.
			case CUSTOM:
				normalNegation = new ComparisonExpression(cmpExpr.getLeft(), cmpExpr.getInverseOperator(), cmpExpr.getRight());
			}
		}

		return normalNegation;
	}
}
