package ZenleDor;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * The operations of a query engine by name, and the contexts their calls run in.
 */
public class OperationRouter {
	private final Hashtable<String, OperationHandler> handlers = new Hashtable<>();

	public void register(String name, OperationHandler handler) {
		handlers.put(name.toLowerCase(), handler);
	}

	/** The operation of the name (any case), or null. */
	public OperationHandler lookup(String name) {
		return handlers.get(name.toLowerCase());
	}

	/**
	 * A context for the call, under parent when one is given: its inputs are the call's parameters
	 * (each item of a list a value of its own), its session the call's.
	 */
	public AdoRequest createRequest(OperationRequest call, AdoRequest parent) {
		ResponseContext inputs = new ResponseContext();
		for (Object name : call.params.keySet()) {
			Object value = call.params.get(name);
			for (Object item : (value instanceof Collection) ? (Collection<?>) value : List.of(value))
				inputs.add((String) name, String.valueOf(item));
		}
		RequestContext request = new RequestContext(parent, inputs, null);
		request.setProperty("session", call.session);
		return request;
	}

	public void execute(AdoRequest request, OperationHandler handler) {
		handler.execute(request);
	}
}
