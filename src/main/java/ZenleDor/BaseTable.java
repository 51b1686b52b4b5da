package ZenleDor;

/**
 * A table of a query, by name, in the context of the query it belongs to.
 */
public class BaseTable {
	public BaseTable(String name, Object source, QueryContext context) {
	}
}
