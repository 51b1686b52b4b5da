package ZenleDor;

/**
 * A request of a protocol connection.
 */
public class ProtocolRequest {
}
