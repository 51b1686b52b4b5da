package ZenleDor;

/**
 * A schema a collector reads, with the reader that lists its procedures and their parameters.
 */
public class CatalogEntry {
	public final String schemaName;
	public final Database reader;

	public CatalogEntry(String schemaName, Database reader) {
		this.schemaName = schemaName;
		this.reader = reader;
	}
}
