package ZenleDor;

/**
 * Receives the events of a protocol connection.
 */
public interface ProtocolListener {
}
