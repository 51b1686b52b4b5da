package ZenleDor;

import java.util.Vector;

/**
 * A list of objects that subclasses read typed.
 */
class ObjectList {
	protected final Vector<Object> items = new Vector<>();

	void add(Object item) {
		items.add(item);
	}

	int count() {
		return items.size();
	}
}
