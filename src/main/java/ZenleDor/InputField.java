package ZenleDor;

/**
 * A column of a statement: an item of the select list, a column of an INSERT, UPDATE or EXEC with
 * its value, or a column named in a condition.
 */
public abstract class InputField extends SqlExpression implements ColumnExpression {
	/** The alias given in the select list, or null. */
	String alias;

	public boolean hasAlias() {
		return alias != null;
	}

	public String getAlias() {
		return alias;
	}

	/** True for a call over DISTINCT values, e.g. COUNT(DISTINCT x). */
	public boolean isDistinct() {
		return false;
	}

	/** The expression that gives the column's value, or null when there is none. */
	public abstract ArgumentNode getExpression();

	/** The column's value: its expression evaluated. */
	public Value getValue() {
		return evaluate();
	}

	/** The value as a literal: the expression when it is one, else the evaluated value. */
	public FieldValue getField() {
		ArgumentNode e = getExpression();
		return (e instanceof FieldValue) ? (FieldValue) e : new FieldValue(getName(), getValue());
	}

	/** The table or alias that qualifies the column, or null. */
	public ColumnKey getColumn() {
		return null;
	}

	/** True when the value is a literal. */
	public boolean isLiteral() {
		return getExpression() instanceof FieldValue;
	}

	/** The literal's value text (null for NULL); see isLiteral. */
	public Object getLiteral() {
		return ((FieldValue) getExpression()).getValue();
	}

	/** True when the value comes from an expression other than a literal. */
	public boolean isExpression() {
		ArgumentNode e = getExpression();
		return e != null && !(e instanceof FieldValue);
	}
}
