package ZenleDor;

/**
 * Takes the text of a response body as it arrives (see HttpOperation).
 */
public abstract class ResponseHandler {
	protected final AdoRequest context;

	protected ResponseHandler(AdoRequest context) {
		this.context = context;
	}

	/** The next length characters of the body, from data[start]. */
	public abstract void write(char[] data, int start, int length) throws Exception;

	/** The body is complete. */
	public abstract void finish();
}
