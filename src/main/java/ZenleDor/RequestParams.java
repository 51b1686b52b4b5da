package ZenleDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A record of named values: the inputs of an operation, or one row of its output. Names are
 * case-insensitive and each name may hold several values. Records of one response share a
 * header (name -> column index), so an index taken from one record reads the same column in
 * the next, and a name added to the header later is seen by every row.
 * set and add append a value, put replaces it ("name#" appends); get reads the last value.
 */
public class RequestParams {
	HashMap<String, Integer> header;
	ArrayList<String> names;
	Vector<Vector<String>> values = new Vector<>();
	AdoRequest owner;
	/** The context whose getParams handed this record out; in row mode setValues fills its output row. */
	AdoRequest reader;
	boolean rowMode;
	HashMap<String, Integer> rowColumns;

	public RequestParams() {
		this(new HashMap<>(), new ArrayList<>());
	}

	RequestParams(HashMap<String, Integer> header, ArrayList<String> names) {
		this.header = header;
		this.names = names;
	}

	/** The column index of a name, or -1. */
	public int getColumnIndex(String name) {
		Integer i = name == null ? null : header.get(name.toLowerCase());
		return i == null ? -1 : i;
	}

	private Vector<String> column(String name, boolean create) {
		int i = getColumnIndex(name);
		if (i < 0) {
			if (!create)
				return null;
			synchronized (header) {
				i = names.size();
				names.add(name);
				header.put(name.toLowerCase(), i);
			}
		}
		while (values.size() <= i)
			values.add(null);
		Vector<String> v = values.get(i);
		if (v == null && create)
			values.set(i, v = new Vector<>());
		return v;
	}

	/** The number of values in column i; 0 for -1 or an absent column. */
	public int getValueCount(int i) {
		if (i < 0 || i >= values.size() || values.get(i) == null)
			return 0;
		return values.get(i).size();
	}

	public String getColumnValue(int i, int j) {
		return j < getValueCount(i) ? values.get(i).get(j) : null;
	}

	public String getValueAt(int i) {
		return getColumnValue(i, 0);
	}

	public int count(String name) {
		return getValueCount(getColumnIndex(name));
	}

	public String getAt(String name, int j) {
		return getColumnValue(getColumnIndex(name), j);
	}

	public String get(String name) {
		int n = count(name);
		return n == 0 ? null : getAt(name, n - 1);
	}

	/** Appends a value; a null value is not added. */
	public void set(String name, String value) {
		if (value != null)
			column(name, true).add(value);
	}

	/** Appends a value; null is added as an empty value, so paired lists stay aligned. */
	public void add(String name, String value) {
		column(name, true).add(value == null ? "" : value);
	}

	/** Replaces the values of a name; "name#" appends one more value to name. */
	public void put(String name, String value) {
		if (name.endsWith("#")) {
			add(name.substring(0, name.length() - 1), value);
			return;
		}
		remove(name);
		if (value != null)
			column(name, true).add(value);
	}

	public void remove(String name) {
		Vector<String> v = column(name, false);
		if (v != null)
			v.clear();
	}

	/** Names that hold at least one value, in the order they were first set; a name taken out of the header is none. */
	public ArrayList<String> getNames() {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < names.size(); i++)
			if (getValueCount(i) > 0 && getColumnIndex(names.get(i)) == i)
				list.add(names.get(i));
		return list;
	}

	public boolean isEmpty() {
		return getNames().isEmpty();
	}

	/** Copies every value of src into this record; with replace, a name's old values go first. */
	public void copyFrom(RequestParams src, boolean replace) {
		for (String name : src.getNames()) {
			if (replace)
				remove(name);
			for (int j = 0; j < src.count(name); j++)
				add(name, src.getAt(name, j));
		}
	}

	public void setRowMode(boolean rowMode) {
		this.rowMode = rowMode;
	}

	/** The column names setValues gives its values, by index. */
	public void setColumns(HashMap<String, Integer> columns) {
		rowColumns = columns;
	}

	/** Puts each value under its column's name, into this record or, in row mode, into the reader's output row. */
	public void setValues(Vector<String> values) {
		RequestParams target = rowMode ? reader.record : this;
		String[] names = new String[values.size()];
		for (Map.Entry<String, Integer> column : rowColumns.entrySet())
			names[column.getValue()] = column.getKey();
		for (int i = 0; i < names.length; i++)
			if (names[i] != null)
				target.put(names[i], values.get(i));
	}

	/** All values by name, for putAll. */
	public Hashtable<String, Vector<String>> getAll() {
		Hashtable<String, Vector<String>> all = new Hashtable<>();
		for (String name : getNames())
			all.put(name, new Vector<>(column(name, false)));
		return all;
	}

	public void putAll(Hashtable<String, Vector<String>> all) {
		for (String name : all.keySet()) {
			remove(name);
			for (String v : all.get(name))
				add(name, v);
		}
	}

	/** Runs an operation through the context this record belongs to. */
	public void execute(AdoStatement op, RequestParams params, AdoCommand listener) {
		owner.execute(op, params, listener);
	}

	/** Emits the current row of the context this record belongs to. */
	public void flush() {
		owner.flush();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String name : getNames())
			sb.append(sb.length() > 0 ? ", " : "").append(name).append('=').append(column(name, false));
		return sb.toString();
	}

	public String getString(String name) { return get(name); }
	public String getProperty(String name) { return get(name); }
	public String getValue(String name) { return get(name); }
	public String getValueAt(String name, int j) { return getAt(name, j); }
	public int getCount(String name) { return count(name); }
	public int getValueCount(String name) { return count(name); }
	public String getValueAt(int i, int j) { return getColumnValue(i, j); }
	public void setValue(String name, String value) { put(name, value); }
	public void setProperty(String name, String value) { put(name, value); }
	public void setParam(String name, String value) { put(name, value); }
	public String getParam(String name) { return get(name); }
	public void addParam(String name, String value) { add(name, value); }
	public void addValue(String name, String value) { add(name, value); }
	public void appendProperty(String name, String value) { add(name, value); }

	/**
	 * The request these parameters belong to (the one whose operations they are given to), under
	 * the names some files use to hand it from one parameter set to the next.
	 */
	public AdoRequest getSettings() { return owner; }
	public void setSettings(AdoRequest request) { owner = request; }
	public AdoRequest getDefinition() { return owner; }
	public void setDefinition(AdoRequest request) { owner = request; }
	public AdoRequest getTarget() { return owner; }
	public void setTarget(AdoRequest request) { owner = request; }
	public ArrayList<String> keys() { return getNames(); }
	public void putQuery(String name, String value) { add(name, value); }
}
