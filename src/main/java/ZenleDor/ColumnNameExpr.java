package ZenleDor;

/**
 * A column's name as a value; it matches a name of another case unless case sensitive.
 */
public class ColumnNameExpr extends TypedValue {
	private final boolean caseSensitive;

	public ColumnNameExpr(String name, int sqlType, boolean caseSensitive) {
		super(name, sqlType);
		this.caseSensitive = caseSensitive;
	}

	@Override
	public int compareWith(ValueContainer other, QueryContext qc) {
		if (!caseSensitive && other.getValue() instanceof String)
			return ((String) getValue()).compareToIgnoreCase((String) other.getValue());
		return super.compareWith(other, qc);
	}
}
