package ZenleDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

/**
 * Reads a JSON response into records. Paths name JSON nodes from the root "/json" down
 * ("/json/result/id"); array items share the path of their array. The whole body is parsed
 * first, then each instance of a repeat path (each item when the node is an array) becomes one
 * record: mapped paths give values under the mapped name, other leaves inside the instance under
 * their path relative to it joined by "_" ("attributes_name"), and an array gives several values
 * under one name. Mapped values outside every instance are copied into every record and kept in
 * getOutsideValues(). Records share one header and go to the listener as the context's current
 * row; all of them are kept for getResults().
 */
public class JsonResponseReader {
	/** DEFAULT_MODE keeps the parsed tree after the records are handed over; MODE_RECORDS drops it. */
	public static final int DEFAULT_MODE = 0;
	public static final int MODE_RECORDS = 1;
	/** Value mode: a mapped object gives only the scalar values inside it, never its JSON text. */
	public static final int CORE_VALUE = 1;

	protected AdoRequest context;
	protected ResponseListener listener;
	protected Hashtable<String, String> paths = new Hashtable<>();
	protected ArrayList<String> repeatPaths = new ArrayList<>();
	protected Hashtable<String, String> delimitedPaths = new Hashtable<>();
	protected Hashtable<String, String> aggregateColumns = new Hashtable<>();
	protected String subRepeatElement = "";
	protected StringBuilder input = new StringBuilder();
	protected boolean processed;
	protected String contentType;
	protected int mode = DEFAULT_MODE;
	protected int valueMode;
	protected boolean strict, strictTypes, caseSensitive, lowerCaseNames, trimValues, includeRaw, processDelimited,
			aggregateValues, buildTree;
	protected boolean vectorItems = true, autoDetectTypes = true, includeAttributes = true, includeEmpty = true;
	protected JsonElement tree;
	protected ArrayList<ResponseContext> results = new ArrayList<>();
	protected Hashtable<String, Vector<String>> outsideValues = new Hashtable<>();
	protected int errorCount;

	// state of one read
	private Hashtable<String, String> mapped, delimited, aggregates;
	private HashSet<String> repeats;
	private String subKey, errorsKey;
	private ArrayList<Instance> instances;
	private ArrayList<String[]> outside;

	/** One instance of a repeat path; a sub-repeat instance names its leaves relative to its parent. */
	private static class Instance {
		String path, base;
		JsonElement element;
		Instance parent;
		ArrayList<Instance> subs;
		ArrayList<String[]> values = new ArrayList<>();
	}

	public JsonResponseReader(AdoRequest context) {
		this.context = context;
	}

	// ---- configuration

	/**
	 * Sets the path -> column map (null keeps the current one) and the repeat paths; replace drops
	 * the earlier ones first.
	 */
	public void setResponsePaths(Hashtable<String, String> paths, ArrayList<String> repeatPaths, boolean replace) {
		if (paths != null) {
			if (replace)
				this.paths.clear();
			this.paths.putAll(paths);
		}
		if (replace)
			this.repeatPaths.clear();
		if (repeatPaths != null)
			this.repeatPaths.addAll(repeatPaths);
	}

	public void configure(Hashtable<String, String> paths, String repeatPath, boolean replace) {
		ArrayList<String> list = new ArrayList<>();
		list.add(repeatPath);
		setResponsePaths(paths, list, replace);
	}

	public void setPaths(Hashtable<String, String> paths, ArrayList<String> repeatPaths, boolean replace) { setResponsePaths(paths, repeatPaths, replace); }
	public void parse(Hashtable<String, String> paths, ArrayList<String> repeatPaths, boolean replace) { setResponsePaths(paths, repeatPaths, replace); }
	public void readPaths(Hashtable<String, String> paths, ArrayList<String> repeatPaths, boolean replace) { setResponsePaths(paths, repeatPaths, replace); }
	public void setPathMapping(Hashtable<String, String> paths, ArrayList<String> repeatPaths, boolean replace) { setResponsePaths(paths, repeatPaths, replace); }

	/** A path -> column map for nodes whose value is taken whole (see processDelimited). */
	public void setDelimitedPaths(Hashtable<String, String> paths) {
		delimitedPaths = paths == null ? new Hashtable<>() : paths;
	}

