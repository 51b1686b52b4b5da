package ZenleDor;

/**
 * The REST settings of a connection.
 */
public interface RestConfig {
}
