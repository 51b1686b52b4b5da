package ZenleDor;

/**
 * A literal value: a string, number, boolean, date or NULL.
 */
public class FieldValue extends ArgumentNode {
	private final Value value;

	public FieldValue(ValueType type, String text) {
		this.value = new Value(type, text);
	}

	public FieldValue(Value value) {
		this.value = value;
	}

	/** The column name callers pass along is not needed by the literal itself. */
	public FieldValue(String name, Value value) {
		this.value = value;
	}

	/** An empty text. */
	public static FieldValue emptyValue() {
		return new FieldValue(ValueType.STRING, "");
	}

	/** The value's text, or null for NULL. */
	public Object getValue() {
		return getText();
	}

	/** The value's text, or null for NULL. */
	public String getText() {
		return value.asString(null);
	}

	@Override
	public Value evaluate() {
		return value;
	}

	public String toSql() {
		String text = value.asString(null);
		switch (value.getType()) {
		case NULL:
			return "NULL";
		case NUMBER:
			return text;
		case BOOLEAN:
			return text.toUpperCase();
		case DATE:
			return "DATE " + QueryParser.quoteString(text);
		case TIMESTAMP:
			return "TIMESTAMP " + QueryParser.quoteString(text);
		default:
			return QueryParser.quoteString(text);
		}
	}
}
