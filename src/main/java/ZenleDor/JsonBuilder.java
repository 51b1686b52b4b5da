/*
 * Keeps a tree of nested maps built from slash paths: a LinkedHashMap is a JSON object whose
 * members stay in insertion order, a TreeMap keyed by index is an array, and a Leaf is a value.
 * add walks or creates the nodes along a path, replacing any node of the wrong kind. toString
 * writes the tree depth-first through Gson's JsonWriter.
 */
package ZenleDor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.stream.JsonWriter;

/**
 * Builds a JSON document from path/value pairs: "/json/action" sets member action of the root
 * object, "/json/input[0]/email" member email of item 0 of array input. Array items are written
 * in index order. toString() gives the document, or "" when nothing was added.
 */
public class JsonBuilder {
	/**
	 * Null until the first add; a Leaf when a path names only the root, otherwise an object.
	 */
	private Object root;
	private boolean formatted;

	/** A value with its JsonValueType. */
	private static class Leaf {
		final String text;
		final int type;

		Leaf(String text, int type) {
			this.text = text;
			this.type = type;
		}
	}

	public void setFormatted(boolean formatted) {
		this.formatted = formatted;
	}

	/** Sets the value at path; a null value, or type NULL, writes null; type ARRAY inserts the value as JSON text. */
	@SuppressWarnings("unchecked")
	public void add(String path, String value, int type) {
		Leaf leaf = new Leaf(value, value == null ? JsonValueType.NULL : type);
		String[] segments = (path == null ? "" : path).split("/");
		int first = 0;
		while (first < segments.length && segments[first].isEmpty())
			first++;
		// Only one leading "json" segment is skipped, so "", "/" and "/json" all set the root to
		// the value itself.
		if (first < segments.length && segments[first].equals("json"))
			first++;
		if (first >= segments.length) {
			root = leaf;
			return;
		}
		// A root Leaf set by an earlier add is dropped here for a new object.
		if (!(root instanceof Map))
			root = new LinkedHashMap<String, Object>();
		Map<String, Object> obj = (Map<String, Object>) root;
		for (int i = first; i < segments.length; i++) {
			if (segments[i].isEmpty())
				continue;
			boolean last = i == segments.length - 1;
			String name = segments[i];
			int b = name.indexOf('[');
			if (b < 0) {
				if (last)
					obj.put(name, leaf);
				else
					obj = child(obj, name);
				continue;
			}
			Object a = obj.get(name.substring(0, b));
			// A member that is not yet an array, such as a Leaf or an object, is replaced by an
			// empty array.
			if (!(a instanceof TreeMap))
				obj.put(name.substring(0, b), a = new TreeMap<Integer, Object>());
			TreeMap<Integer, Object> items = (TreeMap<Integer, Object>) a;
			String index = name.substring(b + 1, name.indexOf(']', b) < 0 ? name.length() : name.indexOf(']', b)).trim();
			// An empty index appends at the current size: with items 0 and 1 present, "input[]"
			// writes item 2. A non-numeric index makes parseInt throw NumberFormatException.
			int n = index.isEmpty() ? items.size() : Integer.parseInt(index);
			if (last) {
				// Indexes only order the items; gaps are not filled, so items 0 and 5 give a
				// two-item array.
				items.put(n, leaf);
			} else {
				Object o = items.get(n);
				if (!(o instanceof Map))
					items.put(n, o = new LinkedHashMap<String, Object>());
				obj = (Map<String, Object>) o;
			}
		}
	}

	public void put(String path, String value, int type) { add(path, value, type); }

	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> obj, String name) {
		Object o = obj.get(name);
		if (!(o instanceof Map))
			obj.put(name, o = new LinkedHashMap<String, Object>());
		return (Map<String, Object>) o;
	}

	@Override
	public String toString() {
		if (root == null)
			return "";
		StringWriter sw = new StringWriter();
		try (JsonWriter w = new JsonWriter(sw)) {
			if (formatted)
				w.setIndent("\t");
			write(w, root);
		} catch (IOException e) {
			throw new MarketoException("JsonBuilder", e.getMessage(), e);
		}
		return sw.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(JsonWriter w, Object node) throws IOException {
		if (node instanceof TreeMap) {
			w.beginArray();
			for (Object o : ((TreeMap<Integer, Object>) node).values())
				write(w, o);
			w.endArray();
		} else if (node instanceof Map) {
			w.beginObject();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
				w.name(e.getKey());
				write(w, e.getValue());
			}
			w.endObject();
		} else {
			Leaf leaf = (Leaf) node;
			if (leaf.type == JsonValueType.NULL)
				w.nullValue();
			else if (leaf.type == JsonValueType.ARRAY)
				w.jsonValue(leaf.text);
			else if (leaf.type == JsonValueType.NUMBER && leaf.text.trim().matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?"))
				w.jsonValue(leaf.text.trim());
			else
				w.value(leaf.text);
		}
	}
}
