package ZenleDor;

/**
 * One JOIN of a FROM clause: its type (INNER, LEFT, RIGHT, FULL, CROSS), the table joined and the
 * ON condition (null for CROSS).
 */
public class JoinItem {
	private final String joinType;
	final ColumnKey table;
	private final SqlExpression condition;

	JoinItem(String joinType, ColumnKey table, SqlExpression condition) {
		this.joinType = joinType;
		this.table = table;
		this.condition = condition;
	}

	public String toSql() {
		return joinType + " JOIN " + table.toSql() + (condition == null ? "" : " ON " + condition.toSql());
	}
}
