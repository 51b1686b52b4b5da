/*
 * Wraps a parsed aggregate call. The call's name, DISTINCT flag and arguments stay in
 * FunctionCall, and a FunctionExpression built over the resolved argument expressions does the
 * evaluation, typing and determinism checks. isAggregate tells whether a name belongs to the five
 * aggregates.
 */
package ZenleDor;

import java.util.Arrays;
import java.util.List;

/**
 * A call of an aggregate function: COUNT, SUM, AVG, MIN or MAX.
 */
public class AggregateExpression extends FunctionCall implements Expression, AggregateNode {
	private static final List<String> NAMES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");
	private final FunctionExpression expression;

	AggregateExpression(String functionName, boolean distinct, List<ArgumentNode> arguments) {
		// The parser path passes no resolved expressions, so the FunctionExpression is built with
		// null.
		this(functionName, distinct, arguments, null);
	}

	/** The call under the name the resolver gives it, over its arguments' expressions. */
	AggregateExpression(FunctionCall function, String functionName, List<Expression> arguments) {
		this(functionName, function.getDistinct(), function.getArguments(), arguments);
	}

	private AggregateExpression(String functionName, boolean distinct, List<ArgumentNode> arguments, List<Expression> expressions) {
		super(functionName, null, distinct, arguments);
		expression = new FunctionExpression(this, functionName, expressions);
	}

	public ExpressionValue evaluate(ExecutionContext context) throws Exception {
		return expression.evaluate(context);
	}

	public boolean isDeterministic() {
		return expression.isDeterministic();
	}

	public Object computeValue(ExecutionContext context, Row row) throws Exception {
		return expression.computeValue(context, row);
	}

	public TypeInfo resolveType(ExecutionContext context) throws Exception {
		return expression.resolveType(context);
	}

	public void markEnd() {
		expression.markEnd();
	}

	static boolean isAggregate(String functionName) {
		// The test ignores case, so "sum" matches "SUM"; a null name gives false.
		return functionName != null && NAMES.contains(functionName.toUpperCase());
	}
}
