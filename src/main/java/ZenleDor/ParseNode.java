package ZenleDor;

/**
 * A select-list column whose value is known before the query runs: a literal under the column's
 * name.
 */
public class ParseNode extends InputField {
	private final String name;
	private final FieldValue value;

	public ParseNode(String name, FieldValue value) {
		this.name = name;
		this.value = value;
		this.alias = name;
	}

	public String getName() {
		return name;
	}

	public ArgumentNode getExpression() {
		return value;
	}

	@Override
	public Value evaluate() {
		return value.evaluate();
	}

	public String toSql() {
		return value.toSql();
	}
}
