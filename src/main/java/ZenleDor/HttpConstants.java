package ZenleDor;

/**
 * Values of the HTTP layer that other classes read.
 */
public class HttpConstants {
	public static final String[] CONNECTION_ERROR_MARKERS = MarketoRestClient.CONNECTION_ERROR_MARKERS;
}
