package ZenleDor;

/**
 * Helpers for the state a statement keeps between calls, and for reading rows.
 */
public class StateStoreUtil {
	/** The state store of the statement the request runs for. */
	public static StateStore getStateStore(AdoRequest request) {
		StateStore store = (StateStore) request.getState("StateStore");
		if (store == null) {
			store = new StateStore();
			request.setProperty("StateStore", store);
		}
		return store;
	}

	public static Object getState(StateStore store, String name) {
		return store.get(name);
	}

	/** Sets a state value; null clears it. */
	public static void setState(StateStore store, String name, Object value) {
		store.put(name, value);
	}

	/** Copies every value of a row into another (the output row). */
	public static void copyRows(RequestParams from, RequestParams to) {
		to.copyFrom(from, true);
	}

	/** Runs a SQL statement on the request's connection and returns its rows. */
	public static RequestParams[] query(String sql, AdoRequest request) {
		return request.getConnectionContext().query(sql, null).toArray(new RequestParams[0]);
	}
}
