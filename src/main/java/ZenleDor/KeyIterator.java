package ZenleDor;

import java.util.Iterator;

/**
 * The keys of a map as they were when it was made, so entries may come and go while it runs.
 */
public class KeyIterator {
	private final Iterator<?> keys;

	KeyIterator(Iterator<?> keys) {
		this.keys = keys;
	}

	public boolean hasNext() {
		return keys.hasNext();
	}

	public Object next() {
		return keys.next();
	}
}
