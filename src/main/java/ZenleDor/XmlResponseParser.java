package ZenleDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads an XML response into records. Each element at the record path ("/Envelope/Body/...",
 * without namespace prefixes) becomes one record. Its descendants become columns named by their
 * path below the record, with "/" written "_" and lower-cased (leadAttributeList/attribute/attrName
 * gives leadattributelist_attribute_attrname); a path that occurs several times gives a column with
 * several values, an empty element an empty value, so paired lists stay aligned. The extra paths
 * map elements to column names: a path inside the record is read per record, a path outside it
 * (paging values such as newStreamPosition) is copied into every record. A row path below the
 * record path makes each element there a record of its own.
 * Text comes in pieces (feed) and is read at finish(), or whole through parse(xml, ...). Each
 * record becomes the context's current row while the listener's receive(ctx) handles it; all the
 * records then go to the listener's onBatch.
 */
public class XmlResponseParser {
	private final AdoRequest ctx;
	private ResponseListener listener;
	private boolean stripNamespaces = true;
	private boolean validating;
	private boolean includeAttributes = true;
	private boolean lenient = true;
	private boolean streaming = true;
	private boolean recording = true;
	private boolean skipEnvelope;
	private String contentType;
	private Hashtable<?, ?> extraPaths = new Hashtable<>();
	private String recordPath = "";
	private boolean all = true;
	private final ArrayList<String> rowPaths = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();
	/** The first record made; every later one shares its header, so column indexes stay valid. */
	private ResponseContext first;

	public XmlResponseParser(AdoRequest ctx) {
		this.ctx = ctx;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	/** true (the default): elements are named without their namespace prefix. */
	public void setStripNamespaces(boolean strip) {
		stripNamespaces = strip;
	}

	public void setIgnoreNamespaces(boolean ignore) { setStripNamespaces(ignore); }

	/** true: the text is validated against its DTD, and a text that fails is not valid XML. */
	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	/**
	 * true (the default): the attributes of an element are columns too, named by the element's
	 * column, "_" and the attribute name. Namespace declarations and xsi: typing are left out.
	 */
	public void setIncludeAttributes(boolean include) {
		includeAttributes = include;
	}

	/** true (the default): a text that is not XML gives no records; false: it throws. */
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	/** true (the default): each record goes to receive(ctx) as it is made; false: only to onBatch. */
	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
	}

	/** true (the default): a record read at a row path also holds the columns of its enclosing record. */
	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	/** true: paths start below the SOAP Body ("/successGetTags/..."); false (the default): at the Envelope. */
	public void setSkipEnvelope(boolean skip) {
		skipEnvelope = skip;
	}

	/** Each element at this path, below the record path, becomes a record of its own. */
	public void addRepeatingPath(String path) {
		rowPaths.add(path);
	}

	public void setRowPath(String path) { addRepeatingPath(path); }

	/**
	 * Sets what the next text is read into: extra paths (path to column name; null for none), the
	 * record path, and whether every record (true) or only the first is handed over.
	 */
	public void configure(Hashtable<?, ?> extraPaths, String recordPath, boolean all) {
		this.extraPaths = extraPaths == null ? new Hashtable<>() : extraPaths;
		this.recordPath = recordPath == null ? "" : recordPath;
		this.all = all;
	}

	public void setPaths(Hashtable<?, ?> extraPaths, String recordPath, boolean all) { configure(extraPaths, recordPath, all); }
	public void prepare(Hashtable<?, ?> extraPaths, String recordPath, boolean all) { configure(extraPaths, recordPath, all); }
	public void parse(Hashtable<?, ?> extraPaths, String recordPath, boolean all) { configure(extraPaths, recordPath, all); }
	public void setFilter(Hashtable<?, ?> extraPaths, String recordPath, boolean all) { configure(extraPaths, recordPath, all); }

	/** Reads a whole response text. */
	public void parse(String xml, Hashtable<?, ?> extraPaths, String recordPath, boolean all) {
		configure(extraPaths, recordPath, all);
		text.setLength(0);
		feed(xml);
		finish();
	}

	public void parseString(String xml, Hashtable<?, ?> extraPaths, String recordPath, boolean all) { parse(xml, extraPaths, recordPath, all); }

