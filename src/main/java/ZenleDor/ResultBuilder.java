/*
 * Adds only aliases that forward straight to FeedHandler's own methods. It keeps no state of its
 * own.
 */
package ZenleDor;

/**
 * FeedHandler under the names SoapResponseHandler calls.
 */
public class ResultBuilder extends FeedHandler {
	public ResultBuilder(AdoRequest request) {
		super(request);
	}

	public void appendText(String text) { handleText(text); }
	public void addField(ResultField field) { handleNode(field); }
	public void appendCharacters(char[] ch, int start, int length) { characters(ch, start, length); }
	public void setParams(RequestParams params) { setProperties(params); }
}
