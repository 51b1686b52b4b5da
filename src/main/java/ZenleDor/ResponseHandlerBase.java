/*
 * Puts SOAP event names onto BaseResponseHandler: each public event method only forwards to one
 * abstract method, which a subclass must supply. initialize also exposes the request's properties
 * as params.
 */
package ZenleDor;

import java.util.ArrayList;

/**
 * BaseResponseHandler under the names of a SOAP response's events.
 */
public abstract class ResponseHandlerBase extends BaseResponseHandler {
	/**
	 * This is a reference to the same list as extraColumns, not a copy, taken when the field
	 * initializers run after the super constructor.
	 */
	protected final ArrayList<String> baseColumns = extraColumns;
	protected RequestParams params;

	@Override
	public void initialize(AdoRequest request) {
		super.initialize(request);
		// This runs after super.initialize, so params holds properties as they stand once that
		// call returns. Before initialize runs, params is null.
		params = properties;
	}

	public abstract void startHandling(AdoRequest request);

	public abstract void addText(String text);

	public abstract void handleValue(Object value);

	public abstract void finishHandling();

	public abstract void addCharacters(char[] ch, int start, int length) throws Exception;

	public abstract void closeBuilder();

	public void start(AdoRequest request) { startHandling(request); }
	public void handleText(String text) { addText(text); }
	public void handleData(Object data) { handleValue(data); }
	public void finish() { finishHandling(); }
	public void characters(char[] ch, int start, int length) throws Exception { addCharacters(ch, start, length); }
	public void close() { closeBuilder(); }
}
