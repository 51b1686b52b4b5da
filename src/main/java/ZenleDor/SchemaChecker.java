package ZenleDor;

/**
 * Checks a statement against the connection's schema, in the context the statement runs in.
 */
public class SchemaChecker {
	private final RequestContext request;

	public SchemaChecker(ConnectionContext connection, RequestContext request) {
		this.request = request;
		if (request.getConnectionContext() == null)
			request.setProperty("connection", connection);
	}

	/** True when the statement's FROM table is a table or view of the connection. */
	public boolean check(QueryHolder query) {
		return ConnectionUtil.findTable(request, query.getTable().getName(), true) != null;
	}
}
