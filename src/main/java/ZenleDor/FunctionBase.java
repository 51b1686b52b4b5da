package ZenleDor;

/**
 * A SQL function; the flag given says whether it is deterministic.
 */
public abstract class FunctionBase extends SqlFunctionBase {
	private final boolean deterministic;

	protected FunctionBase(String name, int sqlType, boolean deterministic) {
		super(name, sqlType, 0, 255);
		this.deterministic = deterministic;
	}

	@Override
	public boolean isDeterministic() {
		return deterministic;
	}
}
