package ZenleDor;

/**
 * A table or procedure a metadata reader lists.
 */
public class TableEntry extends TableReference {
	public TableEntry(String name) {
		super(name);
	}
}
