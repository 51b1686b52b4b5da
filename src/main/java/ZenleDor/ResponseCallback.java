package ZenleDor;

/**
 * Takes the response an extractor got for its page.
 */
public interface ResponseCallback {
	void onResponse(ResponseSource source, ResponseData data) throws MarketoException;
}
