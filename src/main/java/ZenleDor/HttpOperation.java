package ZenleDor;

/**
 * One HTTP exchange whose response body goes, as decoded text, to a ResponseHandler while it
 * arrives. run makes it: initialize (the request: URL from the "URL" parameter, the body),
 * prepareRequest (headers), createResponseHandler, the exchange, and cleanup at the end. A failed
 * exchange, or a JSON error report (Marketo answers most errors with HTTP 200), goes to
 * handleError.
 */
public abstract class HttpOperation implements ConnectionListener, StreamListener {
	protected RequestContext context;
	protected HttpPostRequest request;
	protected HttpResponse response;
	/** The raw body of the response, for reading an error report. */
	protected ResponseBuffer responseData;
	/** A failure seen where it cannot be thrown (cleanup). */
	protected Exception lastError;
	private ResponseHandler handler;
	private TextDecoder decoder;
	private SoapInvoker invoker;
	private String body;

	/** Makes the exchange: a POST of content, or a GET when content is null. */
	public void run(String content) {
		try {
			initialize(content);
			prepareRequest();
			handler = createResponseHandler();
			invoker = new SoapInvoker(request);
			invoker.setListener(this);
			invoker.setRequestBody(body);
			try {
				invoker.send();
			} catch (MarketoException e) {
				handleError(e);
			}
			if (StringUtils.contains(response.getContentType(), "application/json", true)) {
				ErrorResponseParser report = new ErrorResponseParser(response.getContentType(), request);
				report.setLenient(true);
				report.parse(responseData.getContent());
				if (!StringUtils.isEmpty(report.getErrorCode()))
					handleError(new MarketoException(report.getErrorCode(), report.getErrorMessage()));
			}
			handler.finish();
		} finally {
			cleanup();
		}
	}

	/** Describes the request: its URL (the "URL" parameter) and the body to send (null: none). */
	public void initialize(String content) throws MarketoException {
		request = new HttpPostRequest(context.getInputs(), context.getConnectionContext());
		request.setUrl(context.getParam("URL"));
		response = new HttpResponse();
		responseData = new ResponseBuffer();
		decoder = new TextDecoder("UTF-8", this);
		body = content;
	}

	/** Sets the headers: the access token. */
	public void prepareRequest() throws MarketoException {
		if (!StringUtils.isEmpty(context.getParam("token")))
			request.setHeader("Authorization", "Bearer " + context.getParam("token"));
	}

	/** An upload's answer is read as an upload result, any other body as a stream. */
	public ResponseHandler createResponseHandler() throws MarketoException {
		if (StringUtils.toBoolean(context.getParam("IsUploadFileOp"), false))
			return new UploadResponseHandler(context);
		return new StreamResponseHandler(context);
	}

	/** A dropped or timed-out connection is worth retrying; any other failure is reported as it is. */
	public void handleError(Exception ex) throws MarketoException {
		MarketoException error = ex instanceof MarketoException ? (MarketoException) ex : new MarketoException("500", StringUtils.describe(ex), ex);
		ErrorChecker.check(error, "", StringUtils.toInt(error.getCode(), 0), responseData.getContent(), true, request.getErrorMarkers());
		throw error;
	}

	/** Releases the connection. */
	public void cleanup() {
		if (invoker != null)
			invoker.close();
	}

	/** Hands the text of the body from start to end to the response handler. */
	public void writeContent(char[] data, int start, int end) throws Exception {
		handler.write(data, start, end - start);
	}

	@Override
	public void onChars(char[] chars, int offset, int length) throws Exception {
		writeContent(chars, offset, offset + length);
	}

	@Override
	public void onHeaderReceived(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void onBinaryData(int type, long timestamp, int lastChunk, byte[] chunk) {
		if (type != 1)
			return;
		responseData.append(chunk);
		decoder.decode(chunk, 0, chunk.length);
	}

	@Override
	public void onComplete(int flags) {
		if (flags == 1)
			decoder.flush();
	}
}
