/*
 * Declares matching against a single value and against a list of values.
 */
package ZenleDor;

import java.util.List;

public interface ValueMatcher {

	
	public boolean matchesValue(Object value);
	
	
	public boolean matchesList(List<Object> includeList);
	
	
}
