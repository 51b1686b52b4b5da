package ZenleDor;

/**
 * A scalar SQL function: its name, result type, argument counts and how it computes a value.
 */
public abstract class SqlFunctionBase extends TypedParameter {
	/** Reads the whole-number arguments of a call (precision, scale, length). */
	protected static final ValueHelper intParser = ValueHelper.converter;

	protected SqlFunctionBase(String name, int sqlType, int minArgs, int maxArgs) {
		super(name, sqlType, minArgs, maxArgs, false);
	}

	public abstract Object evaluate(EvalContext ctx, Object[] values) throws Exception;

	/** True when the same arguments always give the same value, so a call can be folded. */
	public abstract boolean isDeterministic();

	/** The option named as the constant, read as true or false; dflt when it is not set. */
	protected boolean getBooleanOption(Options options, ConnectorOption option, boolean dflt) {
		return options == null ? dflt : StringUtils.toBoolean(options.getOption(option.name()), dflt);
	}
}
