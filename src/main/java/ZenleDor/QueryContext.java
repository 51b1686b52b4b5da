package ZenleDor;

/**
 * The settings a query runs with, and the statement it runs (null: none).
 */
public class QueryContext {
	private final Options options;
	private final QueryHolder query;

	public QueryContext(Options options) {
		this(options, null);
	}

	public QueryContext(Options options, QueryHolder query) {
		this.options = options;
		this.query = query;
	}

	public QueryHolder getQuery() {
		return query;
	}

	public Options getOptions() {
		return options;
	}

	public Options getSettings() {
		return getOptions();
	}

	/** The collation text is compared under (the Collation setting), or null. */
	public String getCollation() {
		return options == null ? null : options.getOption("Collation");
	}
}
