package ZenleDor;

/**
 * A connection as the query executors name it; ConnectionContext is the one implementation.
 */
public interface DatabaseConnection {
	/** A new pipeline for statements on this connection: all layers when full, else the basic ones. */
	Pipeline openSession(boolean full);

	String getCatalog();

	String getSchema();
}
