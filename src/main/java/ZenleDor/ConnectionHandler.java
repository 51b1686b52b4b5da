package ZenleDor;

/**
 * The owner of a connection's settings, when it handles the connection's events itself.
 */
public interface ConnectionHandler {
}