	/**
	 * A response begins, with this content type: text fed before belongs to an earlier response and
	 * is dropped. The envelope of a multipart body is read from its first part.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
		text.setLength(0);
	}

	public void feed(String s) {
		if (s != null)
			text.append(s);
	}

	/** Reads the text fed so far and hands over its records; the parser is then ready for the next text. */
	public void finish() {
		String xml = rootPart(text.toString()).replace("\uFEFF", "").trim();
		text.setLength(0);
		if (xml.isEmpty())
			return;
		Element root;
		try {
			root = read(xml);
		} catch (Exception e) {
			if (lenient)
				return;
			throw new MarketoException("XmlResponseParser", "The response is not valid XML: " + StringUtils.describe(e));
		}
		ArrayList<Element> found = new ArrayList<>();
		LinkedHashMap<String, ArrayList<String>> outside = new LinkedHashMap<>();
		if (skipEnvelope && name(root).equals("Envelope")) {
			for (Element body : children(root))
				if (name(body).equals("Body"))
					for (Element e : children(body))
						walk(e, "", found, outside);
		} else {
			walk(root, "", found, outside);
		}
		ArrayList<ResponseContext> records = new ArrayList<>();
		for (Element r : found) {
			// the elements at the row paths, each with its path below the record
			ArrayList<Element> rows = new ArrayList<>();
			ArrayList<String> rels = new ArrayList<>();
			for (String p : rowPaths)
				if (p.startsWith(recordPath + "/")) {
					String rel = p.substring(recordPath.length() + 1);
					select(r, rel.split("/"), 0, rows);
					while (rels.size() < rows.size())
						rels.add(rel);
				}
			if (rows.isEmpty()) {
				rows.add(null);
				rels.add(null);
			}
			for (int i = 0; i < rows.size(); i++) {
				ResponseContext rec = first == null ? (first = new ResponseContext()) : first.sameHeader();
				Element row = rows.get(i);
				rec.endpoint = row == null ? recordPath : recordPath + "/" + rels.get(i);
				if (row == null || recording)
					columns(r, "", rec, row == null ? null : rows);
				if (row != null)
					columns(row, rels.get(i).replace('/', '_').toLowerCase(), rec, null);
				for (Map.Entry<?, ?> p : extraPaths.entrySet()) {
					String path = String.valueOf(p.getKey());
					if (path.startsWith(recordPath + "/")) {
						ArrayList<Element> inner = new ArrayList<>();
						select(r, path.substring(recordPath.length() + 1).split("/"), 0, inner);
						for (Element e : inner)
							rec.add(String.valueOf(p.getValue()), e.getTextContent());
					}
				}
				for (Map.Entry<String, ArrayList<String>> o : outside.entrySet())
					for (String v : o.getValue())
						rec.add(o.getKey(), v);
				records.add(rec);
				if (streaming && listener != null)
					ctx.deliver(rec, listener);
			}
			if (!all)
				break;
		}
		if (listener != null)
			listener.onBatch(records);
	}

	/** Finds the record elements and the values of the extra paths outside them, in document order. */
	private void walk(Element e, String parent, ArrayList<Element> found, LinkedHashMap<String, ArrayList<String>> outside) {
		String path = parent + "/" + name(e);
		if (path.equals(recordPath)) {
			found.add(e);
			return;
		}
		for (Map.Entry<?, ?> p : extraPaths.entrySet())
			if (path.equals(p.getKey()))
				outside.computeIfAbsent(String.valueOf(p.getValue()), k -> new ArrayList<>()).add(e.getTextContent());
		for (Element c : children(e))
			walk(c, path, found, outside);
	}

	/** Adds the elements at a path of names below e. */
	private void select(Element e, String[] names, int i, ArrayList<Element> out) {
		for (Element c : children(e))
			if (name(c).equals(names[i])) {
				if (i == names.length - 1)
					out.add(c);
				else
					select(c, names, i + 1, out);
			}
	}

	/** Adds the columns of e, whose own column is prefix ("" for the record), leaving out the elements in skip. */
	private void columns(Element e, String prefix, ResponseContext rec, ArrayList<Element> skip) {
		if (includeAttributes) {
			NamedNodeMap attrs = e.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				String ns = a.getNamespaceURI();
				if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(ns) && !XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(ns))
					rec.add(column(prefix, name(a)), a.getValue());
			}
		}
		ArrayList<Element> kids = children(e);
		for (Element c : kids)
			if (skip == null || !skip.contains(c))
				columns(c, column(prefix, name(c)), rec, skip);
		if (kids.isEmpty())
			rec.add(prefix.isEmpty() ? column("", name(e)) : prefix, e.getTextContent());
	}

	private static String column(String prefix, String name) {
		return (prefix.isEmpty() ? name : prefix + "_" + name).toLowerCase();
	}

	private String name(Node n) {
		return stripNamespaces && n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static ArrayList<Element> children(Element e) {
		ArrayList<Element> list = new ArrayList<>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				list.add((Element) c);
		return list;
	}

	private Element read(String xml) throws Exception {
		return read(xml, validating);
	}

	/** The root element of an XML text; a text that is not well-formed fails. */
	static Element read(String xml, boolean validating) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setValidating(validating);
		f.setExpandEntityReferences(false);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXParseException {
				throw e;
			}

			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		return b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The first part of a multipart body (a SOAP message with attachments); any other body as it is. */
	private String rootPart(String body) {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/"))
			return body;
		int i = contentType.toLowerCase().indexOf("boundary=");
		if (i < 0)
			return body;
		String boundary = "--" + StringUtils.unquote(contentType.substring(i + 9).split(";")[0].trim());
		int start = body.indexOf(boundary);
		if (start < 0)
			return body;
		int head = body.indexOf("\r\n\r\n", start);
		int skip = 4;
		if (head < 0) {
			head = body.indexOf("\n\n", start);
			skip = 2;
		}
		if (head < 0)
			return body;
		int end = body.indexOf(boundary, head);
		return body.substring(head + skip, end < 0 ? body.length() : end);
	}
}
