package ZenleDor;

/**
 * A column reference, as the parser makes it in conditions and lists, and as the callers that
 * build records name a column with its value (see ColumnValue).
 */
public class ColumnRef extends ColumnValue {
	public ColumnRef(String name, ArgumentNode expression) {
		super(name, expression);
	}

	ColumnRef(String qualifier, String name, ArgumentNode expression) {
		super(qualifier, name, expression);
	}
}
