package ZenleDor;

/**
 * Returns a whole response body as one row, in the column named by responseElement.
 */
public class StreamResponseHandler extends ResponseHandler {
	public static String responseElement = "ResponseData";
	private final StringBuilder body = new StringBuilder();

	public StreamResponseHandler(AdoRequest context) {
		super(context);
	}

	@Override
	public void write(char[] data, int start, int length) {
		body.append(data, start, length);
	}

	@Override
	public void finish() {
		context.setField(responseElement, body.toString());
		context.flush();
	}
}
