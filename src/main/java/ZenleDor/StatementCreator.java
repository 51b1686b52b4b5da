package ZenleDor;

/**
 * Makes a statement from SQL text (see QueryParser): a CacheStatement for CACHE, else a statement
 * that runs on the connection's pipeline.
 */
public class StatementCreator {
	/** The kind (1, a plain statement) does not change how the text is read. */
	public StatementBase createStatement(Object connection, int kind, String sql) {
		QueryHolder query = QueryParser.parse(sql);
		StatementBase statement = query.cache ? new CacheStatement() : new StatementBase();
		statement.connection = (ConnectionContext) connection;
		statement.query = query;
		statement.cacheRequested = query.cache;
		return statement;
	}
}
