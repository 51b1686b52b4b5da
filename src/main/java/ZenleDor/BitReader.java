package ZenleDor;

/**
 * The bit input of the Deflate64 inflater.
 */
public class BitReader extends BitInput {
}
