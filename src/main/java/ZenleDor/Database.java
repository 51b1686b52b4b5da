package ZenleDor;

/**
 * A connection as expressions and metadata readers see it (ConnectionContext).
 */
public interface Database {
	String getSchema();

	/** What turns statement nodes into expressions the connection evaluates. */
	ResolverFactory getResolverFactory();

	/** The procedures of a schema (all schemas: null). */
	TableEntry[] getTables(String catalog, String schema);

	/** The parameters of a procedure, in order. */
	ParameterInfo[] getParameters(String catalog, String schema, String procedure);
}
