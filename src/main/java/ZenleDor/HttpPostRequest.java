package ZenleDor;

/**
 * The description of an HTTP request (see RequestMetadata) under the name the SOAP requests and
 * most REST operations use.
 */
public class HttpPostRequest extends RequestMetadata {
	/** Texts of a failure message that mean the connection failed (see ErrorChecker). */
	private String[] errorMarkers;

	public HttpPostRequest(Object inputs, Object connection) { super(inputs, connection); }

	public void setErrorMarkers(String[] markers) {
		errorMarkers = markers;
	}

	public String[] getErrorMarkers() {
		return errorMarkers;
	}

	/** The media types the answer may have. */
	public void setAccept(String types) {
		setHeader("Accept", types);
	}
}
