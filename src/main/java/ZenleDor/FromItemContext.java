package ZenleDor;

/**
 * The FROM item a translator works on, under the names the analyzer reads it by: the item, its
 * source, the table's name and the table (a DerivedTable for a query under an alias).
 */
public class FromItemContext {
	private final ColumnKey table;

	public FromItemContext(ColumnKey table) {
		this.table = table;
	}

	public FromItemContext getFromItem() {
		return this;
	}

	public FromItemContext getSource() {
		return this;
	}

	/** The table's name; a derived table's alias. */
	public String getName() {
		return table.isDerived() ? table.getAlias() : table.getName();
	}

	public ColumnKey getTable() {
		return table.isDerived() ? new DerivedTable(table) : table;
	}
}
