package ZenleDor;

/**
 * The value an Expression gives.
 */
public interface ExpressionValue {
	boolean isNull();

	/** True when the value is an error rather than a value. */
	boolean isError();
}
