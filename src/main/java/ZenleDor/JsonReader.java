package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import com.google.gson.JsonElement;

/**
 * The JSON response reader with a tree mode: after parse(), setXPath selects a node ("/" and
 * "/json" are the root, "/json/a/b" a member, "/json/a[]" the items of array a) and the child
 * methods read its members or items.
 */
public class JsonReader extends JsonResponseReader {
	private JsonElement node;
	private String nodeName = "json";
	private Hashtable<String, String> options = new Hashtable<>();

	public JsonReader() {
		super(null);
	}

	public JsonReader(AdoRequest context) {
		super(context);
	}

	public void parse(Hashtable<String, String> paths, String repeatPath, boolean replace) { configure(paths, repeatPath, replace); }
	public void setRowPath(Hashtable<String, String> paths, String repeatPath, boolean replace) { configure(paths, repeatPath, replace); }
	public void setRawResponse(String text) { setInput(text); }
	public ArrayList<ResponseContext> getRows() { return getResults(); }

	/** Replaces the path -> column map. */
	public void setColumnPaths(Hashtable<String, String> paths) {
		this.paths.clear();
		if (paths != null)
			this.paths.putAll(paths);
	}

	/** Off: a mapped object gives the values inside it instead of its JSON text. */
	public void setAutoDetectTypes(boolean autoDetectTypes) {
		this.autoDetectTypes = autoDetectTypes;
	}

	/** Off: only mapped paths give values; other leaves of a record are left out. */
	public void setIncludeAttributes(boolean includeAttributes) {
		this.includeAttributes = includeAttributes;
	}

	/** Off: empty values are left out. */
	public void setIncludeEmpty(boolean includeEmpty) {
		this.includeEmpty = includeEmpty;
	}

	/** Keeps the parsed tree for setXPath in every mode. */
	public void setBuildTree(boolean buildTree) {
		this.buildTree = buildTree;
	}

	/**
	 * Takes a "name=value" option. The tokenizer always decodes escapes and keeps strings as they
	 * are, so the string processing options are only recorded.
	 */
	public void config(String setting) {
		int eq = setting == null ? -1 : setting.indexOf('=');
		if (eq > 0)
			options.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
	}

	public void setXPath(String xpath) {
		String p = xpath == null ? "" : xpath.trim();
		boolean items = p.endsWith("[]");
		if (items)
			p = p.substring(0, p.length() - 2);
		if (p.startsWith("/"))
			p = p.substring(1);
		if (p.equals("json") || p.startsWith("json/"))
			p = p.substring(4);
		if (p.startsWith("/"))
			p = p.substring(1);
		JsonElement e = tree;
		String name = "json";
		if (!p.isEmpty()) {
			// a member name may itself hold "/", so the whole rest is tried as one name first
			JsonElement whole = member(e, p);
			if (whole != null) {
				e = whole;
				name = p;
			} else {
				for (String s : p.split("/")) {
					e = member(e, s);
					name = s;
				}
			}
		}
		if (items && e != null && !e.isJsonArray())
			e = null;
		node = e;
		nodeName = name;
	}

	/** The members of the selected object or the items of the selected array; 0 for a value or no node. */
	public int getChildCount() {
		if (node == null)
			return 0;
		if (node.isJsonObject())
			return node.getAsJsonObject().size();
		return node.isJsonArray() ? node.getAsJsonArray().size() : 0;
	}

	/** A member's name; an array item has the name of its array. */
	public String getChildName(int i) {
		if (node != null && node.isJsonObject())
			return entry(i).getKey();
		return nodeName;
	}

	/** A child's value: the text of a value ("null" for null), the JSON text of an object or array. */
	public String getChildValue(int i) {
		JsonElement e = node.isJsonObject() ? entry(i).getValue() : node.getAsJsonArray().get(i);
		if (e.isJsonNull())
			return "null";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private Map.Entry<String, JsonElement> entry(int i) {
		return new ArrayList<>(node.getAsJsonObject().entrySet()).get(i);
	}

	private static JsonElement member(JsonElement e, String name) {
		return e != null && e.isJsonObject() ? e.getAsJsonObject().get(name) : null;
	}
}