	/** A path -> column map; with aggregateValues, every sub-repeat record gets all values of its instance. */
	public void setAggregateColumns(Hashtable<String, String> columns) {
		aggregateColumns = columns == null ? new Hashtable<>() : columns;
	}

	/** A path inside a repeat path: each of its instances gives one record with the values of the enclosing one. */
	public void setSubRepeatElement(String path) {
		subRepeatElement = path == null ? "" : path;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void setHandler(ResponseListener listener) { setListener(listener); }

	/** A non-JSON content type (a CSV file ...) leaves a body that does not look like JSON unread. */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setRecordMode(boolean records) {
		mode = records ? MODE_RECORDS : DEFAULT_MODE;
	}

	public void setValueMode(int valueMode) {
		this.valueMode = valueMode;
	}

	/** Strict parsing rejects what lenient parsing accepts (comments, unquoted names, trailing text). */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public void setLenient(boolean lenient) {
		strict = !lenient;
	}

	/** With strict types a JSON null reads as "null"; otherwise as no value ("" inside an array, to keep lists aligned). */
	public void setStrictTypes(boolean strictTypes) {
		this.strictTypes = strictTypes;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public void setLowerCaseNames(boolean lowerCaseNames) {
		this.lowerCaseNames = lowerCaseNames;
	}

	public void setTrimValues(boolean trimValues) {
		this.trimValues = trimValues;
	}

	/** Adds the JSON text of each record's element under "raw". */
	public void setIncludeRaw(boolean includeRaw) {
		this.includeRaw = includeRaw;
	}

	/** Delimited paths give their scalar items joined by ","; without it, the JSON text of the node. */
	public void setProcessDelimited(boolean processDelimited) {
		this.processDelimited = processDelimited;
	}

	public void setAggregateValues(boolean aggregateValues) {
		this.aggregateValues = aggregateValues;
	}

	/**
	 * Vector items: each item of an array of scalars at a repeat path is a record of its own.
	 * Both spellings are the callers' "doNotUseVectorItem" switch and turn that off, giving one
	 * record with all the values.
	 */
	public void setDisableVectorItem(boolean disable) {
		vectorItems = !disable;
	}

	public void setVectorItemMode(boolean on) { setDisableVectorItem(on); }

	// ---- input

	public void setInput(String text) {
		input.setLength(0);
		if (text != null)
			input.append(text);
		processed = false;
	}

	public void write(char[] chars, int offset, int length) {
		input.append(chars, offset, length);
		processed = false;
	}

	/** Sets the input and reads it. */
	public void parse(String text) {
		setInput(text);
		process();
	}

	/** Sets the paths and the input, and reads it. */
	public void parse(String text, Hashtable<String, String> paths, String repeatPath, boolean replace) {
		configure(paths, repeatPath, replace);
		parse(text);
	}

	// ---- reading

	/** Reads the input once: a second call without new input does nothing. */
	public void process() {
		if (processed)
			return;
		processed = true;
		results = new ArrayList<>();
		outsideValues = new Hashtable<>();
		errorCount = 0;
		tree = null;
		String text = input.toString().trim();
		if (text.startsWith("\uFEFF"))
			text = text.substring(1).trim();
		if (text.isEmpty())
			return;
		if (text.charAt(0) != '{' && text.charAt(0) != '[') {
			if (contentType != null && !contentType.toLowerCase().contains("json"))
				return;
			throw new MarketoException("JsonResponseReader", "The response is not a JSON document: " + (text.length() > 200 ? text.substring(0, 200) : text));
		}
		com.google.gson.stream.JsonReader tokens = new com.google.gson.stream.JsonReader(new StringReader(text));
		tokens.setStrictness(strict ? Strictness.STRICT : Strictness.LENIENT);
		try {
			tree = com.google.gson.JsonParser.parseReader(tokens);
			if (strict && tokens.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT)
				throw new JsonParseException("text after the end of the document");
		} catch (Exception e) {
			throw new MarketoException("JsonResponseReader", "Unable to parse the JSON response: " + e.getMessage(), e);
		}
		ArrayList<ResponseContext> records = read(tree);
		if (mode == MODE_RECORDS && !buildTree)
			tree = null;
		for (ResponseContext rec : records) {
			results.add(rec);
			if (listener == null)
				continue;
			if (context == null) {
				listener.receive(null);
				continue;
			}
			context.deliver(rec, listener);
		}
		if (listener != null)
			listener.onBatch(records);
	}

	public void parse() { process(); }
	public void read() { process(); }

	public ArrayList<ResponseContext> getResults() {
		return results;
	}

	/** Mapped values found outside every repeat instance: lower-case column name -> values. */
	public Hashtable<String, Vector<String>> getOutsideValues() {
		return outsideValues;
	}

	/** The number of items under /json/errors in the last input. */
	public int getErrorCount() {
		return errorCount;
	}

	// ---- the walk

	private ArrayList<ResponseContext> read(JsonElement root) {
		mapped = new Hashtable<>();
		for (Map.Entry<String, String> e : paths.entrySet())
			mapped.put(key(e.getKey()), e.getValue());
		delimited = new Hashtable<>();
		for (Map.Entry<String, String> e : delimitedPaths.entrySet())
			delimited.put(key(e.getKey()), e.getValue());
		aggregates = new Hashtable<>();
		for (Map.Entry<String, String> e : aggregateColumns.entrySet())
			aggregates.put(norm(e.getKey()).toLowerCase(), e.getValue());
		repeats = new HashSet<>();
		for (String p : repeatPaths)
			if (p != null)
				repeats.add(key(p));
		subKey = subRepeatElement.trim().isEmpty() ? null : key(subRepeatElement);
		errorsKey = key("/json/errors");
		instances = new ArrayList<>();
		outside = new ArrayList<>();

		visit(root, "/json", new ArrayList<>(), false);

		ArrayList<ResponseContext> records = new ArrayList<>();
		for (Instance inst : instances) {
			if (inst.subs == null)
				records.add(record(records, inst, null));
			else
				for (Instance sub : inst.subs)
					records.add(record(records, inst, sub));
		}
		return records;
	}

	private ResponseContext record(ArrayList<ResponseContext> records, Instance inst, Instance sub) {
		ResponseContext rc = records.isEmpty() ? new ResponseContext() : records.get(0).sameHeader();
		Instance own = sub != null ? sub : inst;
		rc.endpoint = own.path;
		for (String[] v : inst.values)
			rc.add(v[0], v[1]);
		if (sub != null)
			for (String[] v : sub.values)
				rc.add(v[0], v[1]);
		for (String[] v : outside)
			rc.add(v[0], v[1]);
		if (includeRaw)
			rc.add("raw", own.element.toString());
		return rc;
	}

	private void visit(JsonElement e, String path, ArrayList<Instance> open, boolean inArray) {
		String key = key(path);
		boolean repeat = repeats.contains(key) || subParent(key, open) != null;
		if (e.isJsonArray() && !(repeat ? !vectorItems && scalars(e) : takenWhole(key, e))) {
			for (JsonElement item : e.getAsJsonArray())
				visit(item, path, open, true);
			return;
		}
		if (key.equals(errorsKey))
			errorCount++;
		if (repeat) {
			open = open(e, path, key, open);
			inArray = false;
		}
		String name = delimited.get(key);
		if (name != null) {
			add(open, name, path, delimitedText(e));
			return;
		}
		name = aggregateValues ? aggregates.get(key.toLowerCase()) : null;
		if (name != null) {
			ArrayList<Instance> tops = new ArrayList<>();
			for (Instance inst : open)
				if (!tops.contains(inst.parent != null ? inst.parent : inst))
					tops.add(inst.parent != null ? inst.parent : inst);
			add(tops, name, path, text(e, inArray));
			return;
		}
		name = mapped.get(key);
		if (name != null && whole(e)) {
			add(open, name, path, e.toString());
		} else if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
				visit(m.getValue(), path + "/" + m.getKey(), open, inArray);
		} else if (e.isJsonArray()) {
			// an array of scalars read as one record
			for (JsonElement item : e.getAsJsonArray())
				scalarItems(item, name, path, open);
		} else {
			add(open, name, path, text(e, inArray));
		}
	}

	private void scalarItems(JsonElement e, String name, String path, ArrayList<Instance> open) {
		if (e.isJsonArray())
			for (JsonElement item : e.getAsJsonArray())
				scalarItems(item, name, path, open);
		else
			add(open, name, path, text(e, true));
	}

	/** Opens an instance of a repeat path; the returned list receives the values below it. */
	private ArrayList<Instance> open(JsonElement e, String path, String key, ArrayList<Instance> open) {
		Instance inst = new Instance();
		inst.path = path;
		inst.element = e;
		ArrayList<Instance> here = new ArrayList<>(open);
		Instance parent = subParent(key, open);
		if (parent != null) {
			inst.parent = parent;
			inst.base = parent.base;
			parent.subs.add(inst);
			here.remove(parent);
		} else {
			inst.base = path;
			if (subKey != null && subKey.startsWith(key + "/"))
				inst.subs = new ArrayList<>();
			instances.add(inst);
		}
		here.add(inst);
		return here;
	}

	private Instance subParent(String key, ArrayList<Instance> open) {
		if (subKey == null || !key.equals(subKey))
			return null;
		for (int i = open.size() - 1; i >= 0; i--)
			if (open.get(i).subs != null)
				return open.get(i);
		return null;
	}

	/** Adds a value to the open instances, or keeps a mapped one as an outside value. */
	private void add(ArrayList<Instance> open, String name, String path, String value) {
		if (value == null || (!includeEmpty && value.isEmpty()))
			return;
		if (open.isEmpty()) {
			if (name != null) {
				outside.add(new String[] { name(name), value });
				outsideValues.computeIfAbsent(name.toLowerCase(), k -> new Vector<>()).add(value);
			}
			return;
		}
		for (Instance inst : open) {
			String n = name != null ? name : includeAttributes ? relative(inst.base, path) : null;
			if (n != null)
				inst.values.add(new String[] { name(n), value });
		}
	}

	private String relative(String base, String path) {
		if (path.length() > base.length() && path.startsWith(base + "/"))
			return path.substring(base.length() + 1).replace('/', '_');
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private String name(String n) {
		return lowerCaseNames ? n.toLowerCase() : n;
	}

	private String text(JsonElement e, boolean inArray) {
		if (e.isJsonNull())
			return strictTypes ? "null" : inArray ? "" : null;
		if (!e.isJsonPrimitive())
			return e.toString();
		String s = e.getAsString();
		return trimValues ? s.trim() : s;
	}

	private String delimitedText(JsonElement e) {
		if (!e.isJsonArray() || !processDelimited || !scalars(e))
			return text(e, false);
		StringBuilder sb = new StringBuilder();
		for (JsonElement item : e.getAsJsonArray()) {
			String s = text(item, true);
			if (!s.isEmpty())
				sb.append(sb.length() > 0 ? "," : "").append(s);
		}
		return sb.toString();
	}

	/** A mapped node whose value is its JSON text: an object, or an array holding one, unless only core values are wanted. */
	private boolean whole(JsonElement e) {
		return valueMode != CORE_VALUE && autoDetectTypes && !e.isJsonPrimitive() && !e.isJsonNull() && !scalars(e);
	}

	private boolean takenWhole(String key, JsonElement e) {
		return delimited.containsKey(key) || (mapped.containsKey(key) && whole(e));
	}

	/** True for an array (of arrays) of scalars. */
	private static boolean scalars(JsonElement e) {
		if (!e.isJsonArray())
			return false;
		for (JsonElement item : e.getAsJsonArray())
			if (!item.isJsonPrimitive() && !item.isJsonNull() && !scalars(item))
				return false;
		return true;
	}

	/** "/a/b/", "a/b" and "/a//b" all give "/a/b"; "" and "/" give the root "/json". */
	static String norm(String path) {
		String s = path == null ? "" : path.trim();
		while (s.contains("//"))
			s = s.replace("//", "/");
		if (!s.startsWith("/"))
			s = "/" + s;
		while (s.length() > 1 && s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.equals("/") ? "/json" : s;
	}

	private String key(String path) {
		String s = norm(path);
		return caseSensitive ? s : s.toLowerCase();
	}
}
