package ZenleDor;

/** The JSON response reader under the name StatusRequest uses. */
public class JsonPathReader extends JsonResponseReader {
	public JsonPathReader(AdoRequest context) {
		super(context);
	}
}
