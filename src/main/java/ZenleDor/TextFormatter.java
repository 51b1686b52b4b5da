package ZenleDor;

/**
 * Text written between delimiters.
 */
public class TextFormatter {
	/** The name with each closing delimiter doubled, so it can stand between open and close. */
	public static String escape(String name, String open, String close) {
		return name.replace(close, close + close);
	}
}
