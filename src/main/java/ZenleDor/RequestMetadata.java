package ZenleDor;

/**
 * The description of an HTTP request (see ResultMetadata) under the name StatusRequest uses.
 */
public class RequestMetadata extends ResultMetadata {
	public RequestMetadata(Object inputs, Object connection) { super(inputs, connection); }
}
