package ZenleDor;

/**
 * Reads a whole response into a String.
 */
public class ResponseReader {
	/** Sends the invoker's request and returns the body of the response. */
	public String readAll(SoapInvoker invoker) {
		invoker.send();
		return StringUtils.valueOrDefault(invoker.getResponseText(), "");
	}
}
