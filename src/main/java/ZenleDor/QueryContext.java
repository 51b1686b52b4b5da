package ZenleDor;

/**
 * The settings a query runs with.
 */
public class QueryContext {
	private final Options options;

	public QueryContext(Options options) {
		this.options = options;
	}

	public Options getOptions() {
		return options;
	}

	public Options getSettings() {
		return getOptions();
	}
}
