package ZenleDor;

/**
 * Makes a statement from SQL text (see QueryParser).
 */
public class StatementCreator {
	/** The connection and the kind (1, a plain statement) do not change how the text is read. */
	public QueryHolder createStatement(Object connection, int kind, String sql) {
		return QueryParser.parse(sql);
	}
}
