package ZenleDor;

/**
 * Base of the SOAP requests. A request's sender calls the fault handling under one of the names
 * below; all of them do what sendRequest does.
 */
public abstract class RequestBase {
	/**
	 * Handles a failed call: reads the fault from the invoker's response and returns the body of a
	 * retried call, or throws.
	 */
	protected abstract String sendRequest(SoapInvoker invoker, ResponseListener listener, MarketoException ex, String component);

	protected String handleRequestError(SoapInvoker invoker, ResponseListener listener, MarketoException ex, String component) { return sendRequest(invoker, listener, ex, component); }
	protected String processFault(SoapInvoker invoker, ResponseListener listener, MarketoException ex, String component) { return sendRequest(invoker, listener, ex, component); }

	/** Sends the request and returns the response body; a request with no sender sends nothing. */
	protected String readResult() {
		return "";
	}
}
