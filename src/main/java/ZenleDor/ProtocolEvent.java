package ZenleDor;

/**
 * An event of a protocol connection.
 */
public class ProtocolEvent {
}
