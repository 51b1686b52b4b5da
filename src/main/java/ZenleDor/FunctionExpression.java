package ZenleDor;

import java.util.List;

/**
 * A function call as an expression of the SQL model: the name it goes by and its arguments'
 * expressions. The connector's functions are answered by the operations while the statement runs,
 * so the model computes no value of its own for a call.
 */
public class FunctionExpression implements Expression {
	private final String name;
	protected final List<Expression> arguments;

	public FunctionExpression(FunctionCall function, String name, List<Expression> arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() {
		return name;
	}

	/** The function as registered (a value typed as its result), or null for a name FunctionRegistry lacks. */
	public ExpressionValue evaluate(ExecutionContext context) throws Exception {
		return FunctionRegistry.get(name);
	}

	public boolean isDeterministic() {
		return false;
	}

	public Object computeValue(ExecutionContext context, Row row) throws Exception {
		throw new MarketoException("FunctionExpression", "The function " + name + " is answered when the statement runs.");
	}

	public TypeInfo resolveType(ExecutionContext context) throws Exception {
		throw new MarketoException("FunctionExpression", "The type of " + name + " is given when the statement runs.");
	}

	public void markEnd() {
		if (arguments != null)
			for (Expression argument : arguments)
				if (argument != null)
					argument.markEnd();
	}
}
