package ZenleDor;

/**
 * Rewrites a select-list field it can rewrite (canRewrite) into an equal expression.
 */
public interface ExpressionRewriter {
	ArgumentNode rewrite(InputField field) throws Exception;

	boolean canRewrite(InputField field);
}
