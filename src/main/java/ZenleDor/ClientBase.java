package ZenleDor;

/**
 * Base of the REST clients. Some clients are entered through initialize or init rather than
 * execute; these defaults lead the runner's call there.
 */
public abstract class ClientBase {
	/** The raw body of the current HTTP exchange; SoapInvoker starts it over for each one. */
	protected ResponseBuffer responseRecorder = new ResponseBuffer();

	public void executeQuery(RequestContext request) {
		initialize(request);
	}

	public void initialize(AdoRequest request) {
		init(request);
	}

	public void init(AdoRequest request) {
		throw new UnsupportedOperationException(getClass().getName() + " has no entry method");
	}
}
