package ZenleDor;

import java.util.Arrays;
import java.util.List;

/**
 * A call of an aggregate function: COUNT, SUM, AVG, MIN or MAX.
 */
public class AggregateExpression extends FunctionCall {
	private static final List<String> NAMES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");

	AggregateExpression(String functionName, boolean distinct, List<ArgumentNode> arguments) {
		super(functionName, null, distinct, arguments);
	}

	static boolean isAggregate(String functionName) {
		return functionName != null && NAMES.contains(functionName.toUpperCase());
	}
}
