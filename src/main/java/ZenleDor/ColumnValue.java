package ZenleDor;

/**
 * A column reference, optionally qualified by a table name or alias, and optionally with the
 * expression that gives its value (INSERT VALUES, UPDATE SET, EXEC inputs, records to write).
 */
public class ColumnValue extends InputField {
	private final String qualifier;
	private final String name;
	private final ArgumentNode expression;

	public ColumnValue(String name, ArgumentNode expression) {
		this(null, name, expression);
	}

	/** A column of a row that holds a value of a java.sql.Types type; the value needs no options. */
	public ColumnValue(Object value, int dataType, Options options) {
		this(null, null, new TypedValue(value, dataType));
	}

	ColumnValue(String qualifier, String name, ArgumentNode expression) {
		this.qualifier = qualifier;
		this.name = name;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	public String getQualifier() {
		return qualifier;
	}

	@Override
	public String getOwner() {
		return getQualifier();
	}

	public ArgumentNode getExpression() {
		return expression;
	}

	@Override
	public Value evaluate() {
		if (expression == null)
			throw new MarketoException("QueryParser", "The column " + toSql() + " has no value here.");
		return expression.evaluate();
	}

	/** The column reference alone; the statement prints the value or alias next to it. */
	public String toSql() {
		return (qualifier == null ? "" : QueryParser.quoteName(qualifier) + ".") + QueryParser.quoteName(name);
	}
}
