/*
 * Fetches tag lists through a SOAP GetTags call, or parses a response already supplied as
 * ResponseXML, and emits one row per tag. execute sets up the XML parser with this object as its
 * listener, then either builds and sends the request or parses the given text. processResult
 * receives each parsed row and copies the string item values into a value column. buildTagFilter
 * turns the SOAPWhere clause into the tagList filter placed inside the request body.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

public class MarketoTagsReader extends MarketoRequest implements ResponseListener, AdoStatement {
    /**
     * The position of the values_stringitem column, found on the first data row and reused for
     * later rows.
     */
    protected int valueIndex = -1;

    @Override
    public String getDataKey() {
        return null;
    }

    @Override
    public void execute(AdoRequest context) throws MarketoException {
        this.responseReader = context;
        String serverResponse = StringUtil.ifNull(context.getParameter("ResponseXML"), "");
        String repeatingElementXPath = "/Envelope/Body/successGetTags/result/tagList/tag";
        String repeatingTag = "/Envelope/Body/successGetTags/result/tagList/tag/values/stringItem";
        this.soapDecoder = new XmlResponseParser(context);
        this.soapDecoder.setListener(this);
        this.soapDecoder.setStripNamespaces(true);
        this.soapDecoder.setIncludeAttributes(false);
        // values/stringItem is registered as repeating because one tag may hold several string
        // items.
        this.soapDecoder.addRepeatingPath(repeatingTag);
        // An empty ResponseXML means the request must be built and sent. Otherwise the supplied
        // text is parsed without any network call.
        if (StringUtil.isEmpty(serverResponse)) {
            this.userId = StringUtil.ifNull(context.getParameter("UserID"), "");
            this.encryptionKey = StringUtil.ifNull(context.getParameter("EncryptionKey"), "");
            String SOAPOperation = StringUtil.ifNull(context.getParameter("SOAPOperation"), "");
            String SOAPEndPoint = StringUtil.ifNull(context.getParameter("SOAPEndpoint"), "");
            this.httpRequest = new HttpPostRequest(context.getInputs(), ConnectionUtil.getConnectionSettings(context));
            this.httpRequest.setUrl(SOAPEndPoint);
            this.httpRequest.setContentType("application/xml");
            this.httpRequest.setCharset("UTF-8");
            this.request = new SoapInvoker(this.httpRequest);
            this.request.setListener(this);
            StringBuilder body = new StringBuilder();
            // Only GetTags gets a params element; any other operation name leaves the envelope
            // body empty.
            if (SOAPOperation.equals("GetTags")) {
                body.append("<ns1:params").append(SOAPOperation).append(">");
                body.append(this.buildTagFilter(StringUtil.ifNull(context.getParameter("SOAPWhere"), "")));
                body.append("</ns1:params").append(SOAPOperation).append(">");
            }

            String SOAPBody = this.buildEnvelope(body.toString());
            this.request.setBody(SOAPBody);
            Hashtable extraColumns = new Hashtable();
            // The parser is prepared with the repeating element path before the request goes out.
            this.soapDecoder.prepare(extraColumns, repeatingElementXPath, true);
            this.retryDelayMs = 0;
            this.getRequestBody();
        } else {
            Hashtable extraColumns = new Hashtable();
            this.soapDecoder.parse(serverResponse, extraColumns, repeatingElementXPath, true);
        }

    }

    @Override
    protected String getRequestBody() throws MarketoException {
        try {
            // On a MarketoException, the request and the error go to sendRequest, whose result is
            // returned instead. The request is closed in every case.
            this.request.send();
            return this.attachmentBuffer.getText();
        } catch (MarketoException ex) {
            return this.sendRequest(this.request, this, ex, "MarketoTags");
        } finally {
            this.request.close();
        }
    }

    public String buildTagFilter(String whereClause) throws MarketoException {
        StringBuilder filter = new StringBuilder();
        // An empty clause yields an empty filter string.
        if (whereClause.length() > 0) {
            Hashtable fields = new Hashtable();
            Hashtable operators = new Hashtable();
            this.parseFieldList(whereClause, fields, operators);
            String type = StringUtil.ifNull((String)fields.get("Type"), "");
            // Type and Value are removed once read, so anything still left in fields afterwards is
            // an unsupported column.
            fields.remove("Type");
            String[] value = new String[0];
            if (fields.containsKey("Value")) {
                // Value must use the EQ operator. Its text is split on |, so a|b becomes two
                // stringItem entries.
                if (!((String)operators.get("Value")).toUpperCase().equals("EQ")) {
                    throw new MarketoException("MarketoOpsTags", "Invalid operator. Value must be specified using the \'=\' operator.");
                }

                value = StringUtil.split((String)fields.get("Value"), "|");
                fields.remove("Value");
            }

            // The tagList element is written only when a type or at least one value was given.
            if (type.length() > 0 || value.length > 0) {
                filter.append("<tagList>");
                filter.append("<tag>");
                if (type.length() > 0) {
                    if (!((String)operators.get("Type")).toUpperCase().equals("EQ")) {
                        throw new MarketoException("MarketoOpsTags", "Invalid operator. Type must be specified using the \'=\' operator.");
                    }

                    filter.append("<type>").append(escapeXml(type)).append("</type>");
                }

                if (value.length > 0) {
                    filter.append("<values>");
                    for (String s : value) {
                        filter.append("<stringItem>").append(escapeXml(s)).append("</stringItem>");
                    }

                    filter.append("</values>");
                }

                filter.append("</tag>");
                filter.append("</tagList>");
            }

            // Unknown columns fail after the filter is built, and the error lists their names.
            if (fields.size() > 0) {
                throw new MarketoException("MarketoOpsTags", "Invalid filter columns specified: " + this.joinKeys(fields));
            }
        }

        return filter.toString();
    }

    // Filter values are placed inside the SOAP body as element text.
    private static String escapeXml(String text) {
        // & is replaced first so that the & in the entities added by the later replacements is not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void processBatch(ArrayList<ResponseContext> arrayList) throws MarketoException {
    }

    @Override
    public void processResult(AdoRequest context) throws MarketoException {
        // Once responded is set, the row is kept as the fault elements instead of being emitted.
        if (this.responded) {
            this.faultElements = context.getCurrentRow();
        } else {
            ResponseContext row = context.getCurrentRow();
            if (this.valueIndex < 0) {
                this.valueIndex = row.indexOf("values_stringitem");
            }

            // Copies the string item column into value before the row is committed.
            row.set("value", row.valueAt(this.valueIndex));
            context.commitRow();
        }

    }
}
