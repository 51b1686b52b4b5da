package ZenleDor;

/**
 * A table of a FROM clause (or the target table of a write, or the procedure of an EXEC), with its
 * alias, and the next link of its join chain: the join to the next table. A derived table
 * `(SELECT ...) alias` holds its query instead of a name.
 */
public class ColumnKey extends TableReference implements Cloneable {
	/** The name NormalizationVisitor gives the source of a query without FROM. */
	static final String NO_TABLE = "NO_TABLE_QUERY_TABLE";

	private final String alias;
	private JoinItem join;
	private final QueryNode query;
	private final ParameterExpression parameter;
	private final String location;
	private final int flags;

	public ColumnKey(String name) {
		this(null, null, name, null);
	}

	public ColumnKey(String schema, String name) {
		this(null, schema, name, null);
	}

	/** A derived table: the query under the alias. */
	public ColumnKey(QueryNode query, String alias) {
		this(null, null, null, alias, null, null, query, 0, null, null);
	}

	ColumnKey(String catalog, String schema, String name, String alias) {
		this(catalog, schema, name, alias, null);
	}

	public ColumnKey(String catalog, String schema, String name, String alias, JoinItem join) {
		this(catalog, schema, name, alias, join, null, null, 0, null, null);
	}

	/** A table whose inner table (for a derived table, the head of its query's FROM) is given anew. */
	public ColumnKey(String catalog, String schema, String name, String alias, JoinItem join, ColumnKey innerTable, QueryNode query, ParameterExpression parameter) {
		this(catalog, schema, name, alias, join, null, query, 0, null, null, parameter);
		if (query != null && innerTable != null)
			query.setTable(innerTable);
	}

	/** The owner and table name stand for the schema and name where those are not given. */
	public ColumnKey(String database, String owner, String tableName, String alias, JoinItem join, String location, QueryNode query, int flags, String schema, String name) {
		this(database, owner, tableName, alias, join, location, query, flags, schema, name, null);
	}

	private ColumnKey(String database, String owner, String tableName, String alias, JoinItem join, String location, QueryNode query, int flags, String schema, String name, ParameterExpression parameter) {
		super(database, schema != null ? schema : owner, name != null ? name : tableName);
		this.alias = alias;
		this.join = join;
		this.location = location;
		this.query = query;
		this.flags = flags;
		this.parameter = parameter;
	}

	/** Joins the next table (as the parser reads the FROM clause). */
	void join(JoinItem join) {
		this.join = join;
	}

	/** The same table with another next join. */
	ColumnKey withJoin(JoinItem join) {
		try {
			ColumnKey copy = (ColumnKey) clone();
			copy.join = join;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getAlias() {
		return alias;
	}

	public String getDatabase() {
		return getCatalog();
	}

	public String getOwner() {
		return getSchema();
	}

	/** Where the table is served from; no statement names one. */
	public String getLocation() {
		return location;
	}

	public int getFlags() {
		return flags;
	}

	/** The join to the next table, or null. */
	public JoinItem getJoin() {
		return join;
	}

	public JoinItem getJoinItem() {
		return getJoin();
	}

	public JoinItem getFirstJoin() {
		return getJoin();
	}

	public JoinItem getNextJoin() {
		return getJoin();
	}

	public boolean hasJoins() {
		return join != null;
	}

	public boolean hasJoin() {
		return hasJoins();
	}

	public boolean isDerived() {
		return query != null;
	}

	public boolean isSubquery() {
		return isDerived();
	}

	public QueryNode getQuery() {
		return query;
	}

	/** The head table of a derived table's query, or null. */
	public ColumnKey getInnerTable() {
		return query == null ? null : query.getTable();
	}

	public boolean hasNested() {
		return getInnerTable() != null;
	}

	public ColumnKey getNested() {
		return getInnerTable();
	}

	/** A table given by a parameter; the parser makes none. */
	public boolean hasParameter() {
		return parameter != null;
	}

	public ParameterExpression getParameter() {
		return parameter;
	}

	/** A table named with its schema is taken as named. */
	public boolean isResolved() {
		return getSchema() != null;
	}

	/** The source NormalizationVisitor gives a query without FROM has no table to look up. */
	public boolean isSkipped() {
		return NO_TABLE.equals(getName());
	}

	/** The table as named: [catalog.][schema.]name, or the derived table's query. */
	public String getQualifiedName() {
		return query != null ? "(" + query.toSql() + ")" : super.toSql();
	}

	@Override
	public String toSql() {
		StringBuilder sb = new StringBuilder(getQualifiedName());
		if (alias != null)
			sb.append(" AS ").append(QueryParser.quoteName(alias));
		return sb.append(joinSql()).toString();
	}

	/** The rest of the join chain, link by link in the order it was parsed, each table before its ON. */
	String joinSql() {
		return join == null ? "" : (join.getJoinType().equals(",") ? "" : " ") + join.toSql();
	}
}
