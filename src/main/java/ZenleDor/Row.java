package ZenleDor;

import java.util.Iterator;

/**
 * A row of values that a TableSource takes or gives.
 */
public interface Row {
	int size();

	Iterator<?> iterator();
}
