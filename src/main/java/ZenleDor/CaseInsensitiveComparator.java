/*
 * Orders two values as strings ignoring case with String.CASE_INSENSITIVE_ORDER; the untyped
 * compare casts both arguments to String.
 */
package ZenleDor;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {
	public int compareIgnoreCase(String fieldValue1, String fieldValue2) {
		return String.CASE_INSENSITIVE_ORDER.compare(fieldValue1, fieldValue2);
	}
 
	@Override
	public int compare(Object fieldValue1, Object fieldValue2) {
		return compareIgnoreCase((String) fieldValue1, (String) fieldValue2);
	}
}
