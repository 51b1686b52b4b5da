package ZenleDor;

/**
 * An error of the protocol, codec, crypto and storage parts: unchecked, with an int code (0 when none is given).
 */
public class ProtocolException extends RuntimeException {
	private final int code;

	public ProtocolException(String message) {
		this(0, message);
	}

	public ProtocolException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ProtocolException(Throwable cause) {
		super(StringUtils.describe(cause), cause);
		this.code = cause instanceof ProtocolException ? ((ProtocolException) cause).getCode() : 0;
	}

	public int getCode() {
		return code;
	}

	public static String describe(Throwable e) {
		return StringUtils.describe(e);
	}
}
