/*
 * Adapts ParamValueBase so that a subclass implements only evaluate and getOrdinal: resolve
 * forwards to evaluate, getPosition forwards to getOrdinal, and every instance is typed VARCHAR.
 */
package ZenleDor;

/**
 * A ParamValueBase of text under the names ConstantValue uses.
 */
public abstract class ValueBase extends ParamValueBase {
	protected ValueBase(int length) {
		super(java.sql.Types.VARCHAR);
	}

	protected abstract Object evaluate(String[] values) throws EvaluationException;

	public abstract int getOrdinal();

	@Override
	protected Object resolve(String[] values) throws ParamException {
		return evaluate(values);
	}

	@Override
	public int getPosition() {
		return getOrdinal();
	}
}
