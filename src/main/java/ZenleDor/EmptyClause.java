package ZenleDor;

/**
 * EXISTS (SELECT ...): true when the subquery gives a row.
 */
public class EmptyClause extends SqlExpression {
	private final QueryNode subquery;

	EmptyClause(QueryNode subquery) {
		this.subquery = subquery;
	}

	public String toSql() {
		return "EXISTS (" + subquery.toSql() + ")";
	}
}
