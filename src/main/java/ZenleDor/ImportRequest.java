/*
 * Sends one request to a REST endpoint described by the request settings and turns the JSON reply
 * into either success or an exception. execute validates the settings and builds the URL from the
 * endpoint, an optional parent object and the resource. It then posts either a JSON or form body,
 * or in bulk mode a multipart upload of a file plus fields. This object is the listener for both
 * the reader and the connection, so the reply reaches handleResponse, which records a failure in
 * lastError or marks success; execute throws lastError afterwards.
 */
package ZenleDor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

public class ImportRequest extends MarketoRestClient implements OperationInterface, ResponseListener
{
    /**
     * Decides whether a reason code on an otherwise successful reply counts as a failure; it is
     * reread from ErrorOnReason on every execute and defaults to true.
     */
    private boolean failOnReason = true;
    
    @Override
    public String getOperationName() {
        return null;
    }
    
    @Override
    public void execute(final RequestContext settings) throws MarketoException {
        this.settings = settings;
        // Read first so that a file read later can be tagged with this operation's stage.
        final String stage = settings.getString("OperationName");
        this.textDecoder = new TextDecoder("UTF8", this);
        this.metadata = new HttpPostRequest(settings.getInputs(), ConnectionUtil.getConnectionSettings(settings));
        final String fileName = settings.getString("File");
        final InputStream stm = (InputStream)settings.getObject("stream:Content");
        final boolean useBulk = StringUtils.parseBoolean(settings.getString("UseBulk"), false);
        final boolean isBulkWithPostData = StringUtils.parseBoolean(settings.getString("IsBulkWithPostdata"), false);
        final String action = settings.getString("Operation");
        // Checked before any URL or connection is built, so a request without an action fails
        // immediately.
        if (StringUtils.isEmpty(action)) {
            throw new MarketoException("500", "Operation parameter is required to perform this operation.");
        }
        this.failOnReason = StringUtils.parseBoolean(settings.getString("ErrorOnReason"), true);
        // Maps paths in the JSON reply to the response names that handleResponse reads; top-level
        // errors and errors under result both land in ErrorCode and ErrorMessage.
        final Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("/json/success", "RequestSuccess");
        map.put("/json/errors/code", "ErrorCode");
        map.put("/json/errors/message", "ErrorMessage");
        map.put("/json/result/errors/code", "ErrorCode");
        map.put("/json/result/errors/message", "ErrorMessage");
        map.put("/json/result/reasons/code", "ReasonCode");
        map.put("/json/result/reasons/message", "ReasonMessage");
        this.jsonReader = new JsonReader(this.settings);
        // Vector item mode is on unless doNotUseVectorItem is explicitly false.
        if (StringUtils.parseBoolean(settings.getString("doNotUseVectorItem"), true)) {
            this.jsonReader.setVectorItemMode(true);
        }
        this.jsonReader.setListener(this);
        this.jsonReader.setStrict(false);
        this.jsonReader.setMode(JsonReader.DEFAULT_MODE);
        // Query parameters are paired by index, so the name and value lists must be the same
        // length.
        if (settings.count("QueryParamName") != settings.count("QueryParamValue")) {
            throw new MarketoException("MarketoOpsSendData", "You must specify a QueryParamName for each QueryParamValue, and vice versa.");
        }
        final StringBuilder b = new StringBuilder();
        b.append(StringUtils.getOrDefault(settings.getString("RESTEndpoint"), ""));
        // The endpoint must end in rest, optionally followed by one more character such as a
        // slash. For example, for a 30-character endpoint ending in rest/, lastIndexOf gives 25,
        // which is length minus 5, so it passes. Without rest, lastIndexOf gives -1 and the check
        // fails.
        int baseLen = b.lastIndexOf("rest");
        if (baseLen != b.length() - 4 && baseLen != b.length() - 5) {
            throw new MarketoException("MarketoOpsSendData", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
        }
        // Bulk mode replaces the trailing rest, and anything after it, with bulk; the separator
        // slash is added back below.
        if (useBulk) {
            final String bulkUrl = b.substring(0, baseLen);
            b.setLength(0);
            b.append(bulkUrl).append("bulk");
        }
        final String objectName = StringUtils.getOrDefault(settings.getString("parentobject"), "");
        final String resource = StringUtils.getOrDefault(settings.getString("Resource"), "");
        if (b.lastIndexOf("/") != b.length() - 1) {
            b.append("/");
        }
        if (objectName.length() > 0) {
            b.append(objectName).append("/");
        }
        // The resulting path is endpoint/[parentobject/]v1/resource. For example, an endpoint
        // ending in rest with no parent object and Resource /leads.json gives rest/v1/leads.json.
        // A leading slash on the resource (character 47) is dropped so the path does not get a
        // double slash.
        b.append("v1/");
        if (resource.indexOf(47) == 0) {
            b.append(resource.substring(1));
        }
        else {
            b.append(resource);
        }
        this.metadata.setHeader("Authorization", "Bearer " + settings.getString("token"));
        final HashMap<String, String> files = new HashMap<String, String>();
        final HashMap<String, String> fields = new HashMap<String, String>();
        // In bulk mode, a query parameter named file (in any case) names the upload part, and
        // every other pair becomes a multipart form field. A later duplicate name overwrites an
        // earlier one in these maps.
        if (useBulk) {
            for (int i = 0; i < settings.count("QueryParamName"); ++i) {
                if (settings.getStringAt("QueryParamName", i).toLowerCase().equals("file")) {
                    files.put("file", settings.getStringAt("QueryParamValue", i));
                }
                else {
                    fields.put(settings.getStringAt("QueryParamName", i), settings.getStringAt("QueryParamValue", i));
                }
            }
            if (isBulkWithPostData) {
                this.metadata.setContentType("application/json");
            }
        }
        else if (!objectName.equalsIgnoreCase("asset")) {
            b.append("?");
            if (StringUtils.equalsIgnoreCase(action, "insert") || StringUtils.equalsIgnoreCase(action, "update") || StringUtils.equalsIgnoreCase(action, "delete")) {
                // A DELETE against a resource that does not end in delete.json carries
                // _method=DELETE at the start of the query.
                if (action.equalsIgnoreCase("DELETE") && !resource.endsWith("delete.json")) {
                    b.append("_method=DELETE&");
                }
                for (int i = 0; i < settings.count("QueryParamName"); ++i) {
                    if (i > 0) {
                        b.append("&");
                    }
                    b.append(settings.getStringAt("QueryParamName", i)).append("=").append(settings.getStringAt("QueryParamValue", i));
                }
                this.metadata.setEncoding("UTF-8");
                this.metadata.setContentType("application/json");
            }
            else {
                throw new MarketoException("500", "Operation parameter accepts one of the following values: INSERT, UPDATE, DELETE");
            }
        }
        this.metadata.setUrl(b.toString());
        // The connection is created only after the URL is final; file parts and fields are added
        // to it before anything is posted.
        this.connection = new SoapInvoker(this.metadata);
        // files holds at most the single key file, so this loop runs at most once. If the File
        // setting is non-empty, the file is read from disk under the diskio stage and the part is
        // named after the file. Otherwise the Content stream is read and the part takes the query
        // parameter's value as its name. With neither, no part is added.
        for (final String field : files.keySet()) {
            if (!StringUtils.isEmpty(fileName)) {
                ((ConnectionContext) this.settings.getObject("connection")).setStage("diskio", stage);
                final File f = new File(fileName);
                final byte[] content = FileStore.readFile(this.settings, fileName, 2);
                this.connection.addFilePart(field, f.getName(), content);
            }
            else {
                if (stm == null) {
                    continue;
                }
                final byte[] content = StringUtils.readAllBytes(stm);
                this.connection.addFilePart(field, files.get(field).toString(), content);
            }
        }
        for (final String field : fields.keySet()) {
            this.connection.addField(field, fields.get(field).toString());
        }
        this.connection.setListener(this);
        // Activity resources also map the result's marketoGUID to ActivityId.
        if (resource.toLowerCase().contains("activities")) {
            map.put("/json/result/marketoGUID", "ActivityId");
        }
        final ArrayList<String> items = new ArrayList<String>();
        items.add("/json/result");
        items.add("/json/errors");
        this.jsonReader.parse(map, items, true);
        try {
            // A JSON or form body is posted unless bulk mode is on without IsBulkWithPostdata; in
            // that case the multipart file and fields are posted instead.
            if (!useBulk || isBulkWithPostData) {
                this.connection.postBody(this.buildJsonRequestBody());
                this.connection.flush();
            }
            else {
                this.connection.postBulk();
            }
        }
        catch (MarketoException e) {
            // On failure, any response body is reparsed only for its errors element. An empty body
            // rethrows with the transport message alone.
            final String body = this.responseBuffer.readText();
            if (StringUtils.isEmpty(body)) {
                throw new MarketoException("MarketoOpsSendData", e.getMessage());
            }
            // Must be set before process so that handleResponse stores the parsed reply in
            // errorResponse instead of judging it as a normal result.
            this.hasError = true;
            final JsonReader reader = new JsonReader(settings);
            reader.setListener(this);
            reader.parse(null, "/json/errors", true);
            reader.setRawResponse(body);
            reader.process();
            if (this.errorResponse == null) {
                throw new MarketoException("MarketoOpsSendData", e.getMessage() + ":" + StringUtils.cleanup(body));
            }
            // Uses the server's code and message when a message is present; otherwise it falls
            // back to the transport message plus the cleaned body.
            if (!StringUtils.isEmpty(this.errorResponse.getString("message"))) {
                throw new MarketoException("MarketoOpsSendData", this.errorResponse.getString("code") + ":" + this.errorResponse.getString("message"));
            }
            throw new MarketoException("MarketoOpsSendData", e.getMessage() + ":" + StringUtils.cleanup(body));
        }
        finally {
            this.connection.reset();
        }
        // On the normal path, failures found by handleResponse are only recorded in lastError, so
        // they are thrown here after handleError runs.
        this.handleError(settings, null);
        if (this.lastError != null) {
            throw this.lastError;
        }
    }
    
    /**
     * For the asset parent object, the body is the query pairs joined as name=value&name=value.
     * For anything else, it is a JSON document with one value per JSONRequestPath entry.
     */
    private String buildJsonRequestBody() throws MarketoException {
        if (StringUtils.getOrDefault(this.settings.getString("ParentObject"), "").toLowerCase().equals("asset")) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.settings.count("QueryParamName"); ++i) {
                if (i > 0) {
                    sb.append("&");
                }
                sb.append(this.settings.getStringAt("QueryParamName", i)).append("=").append(this.settings.getStringAt("QueryParamValue", i));
            }
            return sb.toString();
        }
        if (this.settings.count("JSONRequestPath") != this.settings.count("JSONRequestValue")) {
            throw new MarketoException("MarketoOpsSendData", "You must specify an JSONRequestPath for each JSONRequestValue, and vice versa.");
        }
        final JsonBuilder builder = new JsonBuilder();
        for (int i = 0; i < this.settings.count("JSONRequestPath"); ++i) {
            // A missing value becomes an empty string, and the literal ~~NULL~~ becomes a JSON
            // null rather than text; for example, path p with value ~~NULL~~ adds p as null.
            final String value = StringUtils.getOrDefault(this.settings.getStringAt("JSONRequestValue", i), "");
            final String content = value.equals("~~NULL~~") ? null : value;
            builder.add(StringUtils.getOrDefault(this.settings.getStringAt("JSONRequestPath", i), ""), content, (content == null) ? JsonValueType.NULL_VALUE : JsonValueType.STRING_VALUE);
        }
        return builder.toString();
    }
    
    @Override
    public void processRecords(final ArrayList<RequestParams> rows) {
    }
    
    @Override
    public void handleResponse(final RequestContext requestContext) throws MarketoException {
        // hasError is set only while execute reparses an error body; in that case the reply is
        // kept for execute to read.
        if (this.hasError) {
            this.errorResponse = requestContext.getResponse();
        }
        else {
            final ResponseContext result = requestContext.getResponse();
            // Decision order is as follows. If requestSuccess is false, the request fails with the
            // error code, or with 99999 and a generic message when there is none. If it succeeded
            // but has error entries, it fails and lists every code and message on CRLF-terminated
            // lines. Otherwise the first reason code causes a failure only when failOnReason is
            // set, and anything else marks success.
            final boolean success = StringUtils.parseBoolean(result.getString("requestsuccess"), false);
            if (!success) {
                this.errorCode = StringUtils.getOrDefault(result.getString("errorcode"), "");
                String errorMessage = result.getString("errormessage");
                if (StringUtils.isEmpty(this.errorCode)) {
                    this.errorCode = "99999";
                    errorMessage = "Unknown error, invalid response data likely.";
                }
                this.lastError = new MarketoException("MarketoOpsReceiveData", "Marketo Request Failed - " + this.errorCode + ": " + errorMessage);
            }
            else if (result.count("errorcode") > 0) {
                final StringBuilder b = new StringBuilder();
                b.append("Marketo Request Failed - ");
                for (int i = 0; i < result.count("errorcode"); ++i) {
                    b.append(result.getStringAt("errorcode", i) + ": " + result.getStringAt("errormessage", i) + "\r\n");
                }
                this.lastError = new MarketoException("MarketoOpsSendData", b.toString());
            }
            else if (this.failOnReason && !StringUtils.isEmpty(result.getStringAt("reasoncode", 0))) {
                this.lastError = new MarketoException("MarketoOpsSendData", "Marketo Request Failed - " + result.getStringAt("reasoncode", 0) + ": " + result.getStringAt("reasonmessage", 0));
            }
            else {
                requestContext.markSuccess();
            }
        }
    }
}
