package ZenleDor;

/**
 * A SQL function evaluated in an ExpressionContext; the flag given says whether it is deterministic.
 */
public abstract class FunctionBase extends SqlFunctionBase {
	private final boolean deterministic;

	protected FunctionBase(String name, int sqlType, boolean deterministic) {
		super(name, sqlType, 0, 255);
		this.deterministic = deterministic;
	}

	public abstract Object evaluate(ExpressionContext ctx, Object[] values) throws Exception;

	@Override
	public Object evaluate(EvalContext ctx, Object[] values) throws Exception {
		return evaluate((ExpressionContext) ctx, values);
	}

	@Override
	public boolean isDeterministic() {
		return deterministic;
	}
}
