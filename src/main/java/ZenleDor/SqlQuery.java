package ZenleDor;

/**
 * A statement a dialect writes, with its SELECT part.
 */
public class SqlQuery {
	private final SqlStatement statement;

	public SqlQuery(SqlStatement statement) {
		this.statement = statement;
	}

	public SqlStatement getStatement() {
		return statement;
	}

	/** The SELECT of the statement, or null when it is no SELECT. */
	public QueryNode getSelect() {
		SelectQuery query = statement.getQuery();
		return (query instanceof QueryNode) ? (QueryNode) query : null;
	}
}
