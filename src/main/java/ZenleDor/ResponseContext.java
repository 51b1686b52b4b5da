package ZenleDor;

import java.util.ArrayList;
import java.util.HashMap;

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
	public int getInt(String name) { return getColumnIndex(name); }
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
	public void addValue(String name, String value) { add(name, value); }
	public void appendProperty(String name, String value) { add(name, value); }
	public void setString(String name, String value) { put(name, value); }
}
