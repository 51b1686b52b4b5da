package ZenleDor;

/**
 * Rewrites a condition into an equal condition of a normal form.
 */
public abstract class ExpressionNormalizer {
	protected abstract SqlExpression normalize(SqlExpression expr) throws Exception;
}
