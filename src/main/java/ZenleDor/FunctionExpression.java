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
		return getResultType(context);
	}

	/**
	 * The type of the call's value: a registered function's, else its first argument's; sized as the
	 * argument is, or else as the context's dialect sizes the type.
	 */
	public ColumnType getResultType(ExecutionContext context) throws Exception {
		TypedParameter registered = name == null ? null : FunctionRegistry.get(name);
		TypeInfo type = registered != null ? null : arguments.get(0).resolveType(context);
		if (type instanceof ColumnType)
			return (ColumnType) type;
		int sqlType = registered != null ? registered.sqlType : type.type;
		int[] sizes = TypeUtils.resolveType(context.getDialect(), sqlType, null, null, null, false);
		return new ColumnType(sqlType, sizes[0], sizes[1], sizes[2]);
	}

	public void markEnd() {
		if (arguments != null)
			for (Expression argument : arguments)
				if (argument != null)
					argument.markEnd();
	}
}
