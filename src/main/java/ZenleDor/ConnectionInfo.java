package ZenleDor;

/**
 * A connection to Marketo as the code that casts the "connection" object names it; ConnectionContext
 * is the one implementation.
 */
public interface ConnectionInfo {
}
