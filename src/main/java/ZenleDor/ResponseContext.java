package ZenleDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * One record of a response (or of an operation's output). Records made from one response share
 * their header, see RequestParams.
 */
public class ResponseContext extends RequestParams {
	boolean pending;
	boolean rawMode;
	String endpoint = "";

	public ResponseContext() {
	}

	ResponseContext(HashMap<String, Integer> header, ArrayList<String> names) {
		super(header, names);
	}

	/** A new empty record with the same header. */
	public ResponseContext sameHeader() {
		ResponseContext rc = new ResponseContext(header, names);
		rc.endpoint = endpoint;
		return rc;
	}

	/** The live header: lower-case name to column index; a name put here reads that column. */
	public HashMap<String, Integer> getFieldMap() {
		return header;
	}

	/**
	 * The record as one value per column index (see getColumns), for callers that fill a row by
	 * position; setting an element sets that column, and clear empties the record. Names put into
	 * the header map directly become the record's column names.
	 */
	public Vector<String> getValues() {
		return new RowValues();
	}

	private class RowValues extends Vector<String> {
		RowValues() {
			for (int i = 0; i < header.size(); i++)
				super.add(getValueAt(i));
		}

		@Override
		public synchronized String set(int i, String value) {
			String old = super.set(i, value);
			setColumn(i, value);
			return old;
		}

		@Override
		public synchronized void setElementAt(String value, int i) {
			super.setElementAt(value, i);
			setColumn(i, value);
		}

		@Override
		public synchronized boolean add(String value) {
			super.add(value);
			setColumn(size() - 1, value);
			return true;
		}

		@Override
		public void clear() {
			super.clear();
			values.clear();
		}
	}

	private void setColumn(int i, String value) {
		synchronized (header) {
			if (names.size() != header.size()) {
				names.clear();
				for (int j = 0; j < header.size(); j++)
					names.add(null);
				for (Map.Entry<String, Integer> e : header.entrySet())
					if (e.getValue() < names.size())
						names.set(e.getValue(), e.getKey());
			}
		}
		while (values.size() <= i)
			values.add(null);
		Vector<String> v = new Vector<>();
		if (value != null)
			v.add(value);
		values.set(i, v);
	}

	/** A pending record is detached: it is read from, never emitted as a row. */
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setEnabled(boolean enabled) {
		this.pending = !enabled;
	}

	/** A raw record carries a whole response body as one value instead of parsed columns. */
	public void setRawMode(boolean rawMode) {
		this.rawMode = rawMode;
	}

	/** The path of the response element this record was read from. */
	public String getEndpoint() {
		return endpoint;
	}

	public HashMap<String, Integer> getColumnMap() { return header; }
	public HashMap<String, Integer> getColumns() { return header; }
	public int columnIndex(String name) { return getColumnIndex(name); }
	public int getIndex(String name) { return getColumnIndex(name); }
	public int indexOf(String name) { return getColumnIndex(name); }
	public int count(int i) { return getValueCount(i); }
	public int countAt(int i) { return getValueCount(i); }
	public int getRowCount(int i) { return getValueCount(i); }
	public int getColumnValueCount(int i) { return getValueCount(i); }
	public int countOf(String name) { return count(name); }
	public String getString(int i) { return getValueAt(i); }
	public String getValueByIndex(int i) { return getValueAt(i); }
	public String valueAt(int i) { return getValueAt(i); }
	public String getString(int i, int j) { return getColumnValue(i, j); }
	public String getItemAt(int i, int j) { return getColumnValue(i, j); }
	public String getValue(int i, int j) { return getColumnValue(i, j); }
	public String getString(String name, int j) { return getAt(name, j); }
	public String getStringAt(String name, int j) { return getAt(name, j); }
	public String getIndexedValue(String name, int j) { return getAt(name, j); }
	public String getItem(String name, int j) { return getAt(name, j); }
	public void setString(String name, String value) { put(name, value); }
}
