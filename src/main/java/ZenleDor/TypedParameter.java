package ZenleDor;

/**
 * A SQL function the connector answers itself: its name, result type (java.sql.Types) and how
 * many arguments it takes.
 */
public class TypedParameter implements ExpressionValue {
	final String name;
	final int sqlType;
	final int minArgs;
	final int maxArgs;

	public TypedParameter(String name, int sqlType, int minArgs, int maxArgs, boolean aggregate) {
		this.name = name;
		this.sqlType = sqlType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public TypedParameter(String name, int sqlType, int minArgs, int maxArgs) {
		this(name, sqlType, minArgs, maxArgs, false);
	}

	/** As a value: the type of a value not known before the statement runs; NULL-typed is null. */
	public boolean isNull() {
		return sqlType == java.sql.Types.NULL;
	}

	public boolean isError() {
		return false;
	}
}
