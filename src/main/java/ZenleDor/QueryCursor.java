package ZenleDor;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the rows of a query page by page, each page through an extractor of the query engine:
 * fetchRows gives the rows of the current page, next moves to the next page while page tokens are
 * left.
 */
public abstract class QueryCursor {
	protected final QueryEngine engine;
	protected final DriverConnection connection;
	protected final AdoRequest request;
	/** The statement that owns the cursor. */
	protected final Object executionContext;
	protected final ConnectionSession session;
	protected final Hashtable parameters;
	/** Page tokens not yet issued. */
	protected final LinkedList<String> pendingTokens = new LinkedList<String>();
	protected List<RequestParams> current;
	protected Exception lastError;
	protected final int queryFlags;
	protected long lastFetchTime;
	/** The query's LIMIT, or -1. */
	protected final int limit;
	protected int rowCount;

	/** schema is the table read; mode holds the QueryFlags. */
	protected QueryCursor(QueryEngine engine, DriverConnection connection, AdoRequest request, Hashtable parameters, TableSchema schema, QueryDefinition query, Object owner, int mode) {
		this.engine = engine;
		this.connection = connection;
		this.request = request;
		this.parameters = parameters;
		executionContext = owner;
		session = ConnectionUtil.getSession(request);
		queryFlags = mode;
		limit = query.getLimit();
	}

	protected abstract List<RequestParams> fetchRows() throws Exception;

	public abstract String getNextPageToken() throws Exception;

	public abstract boolean next() throws Exception;

	public abstract void queuePageToken(String token);

	/** The records of a page once its task is done; its failure as a MarketoException. */
	protected List<RequestParams> collectRows(ExtractorTask task) throws InterruptedException {
		task.join();
		if (task.error != null)
			throw new MarketoException("", ExceptionUtils.getMessage(task.error), task.error);
		return task.records;
	}

	protected Hashtable copyParameters(Hashtable parameters) {
		return (Hashtable) parameters.clone();
	}

	public void close() throws Exception {
		current = null;
		pendingTokens.clear();
	}
}
