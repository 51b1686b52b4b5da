package ZenleDor;

/**
 * Told of a result's events.
 */
public interface ResultSetListener {
}
