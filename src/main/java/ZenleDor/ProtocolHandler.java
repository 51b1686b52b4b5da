package ZenleDor;

/**
 * A handler of a protocol connection.
 */
public class ProtocolHandler {
}
