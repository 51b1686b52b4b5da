package ZenleDor;

/**
 * A typed value, as the callers that build values name it (see SqlValue).
 */
public class Value extends SqlValue {
	public Value(ValueType type, String text) {
		super(type, text);
	}

	public static Value nullValue() {
		return new Value(ValueType.NULL, null);
	}
}
