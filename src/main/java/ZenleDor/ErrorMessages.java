package ZenleDor;

/**
 * The message of an exception, and errors made from messages, under the names some files use (see
 * StringUtils.describe, ErrorFactory).
 */
public class ErrorMessages {
	public static MarketoException create(String code, String message, Object[] args) {
		return ErrorFactory.create(code, message, args);
	}

	public static String format(String message, Object[] args) {
		return StringUtils.format(message, args);
	}

	public static String fromException(Throwable e) {
		return StringUtils.describe(e);
	}
}
