package ZenleDor;

import java.util.Vector;

/**
 * Name/value rows.
 */
class RowTable extends Vector<TableRow> {
	/** The index of the row with the name (ignoring case), or with the value when name is null; -1 when none. */
	int findIndex(String name, Object value) {
		for (int i = 0; i < size(); i++)
			if (name != null ? name.equalsIgnoreCase(get(i).name) : String.valueOf(value).equals(get(i).value))
				return i;
		return -1;
	}

	Object itemAt(int index) {
		return get(index);
	}
}
