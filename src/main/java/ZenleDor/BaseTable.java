package ZenleDor;

/**
 * A table of a query: its name and the context of the query it belongs to.
 */
public class BaseTable {
	protected final String name;
	protected final QueryContext context;

	public BaseTable(String name, Object source, QueryContext context) {
		this.name = name;
		this.context = context;
	}
}
