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

	/** A function call read as a function node: its name and arguments, no sub-select. */
	SubSelectExpression(String name, java.util.List<ArgumentNode> arguments) {
		super(name, arguments);
		this.query = null;
	}

	public QueryNode getSubSelect() {
		return query;
	}

	/** The arguments of the call: none (raw, so that callers take them as the list type they pass on). */
	@Override
	@SuppressWarnings("rawtypes")
	public SqlList getArguments() {
		return arguments;
	}

	/** The nodes under the call: its arguments. */
	@SuppressWarnings("rawtypes")
	public SqlList getChildren() {
		return getArguments();
	}

	/** The subquery's value is not known before it runs. */
	@Override
	public Value getValue() {
		return new Value(ValueType.UNKNOWN, toSql());
	}

	@Override
	public String toSql() {
		return query == null ? super.toSql() : "(" + query.toSql() + ")";
	}
}
