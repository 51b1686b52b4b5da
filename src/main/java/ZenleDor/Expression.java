package ZenleDor;

/**
 * An expression that computes a value in an execution context.
 */
public interface Expression {
	ExpressionValue evaluate(ExecutionContext context) throws Exception;

	/** True when the same inputs always give the same value. */
	boolean isDeterministic();

	/** The value for a row (null: no row). */
	Object computeValue(ExecutionContext context, Row row) throws Exception;

	TypeInfo resolveType(ExecutionContext context) throws Exception;

	/** Marks that the input the expression reads has ended. */
	void markEnd();
}
