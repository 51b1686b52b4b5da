package ZenleDor;

/**
 * Walks a condition and gives it back with the parts a subclass removes left out: visitNode hands
 * columns to visitColumn and conditions to visitCondition; null stands for a removed node.
 */
public abstract class CriteriaVisitor {
	protected ClauseType clause = ClauseType.CRITERIA;

	protected SqlNode visitNode(SqlNode node) throws Exception {
		if (node instanceof ColumnExpression)
			return visitColumn((ColumnExpression) node);
		if (node instanceof SqlExpression)
			return visitCondition((SqlExpression) node);
		return node;
	}

	protected ColumnExpression visitColumn(ColumnExpression column) throws Exception {
		return column;
	}

	/** A NOT is removed when anything under it was: dropping part of it would narrow it. */
	protected SqlExpression visitCondition(SqlExpression condition) throws Exception {
		if (condition instanceof NotExpression) {
			ArgumentNode operand = ((NotExpression) condition).getOperand();
			return visitNode(operand) == operand ? condition : null;
		}
		return condition;
	}
}
