package ZenleDor;

import java.util.Map;

/**
 * A parsed statement: its kind and its query part. The query part is never null: for a SELECT it
 * is the ExtendedSelectQuery, for the other kinds the ActionQuery with the target table. The
 * operations read the same part under several names.
 */
public class QueryHolder implements ApiQuery, Query, SqlStatement {
	private final ActionType action;
	private final SelectQuery query;
	/** Bound @parameter values, by lower-case name; the statement's ParameterExpressions read them. */
	private final Map<String, String> parameters;
	/** CACHE [SCHEMA ONLY] [target] before a SELECT: its rows go to the cache database (see CacheStatement). */
	boolean cache, schemaOnly;
	ColumnKey target;

	QueryHolder(ActionType action, SelectQuery query, Map<String, String> parameters) {
		this.action = action;
		this.query = query;
		this.parameters = parameters;
	}

	/** Reads one statement; text it cannot read fails with a MarketoException naming the place. */
	public static QueryHolder parse(String sql) {
		return QueryParser.parse(sql);
	}

	/** Binds the value of the parameter @name (null binds NULL). */
	public void setParameter(String name, String value) {
		parameters.put(name.toLowerCase(), value);
	}

	public ActionType getAction() {
		return action;
	}

	public ActionType getType() {
		return getAction();
	}

	public ActionType getActionType() {
		return getAction();
	}

	public SelectQuery getQuery() {
		return query;
	}

	public SelectQuery getSelect() {
		return getQuery();
	}

	public SelectQuery getFields() {
		return getQuery();
	}

	public SelectQuery getCriteria() {
		return getQuery();
	}

	public SelectQuery getSelectWhere() {
		return getQuery();
	}

	/** The query part, which carries the WHERE condition. */
	public SelectQuery getWhere() {
		return getQuery();
	}

	public SelectQuery getExecQuery() {
		return getQuery();
	}

	public ColumnKey getTable() {
		return query.getTable();
	}

	public ColumnKey getFrom() {
		return getTable();
	}

	/** The columns of the query part (raw, see SelectQuery.getColumns). */
	public SqlList getValues() {
		return query.getColumns();
	}

	/** The INSERT part, or null when the statement is no INSERT. */
	public ActionQuery getInsert() {
		return part(ActionType.INSERT);
	}

	public ActionQuery getUpsert() {
		return part(ActionType.UPSERT);
	}

	public ActionQuery getUpdate() {
		return part(ActionType.UPDATE);
	}

	public ActionQuery getDelete() {
		return part(ActionType.DELETE);
	}

	public ActionQuery getDeleteStatement() {
		return getDelete();
	}

	public ActionQuery getSource() {
		return getInsert();
	}

	public ActionQuery getAlternateSource() {
		return getUpsert();
	}

	public ActionQuery getInsertSelect() {
		return getInsert();
	}

	public ActionQuery getInsertStatement() {
		return getInsert();
	}

	public ActionQuery getUpsertStatement() {
		return getUpsert();
	}

	/** SQL text that the parser reads back to an equal statement. */
	public String toSql() {
		if (!cache)
			return query.toSql();
		return "CACHE " + (schemaOnly ? "SCHEMA ONLY " : "") + (target == null ? "" : target.toSql() + " ") + query.toSql();
	}

	public QueryHolder getStatement() {
		return this;
	}

	public String getText() {
		return toSql();
	}

	public String getSql() {
		return toSql();
	}

	/** The table a CACHE statement names to cache into, or null. */
	public ColumnKey getTarget() {
		return target;
	}

	private ActionQuery part(ActionType kind) {
		return (action == kind) ? (ActionQuery) query : null;
	}
}
