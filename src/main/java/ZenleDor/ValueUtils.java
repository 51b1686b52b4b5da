package ZenleDor;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * The helpers of StringUtils under the name the plan files use, and value comparison.
 */
public class ValueUtils extends StringUtils {
	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/** NULL first; numbers (or number texts on both sides) by value; else the texts. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null)
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		try {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}
}
