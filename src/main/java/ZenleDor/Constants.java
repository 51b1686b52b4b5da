package ZenleDor;

/**
 * The base of connection settings: the catalog the connection serves and its named options.
 */
public abstract class Constants {
	public static final byte[] EMPTY = new byte[0];
	public static final byte[] EMPTY_BYTES = EMPTY;
	/** When set, algorithms outside FIPS 140 are refused. */
	public static boolean fipsMode;

	private final Object catalog;

	protected Constants(Object catalog) {
		this.catalog = catalog;
	}

	public String getCatalogName() {
		return String.valueOf(catalog);
	}

	/** The settings HTTP requests of this connection are made with. */
	public Object getAccessKey() {
		return this;
	}

	/** Reads or sets a named option; this base knows none. */
	protected String getOptionValue(OptionValue option) throws ProtocolException {
		throw new ProtocolException("Unknown option: " + option.getName());
	}
}
