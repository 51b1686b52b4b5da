package ZenleDor;

/**
 * The query part of an INSERT, UPSERT, UPDATE, DELETE or EXEC statement: the target table (the
 * procedure for EXEC), the columns with their values (SET list, EXEC inputs), the WHERE condition
 * and, for INSERT/UPSERT ... SELECT, the source query. The WHERE of an EXEC is its inputs as
 * `name = value` comparisons joined by AND.
 */
public class ActionQuery extends SelectQuery {
	private final ActionType action;
	QueryNode source;

	ActionQuery(ActionType action) {
		this.action = action;
	}

	/**
	 * The source query as a table whose name is the query's SQL text (running it gives the rows to
	 * write), or null when the rows are given in the statement.
	 */
	public TableSource getSource() {
		return (source == null) ? null : new TableReference(source.toSql());
	}

	/** The source query, or null when the rows are given in the statement. */
	public QueryNode getSourceQuery() {
		return source;
	}

	public QueryNode getQuery() {
		return getSourceQuery();
	}

	public QueryNode getSubquery() {
		return getSourceQuery();
	}

	public QueryNode getSubQuery() {
		return getSourceQuery();
	}

	public QueryNode getSelectNode() {
		return getSourceQuery();
	}

	public QueryNode getSelectQuery() {
		return getSourceQuery();
	}

	public QueryNode getSelect() {
		return getSourceQuery();
	}

	public QueryNode getBatch() {
		return getSourceQuery();
	}

	public SqlList getArguments() {
		return getColumns();
	}

	public SqlList getValues() {
		return getColumns();
	}

	/** The columns with their values: the record a caller writes. */
	public SqlList getName() {
		return getColumns();
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder();
		switch (action) {
		case INSERT:
		case UPSERT:
			sb.append(action.name()).append(" INTO ").append(table.toSql());
			for (int i = 0; i < columns.size(); i++)
				sb.append(i > 0 ? ", " : " (").append(columns.get(i).toSql()).append(i == columns.size() - 1 ? ")" : "");
			if (source != null)
				return sb.append(' ').append(source.toSql()).toString();
			sb.append(" VALUES (");
			for (int i = 0; i < columns.size(); i++)
				sb.append(i > 0 ? ", " : "").append(columns.get(i).getExpression().toSql());
			return sb.append(')').toString();
		case UPDATE:
			sb.append("UPDATE ").append(table.toSql()).append(" SET ").append(assignments());
			break;
		case DELETE:
			sb.append("DELETE FROM ").append(table.toSql());
			break;
		default:
			sb.append("EXEC ").append(table.toSql());
			if (!columns.isEmpty())
				sb.append(' ').append(assignments());
			return sb.toString();
		}
		if (where != null)
			sb.append(" WHERE ").append(where.toSql());
		return sb.toString();
	}

	private String assignments() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.size(); i++)
			sb.append(i > 0 ? ", " : "").append(columns.get(i).toSql()).append(" = ").append(columns.get(i).getExpression().toSql());
		return sb.toString();
	}
}
