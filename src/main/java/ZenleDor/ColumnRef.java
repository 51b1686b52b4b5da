package ZenleDor;

/**
 * A column with its value, as the callers that build records name it (see ColumnValue).
 */
public class ColumnRef extends ColumnValue {
	public ColumnRef(String name, ArgumentNode expression) {
		super(name, expression);
	}
}
