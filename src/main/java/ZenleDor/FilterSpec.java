package ZenleDor;

/**
 * A condition on a column of an INFORMATION_SCHEMA result: column = value, ignoring case.
 */
public class FilterSpec {
	final String column;
	final String value;

	public FilterSpec(String column, String value) {
		this.column = column;
		this.value = value;
	}

	public boolean matches(ResponseContext row) {
		return ValueUtils.equalsIgnoreCase(row.get(column), value);
	}
}
