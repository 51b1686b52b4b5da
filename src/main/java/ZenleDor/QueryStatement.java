package ZenleDor;

/**
 * A query with a WHERE and a HAVING condition of its own (every query but a UNION).
 */
public abstract class QueryStatement extends QueryNode {
	public void setWhere(SqlExpression where) {
		this.where = where;
	}

	public SqlExpression getHaving() {
		return having;
	}

	public void setHaving(SqlExpression having) {
		this.having = having;
	}
}
