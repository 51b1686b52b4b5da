package ZenleDor;

/**
 * One link of a FROM clause's join chain: its type (INNER, LEFT, RIGHT, FULL, CROSS, NATURAL, or
 * "," for `FROM a, b`), the table joined (which holds the next link) and the ON condition (null for
 * CROSS, NATURAL and ","). The parser gives no USING columns (params) and no flags.
 */
public class JoinItem {
	private final String joinType;
	final ColumnKey table;
	private final SqlExpression condition;
	private final SqlList<SqlNode> params;
	private final int flags;

	JoinItem(String joinType, ColumnKey table, SqlExpression condition) {
		this(joinType, table, condition, null, 0);
	}

	public JoinItem(String joinType, ColumnKey table, SqlExpression condition, SqlList<SqlNode> params, int flags) {
		this.joinType = joinType;
		this.table = table;
		this.condition = condition;
		this.params = params;
		this.flags = flags;
	}

	public String getJoinType() {
		return joinType;
	}

	public ColumnKey getTable() {
		return table;
	}

	public ColumnKey getTarget() {
		return getTable();
	}

	public SqlExpression getCondition() {
		return condition;
	}

	public SqlList<SqlNode> getParams() {
		return params;
	}

	public SqlList<SqlNode> getColumns() {
		return getParams();
	}

	public int getFlags() {
		return flags;
	}

	public int getOptions() {
		return getFlags();
	}

	public String toSql() {
		String head = table.withJoin(null).toSql();
		if (joinType.equals(","))
			return ", " + head + table.joinSql();
		return joinType + " JOIN " + head + (condition == null ? "" : " ON " + condition.toSql()) + table.joinSql();
	}
}
