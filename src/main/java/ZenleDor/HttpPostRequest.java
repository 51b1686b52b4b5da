package ZenleDor;

/**
 * The description of an HTTP request (see ResultMetadata) under the name the SOAP requests and
 * most REST operations use.
 */
public class HttpPostRequest extends ResultMetadata {
	public HttpPostRequest(Object inputs, Object connection) { super(inputs, connection); }
}
