package ZenleDor;

/**
 * A name/value row of a RowTable.
 */
class TableRow {
	final String name;
	final String value;

	TableRow(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
