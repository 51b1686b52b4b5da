package ZenleDor;

import java.util.Hashtable;

/** The JSON response reader under the name MarketoSendData uses. */
public class JsonParser extends JsonResponseReader {
	public JsonParser(AdoRequest context) {
		super(context);
	}

	public void setPath(Hashtable<String, String> paths, String repeatPath, boolean replace) { configure(paths, repeatPath, replace); }
}
