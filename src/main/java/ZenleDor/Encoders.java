package ZenleDor;

/**
 * Writes bytes as text: hexEncoder as upper-case hex digits.
 */
public class Encoders {
	public static final Encoders hexEncoder = new Encoders();

	public String encode(Object bytes) {
		return ByteUtils.toHex((byte[]) bytes).toUpperCase();
	}
}
