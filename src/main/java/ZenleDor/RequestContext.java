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

	// ---- the runner and the row under the names the table classes use

	public void sendRow() { flush(); }
	public void nextRow() { flush(); }
	public void submit(AdoStatement op, RequestParams params, AdoCommand listener) { execute(op, params, listener); }
	public RequestParams[] executeAll(AdoStatement op, RequestParams params) { return executeList(op, params); }
	public ResponseContext createParams() { return newParams(); }

	/** This request, which the parameters of a nested request belong to (see RequestParams.setSettings). */
	public RequestContext getSettings() {
		return this;
	}

	// ---- SQL on the connection, for the table classes that read the rows to write with a query

	/** Runs a SQL statement on the connection and returns its rows. */
	public RequestParams[] executeQuery(String sql) {
		return StateStoreUtil.query(sql, this);
	}

	public RequestParams[] getRows(String sql) { return executeQuery(sql); }
	public RequestContext getTempTables() { return this; }
	public RequestContext getExecutor() { return this; }

	/** The connection, which opens the rows of a query (see ConnectionContext.query(TableReference)). */
	public ConnectionContext getCatalog() {
		return getConnectionContext();
	}
}
