package ZenleDor;

/**
 * A typed value: what a statement's literal or bound parameter evaluates to. A null text is the
 * NULL value.
 */
public class SqlValue {
	private final ValueType type;
	private final String text;

	public SqlValue(ValueType type, String text) {
		this.type = (text == null) ? ValueType.NULL : type;
		this.text = (this.type == ValueType.NULL) ? null : text;
	}

	public ValueType getType() {
		return type;
	}

	/** The value's text, or dflt when the value is NULL. */
	public String asString(String dflt) {
		return (type == ValueType.NULL) ? dflt : text;
	}

	public String getString(String dflt) {
		return asString(dflt);
	}

	public String format(String dflt) {
		return asString(dflt);
	}

	public String toText(String dflt) {
		return asString(dflt);
	}
}
