package ZenleDor;

/**
 * Returns the answer to a file upload as one row (see StreamResponseHandler), with the settings
 * it was read with.
 */
public class UploadResponseHandler extends StreamResponseHandler {
	/** How the answer is read. */
	public static class Settings {
		boolean rateLimitEnabled = true;
		ParserDialect dialect = ParserDialect.DEFAULT;

		/** Whether a rate-limit answer may be waited out and the upload sent again. */
		public void setRateLimitEnabled(boolean enabled) {
			rateLimitEnabled = enabled;
		}

		public void setDialect(ParserDialect dialect) {
			this.dialect = dialect;
		}
	}

	public final Settings settings = new Settings();

	public UploadResponseHandler(AdoRequest context) {
		super(context);
	}
}
