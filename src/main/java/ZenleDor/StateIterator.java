package ZenleDor;

import java.util.ArrayList;

/**
 * The rows of a downloaded bulk export file that are still to be returned; FileRequest keeps it
 * in the statement's state store ("ITERATOR") between pages.
 */
public class StateIterator {
	private final ArrayList<ResponseContext> rows;
	private int next;

	public StateIterator(ArrayList<ResponseContext> rows) {
		this.rows = rows;
	}

	public boolean hasNext() {
		return next < rows.size();
	}

	public ResponseContext next() {
		return rows.get(next++);
	}
}
