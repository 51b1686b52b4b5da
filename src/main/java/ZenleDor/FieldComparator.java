/*
 * Keyed comparator over Column items that starts with an empty column array. Unless a subclass
 * overrides compareItems and keyOf, every pair compares equal and every key is null.
 */
package ZenleDor;

public class FieldComparator extends KeyedComparator {
	public FieldComparator() {
		super(new Column[0]);
	}
	
	public Column[] getColumns() {
		return items.toArray(new Column[items.size()]);
	}
 
	public int compareItems(Column column1, Column column2)  {
		return 0;
	}
 
	protected String keyOf(Column row) {
		return null;
	}
 
	// Delegates to the typed keyOf()
	@Override
	protected String getKey(Object row) {
		// The row is cast to Column, so rows of any other type throw ClassCastException.
		return keyOf((Column) row);
	}
 
	@Override
	public int compare(Object column1, Object column2) {
		return compareItems((Column) column1, (Column) column2);
	}
}
