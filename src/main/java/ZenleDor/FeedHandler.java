package ZenleDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Gathers one output row from a response's nodes: each node sets a column, text adds to the value
 * of the last node. flush emits the row and starts a new one.
 */
public class FeedHandler {
	protected final AdoRequest request;
	protected LinkedHashMap<String, String> row = new LinkedHashMap<>();
	private String last;
	protected ArrayList<String> columns;
	protected RequestParams properties;

	public FeedHandler(AdoRequest request) {
		this.request = request;
	}

	public void handleNode(FeedNode node) {
		row.put(node.name, node.value == null ? "" : node.value);
		last = node.name;
	}

	public void handleText(String text) {
		if (last != null)
			row.put(last, row.get(last) + text);
	}

	public void characters(char[] ch, int start, int length) {
		handleText(new String(ch, start, length));
	}

	public void setColumns(ArrayList<String> columns) {
		this.columns = columns;
	}

	public void setProperties(RequestParams properties) {
		this.properties = properties;
	}

	/** Emits the row as the output row of request. */
	public void flush(AdoRequest request) {
		for (String name : row.keySet())
			request.setField(name, row.get(name));
		request.flush();
		row = new LinkedHashMap<>();
		last = null;
	}

	/** Emits the row gathered since the last flush, if any. */
	public void close() {
		if (!row.isEmpty())
			flush(request);
	}
}
