package ZenleDor;

/**
 * How a JSON writer puts a value: as a string, a number, null, or raw JSON text (ARRAY). The
 * constants are ints, so they serve both as a value type argument and as an int variable.
 */
public class JsonValueType {
	public static final int STRING = 0;
	public static final int NUMBER = 1;
	public static final int NULL = 2;
	public static final int ARRAY = 3;
	public static final int VALUE = STRING;
	public static final int STRING_VALUE = STRING;
	public static final int NULL_VALUE = NULL;

	protected JsonValueType() {
	}
}
