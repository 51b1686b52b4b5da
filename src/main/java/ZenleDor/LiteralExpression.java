package ZenleDor;

/**
 * A literal in the select list, e.g. SELECT 1 AS one. Its name is its SQL text.
 */
public class LiteralExpression extends InputField {
	private final FieldValue value;

	LiteralExpression(FieldValue value) {
		this.value = value;
	}

	public String getName() {
		return value.toSql();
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
