package ZenleDor;

/**
 * EXISTS (SELECT ...): true when the subquery gives a row.
 */
public class EmptyClause extends SqlExpression {
	private final QueryNode subquery;

	EmptyClause(QueryNode subquery) {
		this.subquery = subquery;
	}

	public QueryNode getSubquery() {
		return subquery;
	}

	/** The subquery's value is not known before it runs. */
	public Value getValue() {
		return new Value(ValueType.UNKNOWN, toSql());
	}

	public String toSql() {
		return "EXISTS (" + subquery.toSql() + ")";
	}
}
