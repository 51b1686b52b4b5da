package ZenleDor;

/** The JSON value types under the name EmailUpdateOperation uses; DEFAULT writes a string. */
public class JsonOptions extends JsonValueType {
	public static final int DEFAULT = STRING;
}
