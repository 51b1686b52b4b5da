package ZenleDor;

/**
 * Turns the nodes of a parsed statement into expressions of the SQL model.
 */
public abstract class BaseExpressionFactory implements ResolverFactory {
	protected abstract Expression translateNode(ParseNode node) throws Exception;

	protected abstract Expression translateFunction(SubSelectExpression function) throws Exception;

	/** The expression of a node: a parameter is its own; any other node as translateArgument gives it. */
	public Expression createResolver(ArgumentNode node) throws Exception {
		return node instanceof ParameterExpression ? (ParameterExpression) node : translateArgument(node);
	}

	/** A function call (as a function node) or a ParseNode as an expression; null for any other node. */
	public Expression translateArgument(ArgumentNode arg) throws Exception {
		if (arg instanceof SubSelectExpression)
			return translateFunction((SubSelectExpression) arg);
		if (arg instanceof FunctionCall)
			return translateFunction(new SubSelectExpression(((FunctionCall) arg).getName(), ((FunctionCall) arg).getArguments()));
		if (arg instanceof ParseNode)
			return translateNode((ParseNode) arg);
		return null;
	}
}
