package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The keys and values of a map.
 */
public class MapUtils {
	/** The values, sorted when sort is true; with sort false they come sorted by key, so the order repeats. */
	public static String[] toValueArray(Hashtable<?, ?> table, boolean sort) {
		String[] keys = new String[table.size()];
		int i = 0;
		for (Object key : table.keySet())
			keys[i++] = String.valueOf(key);
		keys = StringUtils.sortStrings(keys);
		String[] values = new String[keys.length];
		for (i = 0; i < keys.length; i++)
			values[i] = String.valueOf(table.get(keys[i]));
		return sort ? StringUtils.sortStrings(values) : values;
	}

	public static KeyIterator keys(Map<?, ?> map) {
		return new KeyIterator(new ArrayList<Object>(map.keySet()).iterator());
	}

	public static Object get(Map<?, ?> map, Object key) {
		return map.get(key);
	}
}
