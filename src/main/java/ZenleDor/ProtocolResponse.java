package ZenleDor;

/**
 * A response of a protocol connection.
 */
public class ProtocolResponse {
}
