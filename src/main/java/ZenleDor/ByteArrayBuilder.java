package ZenleDor;

/**
 * Collects the bytes of a message.
 */
public class ByteArrayBuilder extends ByteSink {
}
