package ZenleDor;

/**
 * Makes errors from a message with {0}-style places for arguments (quotes in it are plain text).
 */
public class ErrorFactory {
	/** A MarketoException with the code, its message's places filled with args. */
	public static MarketoException create(String code, String message, Object[] args) {
		return new MarketoException(code, StringUtils.format(message(message), args));
	}

	/** The text of a message; messages are in English, so it is the text as given. */
	public static String message(String text) {
		return text;
	}
}
