package ZenleDor;

/**
 * A column of a statement: an item of the select list, a column of an INSERT, UPDATE or EXEC with
 * its value, or a column named in a condition.
 */
public abstract class InputField extends SqlExpression implements ColumnExpression, Cloneable {
	/** The alias given in the select list, or null. */
	String alias;
	/** The column's metadata, where the statement was bound to its table; the parser binds none. */
	ColumnInfo columnInfo;

	public boolean hasAlias() {
		return alias != null;
	}

	public String getAlias() {
		return alias;
	}

	public ColumnInfo getColumnInfo() {
		return columnInfo;
	}

	/** The name the column is read under: its alias, else its name. */
	public String getSourceName() {
		return hasAlias() ? getAlias() : getName();
	}

	/** True when the field has an alias. */
	public boolean isNamed() {
		return hasAlias();
	}

	/** The same field under another alias (null for none). */
	InputField withAlias(String alias) {
		try {
			InputField copy = (InputField) clone();
			copy.alias = alias;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The qualifier the field is named with (a table, or a function's schema), or null. */
	public String getOwner() {
		return null;
	}

	/** The table the field's qualifier names (as its alias), or null when it has none. */
	public ColumnKey getTable() {
		return getOwner() == null ? null : new ColumnKey(null, null, getOwner(), getOwner());
	}

	/** The operand the field stands on: its expression, or a call's first argument. */
	public ArgumentNode getArgument() {
		return getExpression();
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
		return getTable();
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
