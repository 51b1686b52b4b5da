package ZenleDor;

import java.util.Hashtable;

/**
 * Keys and values of a Hashtable in a repeatable order.
 */
public class HashtableUtil {
	/** The keys, sorted when sort is true (else in the table's order). */
	public static String[] sortedKeys(Hashtable<String, ?> table, boolean sort) {
		String[] keys = table.keySet().toArray(new String[0]);
		return sort ? StringUtils.sortStrings(keys) : keys;
	}
}
