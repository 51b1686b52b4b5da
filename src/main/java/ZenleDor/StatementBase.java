package ZenleDor;

/**
 * A statement made from SQL text on a connection (see StatementCreator). execute checks it
 * (validate), reads what it needs of the schema (prepareSchema) and runs it (executeCachedQuery):
 * a plain statement has nothing to check or read and runs on a cursor of the connection's
 * pipeline; a CacheStatement runs it into the cache database.
 */
public class StatementBase implements Statement {
	protected ConnectionContext connection;
	protected QueryHolder query;
	/** True for a CACHE statement. */
	protected boolean cacheRequested;
	/** The context whose inputs bind the statement's @parameters; may be null. */
	protected RequestContext parameters;
	/** The context the statement runs in (the one execute is given). */
	protected RequestContext requestContext;
	/** The table a CACHE statement caches into (see resolveTable). */
	protected ColumnKey targetTable;
	protected Cursor cacheHandle;
	/** The caller's options for the pipeline; none is read. */
	protected int options;

	public ElementContext execute(RequestContext context) throws Exception {
		parameters = context;
		requestContext = context;
		validate();
		prepareSchema();
		return executeCachedQuery();
	}

	public ElementContext open(RequestContext context) throws Exception {
		return execute(context);
	}

	protected void validate() throws Exception {
	}

	protected void prepareSchema() throws Exception {
	}

	protected ElementContext executeCachedQuery() throws Exception {
		Pipeline pipeline = connection.getPipeline(false);
		cacheHandle = pipeline.open(new CursorRequest(query, 1));
		return pipeline.execute(cacheHandle, parameters, options);
	}

	/** The CACHE statement's target table, else its FROM table. */
	protected ColumnKey resolveTable() {
		return (query.getTarget() != null) ? query.getTarget() : query.getTable();
	}

	public void close() {
		if (cacheHandle != null)
			cacheHandle.close();
	}
}
