package ZenleDor;

/**
 * A scalar SQL function evaluated in an EvaluationContext.
 */
public abstract class SqlFunction extends SqlFunctionBase {
	protected SqlFunction(String name, int sqlType, int minArgs, int maxArgs) {
		super(name, sqlType, minArgs, maxArgs);
	}

	public abstract Object evaluate(EvaluationContext ctx, Object[] values) throws Exception;

	@Override
	public Object evaluate(EvalContext ctx, Object[] values) throws Exception {
		return evaluate((EvaluationContext) ctx, values);
	}
}
