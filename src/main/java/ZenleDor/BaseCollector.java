package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the rows of an INFORMATION_SCHEMA view from the schemas of the context's database, those
 * the filters keep. A filter on SPECIFIC_NAME names the one object to read.
 */
public abstract class BaseCollector {
	protected final List<CatalogEntry> schemas = new ArrayList<CatalogEntry>();
	protected final FilterSpec[] spec;
	protected String specificName;
	/** Told of the objects that could not be read; none when null. */
	protected ErrorListener errorListener;
	/** What the errors are told as coming from. */
	protected Object source = this;
	/** The name of the view the rows are of (none when null). */
	protected String resultName;

	protected BaseCollector(ExecutionContext context, FilterSpec[] filters) {
		Database database = context.getDatabase();
		schemas.add(new CatalogEntry(database.getSchema(), database));
		spec = filters;
		for (FilterSpec filter : filters)
			if (filter.column.equalsIgnoreCase("SPECIFIC_NAME"))
				specificName = filter.value;
	}

	/** The schemas the collector reads (its own list). */
	protected BaseCollector getSchemaSpec() {
		return this;
	}

	public abstract ElementContext collect() throws Exception;
}
