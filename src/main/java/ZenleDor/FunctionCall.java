package ZenleDor;

import java.util.List;

/**
 * A function call, e.g. COUNT(*) or MIN_REPLICATION_DATE(UpdatedAt). Its name is the function's
 * name; the model does not evaluate functions. A call named CASE is a CASE expression: its
 * arguments are the operand (null for CASE WHEN), then each WHEN's test and THEN's value, then
 * the ELSE value when the count is even.
 */
public class FunctionCall extends InputField {
	private final String owner;
	private final String functionName;
	private final boolean distinct;
	SqlList<ArgumentNode> arguments = new SqlList<ArgumentNode>();

	FunctionCall(String functionName, List<ArgumentNode> arguments) {
		this(functionName, null, false, arguments);
	}

	FunctionCall(String functionName, String alias, List<ArgumentNode> arguments) {
		this(functionName, alias, false, arguments);
	}

	FunctionCall(String functionName, String alias, boolean distinct, List<ArgumentNode> arguments) {
		this(null, functionName, alias, distinct, arguments);
	}

	/** A call of the function named in the owner's schema (owner.function), under the alias. */
	FunctionCall(String owner, String alias, String functionName, List<ArgumentNode> arguments) {
		this(owner, functionName, alias, false, arguments);
	}

	private FunctionCall(String owner, String functionName, String alias, boolean distinct, List<ArgumentNode> arguments) {
		this.owner = owner;
		this.functionName = functionName;
		this.alias = alias;
		this.distinct = distinct;
		this.arguments.addAll(arguments);
	}

	/** The same call over other arguments. */
	FunctionCall withArguments(List<ArgumentNode> arguments) {
		FunctionCall copy = (FunctionCall) withAlias(alias);
		copy.arguments = new SqlList<ArgumentNode>();
		copy.arguments.addAll(arguments);
		return copy;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getName() {
		return functionName;
	}

	@Override
	public String getOwner() {
		return owner;
	}

	@Override
	public ArgumentNode getArgument() {
		return arguments.isEmpty() ? null : arguments.get(0);
	}

	public SqlList<ArgumentNode> getArguments() {
		return arguments;
	}

	public boolean getDistinct() {
		return distinct;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	/** The call is its own value expression. */
	public ArgumentNode getExpression() {
		return this;
	}

	public String toSql() {
		if (functionName.equalsIgnoreCase("CASE")) {
			StringBuilder sb = new StringBuilder("CASE");
			if (arguments.get(0) != null)
				sb.append(' ').append(arguments.get(0).toSql());
			int i = 1;
			for (; i + 1 < arguments.size(); i += 2)
				sb.append(" WHEN ").append(arguments.get(i).toSql()).append(" THEN ").append(arguments.get(i + 1).toSql());
			if (i < arguments.size())
				sb.append(" ELSE ").append(arguments.get(i).toSql());
			return sb.append(" END").toString();
		}
		StringBuilder sb = new StringBuilder(owner == null ? "" : QueryParser.quoteName(owner) + ".").append(QueryParser.quoteName(functionName)).append('(').append(distinct ? "DISTINCT " : "");
		for (int i = 0; i < arguments.size(); i++)
			sb.append(i > 0 ? ", " : "").append(arguments.get(i).toSql());
		return sb.append(')').toString();
	}
}
