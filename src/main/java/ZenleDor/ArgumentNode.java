package ZenleDor;

/**
 * A node of a parsed statement: a value, a column, a function call or a condition.
 */
public abstract class ArgumentNode implements SqlNode, Cloneable {
	/**
	 * The node's value. Literals and parameters have one; columns, functions and conditions have
	 * none without a row, and throw.
	 */
	public Value evaluate() {
		throw new MarketoException("QueryParser", "The expression " + toSql() + " has no value here.");
	}

	/** The value's text, or dflt when the value is NULL. */
	public String evaluate(String dflt) {
		return evaluate().asString(dflt);
	}

	/** The value as a whole number, or dflt when the value is NULL. */
	public int evaluate(int dflt) {
		String s = evaluate((String) null);
		return s == null ? dflt : Integer.parseInt(s.trim());
	}

	/** The node gives its value itself. */
	public ArgumentNode getEvaluator() {
		return this;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/** SQL text that the parser reads back to an equal node. */
	public abstract String toSql();
}
