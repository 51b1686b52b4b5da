package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Compares rows over columns.
 */
public abstract class KeyedComparator implements Comparator<Object> {
	protected final List<Column> items;

	protected KeyedComparator(Column[] columns) {
		this.items = new ArrayList<Column>(Arrays.asList(columns));
	}

	/** The key a row is compared by. */
	protected abstract String getKey(Object row);
}
