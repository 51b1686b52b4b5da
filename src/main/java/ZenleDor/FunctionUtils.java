package ZenleDor;

/**
 * Function names (see AggregateExpression).
 */
public class FunctionUtils {
	public static boolean isAggregate(String functionName) {
		return AggregateExpression.isAggregate(functionName);
	}
}
