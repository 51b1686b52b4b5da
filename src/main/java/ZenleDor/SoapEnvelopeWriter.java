package ZenleDor;

/**
 * Gives the text of a failed SOAP call's response (the Fault envelope) for the fault reader.
 */
public class SoapEnvelopeWriter {
	/** The body of the invoker's last response, or null when no response came. */
	public String write(SoapInvoker invoker) {
		return invoker == null ? null : invoker.getResponseText();
	}
}
