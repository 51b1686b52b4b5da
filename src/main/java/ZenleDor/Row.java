package ZenleDor;

import java.util.Iterator;

/**
 * A row of values that a TableSource takes or gives.
 */
public interface Row {
	int size();

	/** Counts the row as n rows (a group row counts the rows it stands for); the values stay. */
	void setSize(int n);

	Iterator<?> iterator();

	/** The value at the index, or null where the row holds none. */
	ValueContainer get(int index);

	void set(int index, ValueContainer value);

	default ValueContainer getValue(int index) {
		return get(index);
	}

	/** A row holding the values this one holds now, which later changes to this one leave as they are. */
	Row previous();
}
