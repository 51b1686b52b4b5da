package ZenleDor;

import java.util.ArrayList;

/**
 * A SELECT in parentheses used as a value, e.g. the list of `Id IN (SELECT Id FROM t)`.
 */
public class SubSelectExpression extends FunctionCall {
	private final QueryNode query;

	SubSelectExpression(QueryNode query) {
		super("SELECT", new ArrayList<ArgumentNode>());
		this.query = query;
	}

	@Override
	public String toSql() {
		return "(" + query.toSql() + ")";
	}
}
