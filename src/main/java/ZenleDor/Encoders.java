package ZenleDor;

import java.util.HexFormat;

/**
 * Writes bytes as text: hexEncoder as upper-case hex digits.
 */
public class Encoders {
	public static final Encoders hexEncoder = new Encoders(HexFormat.of().withUpperCase());

	private final HexFormat format;

	private Encoders(HexFormat format) {
		this.format = format;
	}

	public String encode(Object bytes) {
		return format.formatHex((byte[]) bytes);
	}
}
