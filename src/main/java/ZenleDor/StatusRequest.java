/*
 * Sends one configured REST request and turns the JSON response into records. When a ResponseJSON
 * setting is given, it parses that text and sends no request at all. init reads the settings,
 * builds the path-to-column maps and the URL and body, then calls fetchResults, which sets up a
 * JsonResponseReader with this object as listener and posts or sends the request. receive records
 * a failed record in lastError; a good record gets attribute name-value pairs appended and is
 * flushed. After the exchange, handleError gets any caught exception, and for activities the
 * paging token goes to the page provider.
 */
package ZenleDor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class StatusRequest extends MarketoRestClient implements OperationInterface, ResponseListener {

    // Variables for handling multiple attributes per person
    protected int attributesNameIndex = -1;
    /**
     * Looked up on the first successful record and reused for later ones; -1 means not looked up
     * yet.
     */
    protected int attributesValueIndex = -1;

    protected Hashtable<String, String> resultNames;
    private String entity = "";
    private String repeatElement = "";
    private String subRepeatElement = "";
    /**
     * Full JSON path to output column name; relative paths are stored under repeatElement.
     */
    private Hashtable responsePaths = new Hashtable();
    private Hashtable delimitedResponsePaths = new Hashtable();
    /**
     * Key is subRepeatElement, a slash and the lower-cased column name; value is the name as
     * configured.
     */
    private Hashtable aggColumns = new Hashtable();
    private PageProvider pageProvider;
    private StringBuilder requestBody = new StringBuilder();
    private boolean parseResponse;
    private String responseJson;
    private String filePath;
    private boolean base64Encoded;
    // a bulk call that asks for POST is sent as a POST, without the _method=GET override
    private boolean post;

    /**
     * Taken from the first successful record's ResponseContext; init later copies matching
     * lower-case entries under the configured output names.
     */
    private HashMap fieldMap = null;

    @Override
    public String getToken() {
	return getAccessToken();
    }

    @Override
    public void init(AdoRequest request) throws MarketoException {
	settings = request;
	// Only the exact value BASE64 turns on encoding of failure and warning file text.
	base64Encoded = StringUtils.safeEquals(settings.getSetting("Encoding"), "BASE64");
	filePath = settings.getSetting("FilePath");
	{
	    textDecoder = new TextDecoder("UTF8", this); // default textdecoder
	}
	{
	    pageProvider = (PageProvider) settings.getObject("pageprovider");
	}
	// metadata needed to make an HTTP connection
	metadata = new RequestMetadata(request.getInputs(),
		ConnectionUtil.getConnectionSettings(request));
	entity = StringUtils.valueOrDefault(request.getSetting("Entity"), "");
	parseResponse = StringUtils.toBoolean(request.getSetting("ParseResponse"), true);
	boolean useBulk = StringUtils.toBoolean(request.getSetting("UseBulk"), false);
	String httpMethod = StringUtils.valueOrDefault(request.getSetting("httpMethod"),
		"POST");
	// post needs UseBulk and an explicit httpMethod of POST; the POST default above only picks
	// between form body and query string further down.
	post = useBulk && "POST".equals(request.getSetting("httpMethod"));
	responseJson = StringUtils.valueOrDefault(request.getSetting("ResponseJSON"),
		"");
	repeatElement = StringUtils.valueOrDefault(request.getSetting("RepeatElement"),
		"/json/result/");
	// Ensures a trailing slash so relative paths can be appended, e.g. /json/result becomes
	// /json/result/.
	if (!repeatElement.endsWith("/")) {
	    repeatElement += "/";
	}
	subRepeatElement = StringUtils.valueOrDefault(request.getSetting("SubRepeatElement"),
		"");
	// Only a relative value without a trailing slash is prefixed. For example, "items" becomes
	// "/json/result/items", while "items/" and "/json/result/items" are kept exactly as given.
	if (subRepeatElement.length() > 0 && !subRepeatElement.endsWith("/") && subRepeatElement.indexOf('/') != 0) {
	    subRepeatElement = repeatElement + subRepeatElement;
	}
	// build the map of JSONResponsePaths and their target column names
	int paths = request.getCount("JSONResponsePath");
	int names = request.getCount("JSONResponseAttrName");
	// Paths and names pair up by index, so the counts must match before any are read.
	if (paths != names) {
	    throw new MarketoException(
		    "MarketoOpsReceiveData",
		    "You must specify an JSONResponsePath for each JSONResponseAttrName, and vice versa.");
	}
	for (int i = 0; i < paths; i++) {
	    // A path not starting with a slash is relative to repeatElement: with the default, id
	    // becomes /json/result/id.
	    if (request.getIndexedSetting("JSONResponsePath", i).indexOf('/') != 0) {
		responsePaths.put(repeatElement
			+ request.getIndexedSetting("JSONResponsePath", i),
			request.getIndexedSetting("JSONResponseAttrName", i));
	    } else {
		responsePaths.put(request.getIndexedSetting("JSONResponsePath", i),
			request.getIndexedSetting("JSONResponseAttrName", i));
	    }
	}
	// build the map for delimited response elements: path -> attribute name
	delimitedResponsePaths = new Hashtable();
	paths = request.getCount("JSONDelimitedResponsePath");
	names = request.getCount("JSONDelimitedResponseAttrName");
	if (paths != names) {
	    throw new MarketoException(
		    "MarketoOpsReceiveData",
		    "You must specify an JSONDelimitedResponsePath for each JSONDelimitedResponseAttrName, and vice versa.");
	}
	for (int i = 0; i < paths; i++) {
	    if (request.getIndexedSetting("JSONDelimitedResponsePath", i).indexOf('/') != 0) {
		delimitedResponsePaths.put(repeatElement
			+ request.getIndexedSetting("JSONDelimitedResponsePath", i),
			request.getIndexedSetting("JSONDelimitedResponseAttrName", i));
	    } else {
		delimitedResponsePaths.put(
			request.getIndexedSetting("JSONDelimitedResponsePath", i),
			request.getIndexedSetting("JSONDelimitedResponseAttrName", i));
	    }
	}
	// build the map of colNames and their target column names
	paths = request.getCount("colAttributeName");
	names = request.getCount("colName");
	if (paths != names) {
	    throw new MarketoException(
		    "MarketoOpsReceiveData",
		    "You must specify a colName for each colAttributeName, and vice versa.");
	}
	resultNames = buildColumnMap(request);
	// build the map of aggregateColNames
	paths = request.getCount("aggColName");
	for (int i = 0; i < paths; i++) {
	    // Example: SubRepeatElement items, which becomes /json/result/items, with aggColName Total
	    // gives the key /json/result/items/total.
	    aggColumns.put(subRepeatElement + "/"
		    + request.getIndexedSetting("aggColName", i).toLowerCase(),
		    request.getIndexedSetting("aggColName", i));
	}
	// Added after the configured paths, so they overwrite any configured entry with the same path.
	responsePaths.put("/json/success", "RequestSuccess");
	responsePaths.put("/json/nextPageToken", "NextPageToken");
	responsePaths.put("/json/moreResult", "MoreResults");
	responsePaths.put("/json/errors/code", "ErrorCode");
	responsePaths.put("/json/errors/message", "ErrorMessage");
	responsePaths.put("/json/result/reasons/code", "ReasonCode");
	responsePaths.put("/json/result/reasons/message", "ReasonMessage");
	if (StringUtils.isNullOrEmpty(responseJson)) {
	    paths = request.getCount("QueryParamName");
	    names = request.getCount("QueryParamValue");
	    if (paths != names) {
		throw new MarketoException(
			"MarketoOpsReceiveData",
			"You must specify a QueryParamName for each QueryParamValue, and vice versa.");
	    }
	    StringBuilder apiURL = new StringBuilder();
	    apiURL.append(StringUtils.valueOrDefault(request.getSetting("RESTEndpoint"), ""));
	    // The endpoint must end in rest or rest/, so the last rest must start 4 or 5 characters
	    // from the end; e.g. a 30-character endpoint ending in rest/ has it at index 25, which is
	    // length minus 5.
	    int rest = apiURL.lastIndexOf("rest");
	    if (!(rest == apiURL.length() - 4 || rest == apiURL.length() - 5)) {
		throw new MarketoException(
			"MarketoOpsReceiveData",
			"Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
	    }
	    if (useBulk) {
		// For bulk, rest and anything after it become bulk; the slash dropped here is added back
		// below.
		String baseURL = apiURL.substring(0, rest);
		apiURL.setLength(0);
		apiURL.append(baseURL).append("bulk");
	    }
	    String parent = StringUtils.valueOrDefault(request.getSetting("ParentObject"), "");
	    String newResource = StringUtils.valueOrDefault(request.getSetting("Resource"), "");
	    // Ensures one slash before the optional ParentObject and v1/. A leading slash on Resource
	    // is dropped, so parent asset and resource /folders give .../asset/v1/folders.
	    if (apiURL.lastIndexOf("/") != apiURL.length() - 1) {
		apiURL.append("/");
	    }
	    if (parent.length() > 0) {
		apiURL.append(parent).append("/");
	    }
	    apiURL.append("v1/");
	    if (newResource.indexOf('/') == 0) {
		apiURL.append(newResource.substring(1));
	    } else {
		apiURL.append(newResource);
	    }
	    int paramCount;
	    String contentType = "application/x-www-form-urlencoded";
	    paramCount = request.getCount("QueryParamName");
	    requestBody = new StringBuilder();
	    requestBody.append(buildJsonRequestBody());
	    // A non-empty JSON body wins over query parameters, which are then ignored; _method=GET is
	    // appended to the URL unless post is set.
	    if (requestBody.length() > 0) {
		// JSON request body
		contentType = "application/json";
		apiURL.append(post ? "" : "?_method=GET");
	    } else if (paramCount > 0) {
		// With POST, the default, parameters form a body that starts with _method=GET&; otherwise
		// they go into the URL query string. Example: names a, b with values 1, 2 give the body
		// _method=GET&a=1&b=2.
		boolean useQueryString = !httpMethod.equals("POST");
		ArrayList<QueryParam> requestData = null;
		if (useQueryString) {
		    requestData = new ArrayList();
		} else {
		    requestBody.append("_method=GET&");
		}
		for (int i = 0; i < paramCount; i++) {
		    String param = request.getIndexedSetting("QueryParamName", i);
		    String value = request.getIndexedSetting("QueryParamValue", i);
		    // For the asset parent, a nextPageToken parameter, in any letter case, is sent as
		    // offset.
		    if (parent.equalsIgnoreCase("asset")
			    && param.toLowerCase().equals("nextpagetoken")) {
			param = "offset";
		    }
		    if (useQueryString) {
			requestData.add(new QueryParam(param, value));
		    } else {
			if (i > 0) {
			    requestBody.append("&");
			}
			requestBody.append(param).append("=").append(value);
		    }
		}
		if (useQueryString) {
		    apiURL.append(ConnectionUtil.buildQueryString(requestData, false));
		}
	    }
	    try {
		metadata.setKeepAlive(true);
		metadata.setUrl(apiURL.toString());
		metadata.setCharset("UTF-8");
		metadata.setContentType(contentType);
		// The bearer token comes from the token setting, not from getAccessToken.
		metadata.addHeader("Authorization",
			"Bearer " + request.getSetting("token"));
		boolean addStream = StringUtils.toBoolean(settings.getSetting(
			"AddStreamtoSettings"), false);
		if (addStream) {
		    // When AddStreamtoSettings is true, the object stored under stream:FileStream becomes
		    // the metadata's output stream.
		    metadata.setOutputStream((OutputStream) settings.getObject(
			    "stream:FileStream"));
		}
		{
		    // fetchResults replaces this connection; the finally block closes whichever one the
		    // field holds by then.
		    connection = new SoapInvoker(metadata);
		}
		attempts = 0;
		responseJson = fetchResults(request, requestBody, parseResponse);
		// Without parsing, the raw response text becomes a single record in the responsedata
		// column, with the response context in raw mode.
		if (!parseResponse) {
		    {
			request.getResponseContext().setRawMode(true);
			request.setValue("responsedata", responseJson);
			request.flushRecord();
		    }
		}
	    } finally {
		// do this in a "finally" block to force the connection closed
		// in case an exception occurs
		{
		    connection.close();
		}
	    }
	} else {
	    {
		// send the responseJson through the jsonReader
		jsonReader = new JsonResponseReader(settings);
		// The given text is parsed against responsePaths under repeatElement, without the extra
		// reader settings that fetchResults applies.
		jsonReader.setListener(this);
		jsonReader.parse(responseJson, responsePaths, repeatElement,
			true);
	    }
	}
	// fieldMap stays null unless a successful record reached receive.
	if (fieldMap != null && resultNames != null) {
	    Enumeration<String> keys = resultNames.keys();
	    while (keys.hasMoreElements()) {
		String name = keys.nextElement();
		if (fieldMap.containsKey(name.toLowerCase())) {
		    fieldMap.put(resultNames.get(name), fieldMap.get(name.toLowerCase()));
		}
	    }
	}
    }

    /**
     * Builds the JSON request body from the JSONRequestPath and
     * JSONRequestValue pairs.
     */
    private String buildJsonRequestBody() throws MarketoException {
	int paths = settings.getCount("JSONRequestPath");
	int values = settings.getCount("JSONRequestValue");
	if (paths != values) {
	    throw new MarketoException(
		    "MarketoOpsReceiveData",
		    "You must specify an JSONRequestPath for each JSONRequestValue, and vice versa.");
	}
	JsonBuilder builder = new JsonBuilder();
	for (int i = 0; i < paths; i++) {
	    String value = StringUtils.valueOrDefault(settings.getIndexedSetting("JSONRequestValue", i), "");
	    // values starting with '[' are added as arrays
	    boolean isArray = !value.isEmpty() && value.charAt(0) == '[';
	    // Example: [1,2] goes in as an array, while 5 or an empty value goes in as a plain value.
	    builder.add(StringUtils.valueOrDefault(settings.getIndexedSetting("JSONRequestPath", i), ""), value,
		    isArray
		    ? JsonValueType.ARRAY : JsonValueType.VALUE);
	}
	return builder.toString();
    }

    /**
     * Fetches data from the HTTP endpoint.
     */
    protected String fetchResults(AdoRequest request,
	    StringBuilder requestBody, boolean parseResponse)
	    throws MarketoException {
	// Exceptions are held and passed to handleError after the try, so paging and file handling run
	// only when handleError returns normally.
	MarketoException caught = null;
	lastError = null;
	String response = "";
	try {
	    {
		jsonReader = new JsonResponseReader(settings);
	    }
	    {
		// Names are lower-cased, to match the lower-case keys looked up in receive and in the
		// paging check below.
		jsonReader.setLowerCaseNames(true);
		jsonReader.setListener(this);
		jsonReader.setProcessDelimited(false); // do NOT process delimited elements
		jsonReader.setValueMode(JsonResponseReader.CORE_VALUE); // CoreValue only
		jsonReader.setSubRepeatElement(subRepeatElement);
		jsonReader.setDelimitedPaths(delimitedResponsePaths);
		jsonReader.setTrimValues(false);
		jsonReader.setAggregateColumns(aggColumns);
		jsonReader.setAggregateValues(true);
	    }
	    if (parseResponse) {
		{
		    // Response and error paths are set only when parsing. The two paging paths are added
		    // only when FetchValueOutsideRepeatElement is true.
		    ArrayList<String> errorPaths = new ArrayList<>();
		    errorPaths.add(repeatElement);
		    errorPaths.add("/json/errors");
		    if (StringUtils.toBoolean(request.getSetting(
			    "FetchValueOutsideRepeatElement"), false)) {
			errorPaths.add("json/moreResult");
			errorPaths.add("json/nextPageToken");
		    }
		    jsonReader.setResponsePaths(
			    responsePaths, errorPaths, true);
		}
	    }
	    // A request with a body, or a bulk POST, is posted. Otherwise it is sent as configured,
	    // with SaveDataFile passed to the metadata.
	    if (requestBody.length() > 0 || post) {
		{
		    connection = new SoapInvoker(metadata);
		}
		{
		    connection.setRequestBody(requestBody.toString());
		}
		if (parseResponse) {
		    {
			connection.setListener(this); // parse the stream
		    }
		}
		{
		    connection.post();
		}
		{
		    response = responseBuffer.getText();
		}
	    } else {
		// SaveDataFile is used only on this non-posting path.
		metadata.setSaveFile(StringUtils.valueOrDefault(request.getSetting("SaveDataFile"), ""));
		{
		    connection = new SoapInvoker(metadata);
		}
		if (parseResponse) {
		    {
			connection.setListener(this); // parse the stream
		    }
		    {
			connection.send();
		    }
		    {
			response = responseBuffer.getText();
		    }
		} else {
		    {
			// Without parsing, the whole response is read straight from the connection.
			response = new ResponseReader().readAll(
				connection);
		    }
		}
	    }
	} catch (MarketoException mkto) {
	    caught = mkto;
	}
	handleError(request, caught);
	// when more activity results are available, pass the next page token on
	if (entity.equalsIgnoreCase("activities") && (jsonReader.getErrorCount() == 0)
		&& jsonReader.getOutsideValues().containsKey("moreresults")
		&& StringUtils.toBoolean(jsonReader.getOutsideValues().get(
				    "moreresults").get(0), false)) {
	    pageProvider.setPageToken("|" + jsonReader.getOutsideValues().get(
				    "nextpagetoken").get(0));
	    settings.setValue("Token", jsonReader.getOutsideValues().get(
					    "nextpagetoken").get(0));
	}

	if (StringUtils.safeEquals(request.getSetting("Action"),
		"GetFailuresFile")
		|| StringUtils.safeEquals(request.getSetting(
			"Action"), "GetWarningsFile")) {
	    // For the two file actions, with no FilePath the text is returned as is or base64-encoded.
	    // With a FilePath, disk activity is recorded and the metadata saves to that file, and the
	    // text is still returned.
	    if (StringUtils.isNullOrEmpty(filePath)) {
		response = this.base64Encoded ? StringUtils.base64Encode(response) : response;
	    } else {
		ConnectionContext connectionContext = (ConnectionContext) request.getObject("connection");
		connectionContext.markActivity("diskio", request.getSetting(
			"OperationName"));
		metadata.saveToFile(filePath);
	    }
	}
	return response;
    }

    @Override
    public void receive(AdoRequest request)
	    throws MarketoException {
	// While the error flag is set, only the response context is kept in errorResponse and nothing
	// is flushed.
	if (hasError) {
	    {
		errorResponse = request.getResponseContext();
	    }
	} else {
	    ResponseContext rc = request.getResponseContext();
	    if (fieldMap == null) {
		fieldMap = rc.getFieldMap();
	    }
	    // A missing or false requestsuccess fails the record without flushing it; an empty error
	    // code becomes 99999 with a generic message.
	    if (!StringUtils.toBoolean(rc.getValue("requestsuccess"),
		    false)) {
		errorCode = StringUtils.valueOrDefault(rc.getValue("errorcode"), "");
		String errorMessage = rc.getValue("errormessage");
		if (StringUtils.isNullOrEmpty(errorCode)) {
		    errorCode = "99999";
		    errorMessage = "Unknown error, invalid response data likely.";
		}
		lastError = new MarketoException(
			"MarketoOpsReceiveData",
			"Marketo Request Failed - " + errorCode + ": "
			+ errorMessage);
	    } else if (entity.equalsIgnoreCase("customobjects") && !StringUtils.isNullOrEmpty(rc.getIndexedValue("reasoncode", 0))) {
		errorCode = StringUtils.valueOrDefault(rc.getIndexedValue("reasoncode", 0), "");
		lastError = new MarketoException(
			"MarketoOpsReceiveData",
			"Marketo Request Failed - " + rc.getIndexedValue("reasoncode", 0)
			+ ": " + rc.getIndexedValue("reasonmessage", 0));
	    } // need to process the contents of the ResponseContext here to handle multiple attributes per person
	    else {
		// look for name-value pairs in each instance and just add them at the end
		if (attributesNameIndex < 0) {
		    attributesNameIndex = rc.getColumnIndex("attributes_name");
		}
		if (attributesValueIndex < 0) {
		    attributesValueIndex = rc.getColumnIndex("attributes_value");
		}
		// Example: attributes_name values a, b with attributes_value values 1, 2 add the pairs a=1
		// and b=2 before the record is flushed.
		for (int i = 0; i < rc.getValueCount(attributesNameIndex); i++) {
		    rc.addValue(rc.getColumnValue(
			    attributesNameIndex, i), rc.getColumnValue(attributesValueIndex, i));
		}
		request.flushRecord();
	    }
	}
    }

    @Override
    public void onBatch(ArrayList<ResponseContext> records) {
    }

    public String getAccessToken() throws MarketoException {
	// getToken returns this same value.
	return this.settings.getResponseContext().getValue("Token");
    }

}
