package ZenleDor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Looks up one element of an XML text by its path of element names, such as
 * "/Envelope/Body/successGetMObjects/result/returnCount"; where a name repeats, the first element
 * that has the whole path is taken. A text that is empty or not XML has no paths.
 */
public class XmlPathReader {
	private boolean ignoreNamespaces;
	private Element root;
	private Element selected;

	/** true: elements are named without their namespace prefix. */
	public void setOption(boolean ignoreNamespaces) {
		this.ignoreNamespaces = ignoreNamespaces;
	}

	public void setInput(String xml) {
		root = null;
		selected = null;
		String s = xml == null ? "" : xml.replace("\uFEFF", "").trim();
		if (s.isEmpty())
			return;
		try {
			root = XmlResponseParser.read(s, false);
		} catch (Exception e) {
			root = null;
		}
	}

	public boolean hasPath(String path) {
		return find(path) != null;
	}

	public void selectPath(String path) {
		selected = find(path);
		if (selected == null)
			throw new MarketoException("XmlPathReader", "The path " + path + " is not in the document.");
	}

	/** The text of the selected element, or null when none is selected. */
	public String getValue() {
		return selected == null ? null : selected.getTextContent();
	}

	private Element find(String path) {
		if (root == null || path == null)
			return null;
		String[] names = path.replaceFirst("^/+", "").split("/");
		return find(root, names, 0);
	}

	private Element find(Element e, String[] names, int i) {
		if (!name(e).equals(names[i]))
			return null;
		if (i == names.length - 1)
			return e;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) {
				Element found = find((Element) c, names, i + 1);
				if (found != null)
					return found;
			}
		return null;
	}

	private String name(Node n) {
		return ignoreNamespaces && n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}
}
