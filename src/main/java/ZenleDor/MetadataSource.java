package ZenleDor;

/**
 * A MetadataProvider with a life: opened, refreshed, told of tables, closed.
 */
public abstract class MetadataSource implements MetadataProvider, ExtendedMetadataProvider {
	protected MetadataSource(ProviderSettings settings) {
	}

	public abstract void open() throws Exception;

	/** Forgets what was read, so the next calls read the source again. */
	public abstract void refresh() throws Exception;

	public abstract void register(String catalog, String schema, String table, String value1, String value2) throws Exception;

	public abstract void close() throws Exception;

	public abstract Object getObject(String catalog, String schema, String table, String name) throws Exception;

	/** The types a table's values are read as: the source's types serve every table. */
	public TypeInfo getTypeInfo(String table) {
		return new TypeInfo();
	}

	/** When the source last changed, in milliseconds since 1970; 0 when unknown. */
	public abstract long getLastModified();
}
