/*
 * HTTP operation for file requests that picks how the response body is consumed: an upload
 * handler, a CSV record handler shared across the calls of one bulk download, a file writer, or a
 * raw stream. prepareRequest adds optional Range and content-type headers from request parameters.
 * handleError turns service error codes found in the body into authentication, rate-limit or
 * generic errors, and writeContent drops bodies whose content type is JSON. cleanup removes the
 * shared CSV handler and runs the base cleanup only for a download that is not bulk, or on its
 * last call.
 */
package ZenleDor;

public class RestFileOperation extends HttpOperation {
	
	private AttributeMetadata config;
	private ConnectionSession session;
	/**
	 * Response content type, read on the first writeContent call and reused for the rest of the
	 * body.
	 */
	private String ct;
	
	public RestFileOperation(RequestContext context, AttributeMetadata config) throws MarketoException {
		this.context = context;
		this.config = config;
	}
	
	/**
	 * This constructor leaves config null, and that null is what reaches CsvRecordParser if a CSV
	 * handler is built later.
	 */
	public RestFileOperation(RequestContext context) {
		this.context = context;
	}

	@Override
	public void initialize(String content) throws MarketoException {
		super.initialize(content);
		// Connection error markers from the REST client are set on the request once the base
		// initialization has run.
		request.setErrorMarkers(MarketoRestClient.CONNECTION_ERROR_MARKERS);
	}
	
	@Override
	public ResponseHandler createResponseHandler() throws MarketoException {
		// ParseResponse false returns the file as a stream, otherwise the response is parsed as CSV
		boolean parseResponse = StringUtils.toBoolean(context.getParam("ParseResponse"), true);
		String file = context.getParam("File");
		
		boolean isUploadFile = StringUtils.toBoolean(context.getParam("IsUploadFileOp"), false);
		// The session is kept in a field so cleanup can remove the shared CSV handler from it.
		session = ConnectionUtil.getSession(context);
		
		// Uploads disable rate limiting and use the default dialect
		if (isUploadFile) { 
			// The base handler is cast to UploadResponseHandler, so for uploads the base class
			// must return that type or the cast throws.
			UploadResponseHandler result = (UploadResponseHandler) super.createResponseHandler();
			result.settings.setRateLimitEnabled(false);
			result.settings.setDialect(ParserDialect.DEFAULT);
			return result;
		} else if (parseResponse) {
			// The CSV handler is stored on the session under "CSVParserDialect" and reused until
			// cleanup ends the download, so the calls of one bulk download share it.
			if (ConnectionUtil.getAttribute(session, "CSVParserDialect") != null){
				return (CsvResponseHandler) ConnectionUtil.getAttribute(session, "CSVParserDialect");
			}
			CsvRecordParser parser = new CsvRecordParser(context, config);
			CsvResponseHandler handler = new CsvResponseHandler(context, parser);
			ConnectionUtil.setAttribute(session, "CSVParserDialect", handler);
			return handler;
		} else if (!StringUtils.isNullOrEmpty(file)) {
			return new FileResponseHandler(context, file);
		} else {
			// responseElement is a static field, so this setting applies to every
			// StreamResponseHandler, not only the one returned here.
			StreamResponseHandler.responseElement = "ResponseData";
			return new StreamResponseHandler(context);
		}
	}

	@Override
	public void prepareRequest() throws MarketoException {
		super.prepareRequest();

		// The range parameter is forwarded verbatim as the Range header, for example
		// "bytes=0-1023", and only when it is non-empty.
		if (!StringUtils.isNullOrEmpty(context.getParam("range"))) {
			request.setHeader("Range", context.getParam("range"));
		}
		
		// A given content type also widens Accept to any media type.
		if (!StringUtils.isNullOrEmpty(context.getParam("contenttype"))) {
			request.setContentType(context.getParam("contenttype"));
			request.setAccept("*/*");
		}
	}

	@Override
	public void cleanup() {
		try {
			// For bulk downloads only clean up after the last call
			if (!StringUtils.toBoolean(context.getParam("isBulkDownload"), false) || StringUtils.toBoolean(context.getParam("isLastCall"), false)) {
				// session is assigned only in createResponseHandler, so it can still be null here.
				if (session != null)
					session.attributes.remove("CSVParserDialect");
				super.cleanup();
			}
		} catch (Exception e) {
			// Failures are stored in lastError instead of being thrown, so cleanup does not
			// propagate exceptions.
			lastError = e;
		}
	}

	@Override
	@SuppressWarnings("static-access")
	public void handleError(Exception ex) throws MarketoException {
		// The buffered response body is parsed leniently with the response content type to pull
		// out the service error code and message.
		ErrorResponseParser report = new ErrorResponseParser(response.getContentType(), request);
		report.setLenient(true);
		report.parse(this.responseData.getContent());

		// When a test file parameter is present, the response buffer is reset after parsing.
		if (!StringUtils.isNullOrEmpty(context.getParam("__httptestfile")))
			this.responseData.reset();

		if (!StringUtils.isNullOrEmpty(report.getErrorCode())) {
			String errorMsg = report.getErrorMessage();
			// 601 and 602 are reported as an invalid or expired access token
			if (StringUtils.equalsIgnoreCase(report.getErrorCode(), "601") || StringUtils.equalsIgnoreCase(report.getErrorCode(), "602")) {
				throw new AuthenticationException("401", "Access token invalid or expired");
			} else if (StringUtils.equalsIgnoreCase(report.getErrorCode(), "606")) {
				// For example "Max rate limit '100' exceeded with in '20' secs" captures 20 in
				// group 1, giving a retry delay of 20000 ms.
				RegexPattern regex = new RegexPattern(".*Max rate limit '\\d+' exceeded with in '(\\d+)' secs.*"); 
				RegexMatch m = regex.matcher(errorMsg);
				if (m.find()) {
					// A 606 message that does not match the pattern falls through to the generic
					// 500 error below.
					RateLimitException rateLimit = new RateLimitException(errorMsg);
					rateLimit.setRetryAfter(Integer.parseInt(m.group(1)) * 1000);
					throw rateLimit;
				}
			}

			// All other response errors are reported as 500
			throw new MarketoException("500", errorMsg);
		} else {
			// Without an error code in the body, the base class handles the original exception.
			super.handleError(ex);
		}
	}
	
	@Override
	public void writeContent(char[] data, int start, int end) throws Exception {
		// A missing content type defaults to text/csv.
		if (StringUtils.isNullOrEmpty(ct))
			ct = StringUtils.ifEmpty(response.getContentType(), "text/csv");

		// The check is a substring test, so "application/json; charset=utf-8" is dropped as well.
		if (!ct.contains("application/json"))
			super.writeContent(data, start, end);
	}
}
