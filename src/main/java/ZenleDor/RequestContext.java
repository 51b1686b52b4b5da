package ZenleDor;

/**
 * The context an operation runs in; see AdoRequest. A new one (no parent) is the root of a
 * statement; nested ones are made by the runner methods.
 */
public class RequestContext extends AdoRequest {
	public RequestContext() {
	}

	public RequestContext(AdoRequest parent, RequestParams params, AdoCommand listener) {
		super(parent, params, listener);
	}
}
