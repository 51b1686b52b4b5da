package ZenleDor;

import java.util.List;

/**
 * A function call, e.g. COUNT(*) or MIN_REPLICATION_DATE(UpdatedAt). Its name is the function's
 * name; the model does not evaluate functions.
 */
public class FunctionCall extends InputField {
	private final String functionName;
	final List<ArgumentNode> arguments;

	FunctionCall(String functionName, List<ArgumentNode> arguments) {
		this.functionName = functionName;
		this.arguments = arguments;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getName() {
		return functionName;
	}

	/** The call is its own value expression. */
	public ArgumentNode getExpression() {
		return this;
	}

	public String toSql() {
		StringBuilder sb = new StringBuilder(QueryParser.quoteName(functionName)).append('(');
		for (int i = 0; i < arguments.size(); i++)
			sb.append(i > 0 ? ", " : "").append(arguments.get(i).toSql());
		return sb.append(')').toString();
	}
}
