package ZenleDor;

/**
 * The helpers of StringUtils under the name the S/MIME session uses.
 */
class CoreUtils extends StringUtils {
	/** The name trimmed, without the dashes, underscores and spaces inside it; its case stays. */
	public static String normalizeName(String s) {
		return s.trim().replaceAll("[-_ ]", "");
	}
}
