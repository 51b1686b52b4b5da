/*
 * Runs a channel lookup against a SOAP service and turns each returned status entry into row
 * columns. execute either parses the XML passed in ResponseXML or, when that is empty, builds a
 * GetChannels envelope from the request parameters, sends it and parses the reply. The parser
 * calls back into processResponse, which caches the attribute column indices and the status column
 * map on first use, then adds each attribute name/value pair as a column. After parsing, execute
 * copies status values under the mapped column names.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class MarketoOpsChannelsQuery extends MarketoRequest implements ResponseListener, OperationInterface 
    {
    
    /**
     * Maps each requested API column name to its output column name; execute fills it before
     * parsing and reads it again afterwards.
     */
    protected Hashtable<String,String> columnMapping ;
    
    /**
     * Column indices of the attribute name and value fields, looked up on the first
     * processResponse call and reused after that; -1 means not yet looked up.
     */
    protected int attribNameIndex = -1;
    protected int attribValueIndex = -1;
    
    /**
     * Column map of the first response context seen by processResponse; it stays null when no row
     * was handled, which skips the renaming step in execute.
     */
    private HashMap statusValues = null;
    
    @Override
    public String getName() {
        return null;
    }
    
    @Override
    public void execute(RequestContext req) throws OperationException {  
        responseReader = req;

        String response = StringUtils.defaultString(req.getParam("ResponseXML"), "");

        //  XML paths of the rows and of the status items nested in each row.
        String parseNode = "/Envelope/Body/successGetChannels/result/tags/tagStatus";
    	String childNode = "/Envelope/Body/successGetChannels/result/tags/tagStatus/statusList/progressionStatusItem/progressionStatus";
        
        int colApiCt = req.getParamCount("colAPIName");
        int colNameCt = req.getParamCount("colName");
        
        // Mismatched counts stop the operation before any request is built or any response parsed.
        if (colApiCt != colNameCt) 
            throw new OperationException("MarketoOpsChannels", "You must specify a colName for each colAPIName, and vice versa.");
        
        columnMapping = buildColumnMap(req);

        // The parser is set up before either branch, since both the send path and the
        // given-response path call parse on it.
        soapDecoder = new XmlResponseParser(responseReader);
        soapDecoder.setListener(this);
        soapDecoder.setRecording(true);
        soapDecoder.setSkipEnvelope(false);
        soapDecoder.setRowPath(childNode);

        if (StringUtils.isEmpty(response)) 
            {
            //  No response given: build the SOAP request and send it.
            userId = StringUtils.defaultString(req.getParam("UserID"), "");
            encryptionKey = StringUtils.defaultString(req.getParam("EncryptionKey"), "");
            String operation = StringUtils.defaultString(req.getParam("SOAPOperation"), "");
            
            String marketoEndPoint = StringUtils.defaultString(req.getParam("SOAPEndpoint"), "");
            httpRequest = new HttpPostRequest(req.getInputs(), ConnectionUtil.getConnectionSettings(req));
            httpRequest.setEndpoint(marketoEndPoint);
            httpRequest.setContentType("application/xml");
            httpRequest.setCharset("UTF-8");
            request = new SoapInvoker(httpRequest);
            request.setListener(this);
            
            StringBuilder soapWhere = new StringBuilder();
            // Only GetChannels gets a params element, as
            // <ns1:paramsGetChannels>filter</ns1:paramsGetChannels>; for any other operation name
            // the envelope is built around an empty string.
            if (operation.equals("GetChannels")) 
                {
                soapWhere.append("<ns1:params").append(operation).append(">");
                String inputParms = buildTagFilterXml(StringUtils.defaultString(req.getParam("SOAPWhere"), ""));
                soapWhere.append(inputParms);
                soapWhere.append("</ns1:params").append(operation).append(">");
                }
            
            String envelope= buildEnvelope(soapWhere.toString()); 
            
            request.setRequestBody(envelope);
            
            // parse runs here without response text, and getRequestBody then sends the request
            // with the retry delay set to zero.
            soapDecoder.parse(new Hashtable(), parseNode, true);
            
            retryDelayMs =0;
            getRequestBody();

            } 
            
        else {
            soapDecoder.parse(response, new Hashtable(), parseNode, true);
            }
        
        //  Also store the status values of the mapped columns under their mapped names.
        if (statusValues != null && columnMapping != null)
            { 
            // Each mapping key is lowercased to find its status value, which is stored again under
            // the mapped name while the lowercased entry is kept; a mapping TagType to Type with a
            // status entry tagtype=Web adds Type=Web.
            Enumeration keys = this.columnMapping.keys();
            String key;
            while (keys.hasMoreElements())
                {
                key = (String)keys.nextElement();
                if (statusValues.containsKey(key.toLowerCase()))
                    {
                    statusValues.put( this.columnMapping.get(key), statusValues.get(key.toLowerCase()));
                    }
                }
            }
         }
    

    //  Sends the SOAP request and returns the response content.
    @Override
    protected String getRequestBody() throws OperationException {
        // A failed send is handed to processFault with this operation's name, and the request is
        // closed whether the send succeeds or fails.
        try {
          request.send();
          return attachmentBuffer.getContent();
        } catch (OperationException e) {
            return processFault(request, this, e, "MarketoOpsChannels");
        } finally {
             request.close();
            }
        }    

    //  Builds the tag filter XML from the TagValue condition of the where clause.
    public String buildTagFilterXml (String whereClause) throws OperationException 
        {
        StringBuilder inputFilter = new StringBuilder();
        // An empty where clause yields an empty string, so the params element is left empty.
        if (whereClause.length()> 0) 
            {
             Hashtable parmValues = new Hashtable();
             Hashtable parmComparisons = new Hashtable();
             parseFieldList(whereClause, parmValues, parmComparisons);
             String [] valueTags = new String[0];
             if (parmValues.containsKey("TagValue")) 
                 {
                 // The TagValue value is split on | so one condition can list several tags;
                 // Web|Email gives two stringItem elements, each escaped.
                 valueTags = StringUtils.split((String)parmValues.get("TagValue"), "|");
                 }
             
             // A where clause without TagValue leaves the array empty and fails here.
             if (valueTags.length <= 0) {
                 throw new OperationException("MarketoOpsChannels", 
                     "Invalid filter columns specified. Only the TagValue column is allowed for filtering.");
                           }
             
             // The comparison is read only once TagValue is known to be present; any operator
             // other than EQ, in any letter case, is rejected.
             String operator = ((String)parmComparisons.get("TagValue")).toUpperCase();
             if (!operator.equals("EQ")) throw new OperationException("MarketoOpsChannels", "Invalid operator. TagValue must be specified using the '=' operator.");
             
             inputFilter.append("<tag>");
             inputFilter.append("<values>");
             for(int x = 0; x < valueTags.length; x++) 
                 {
                 inputFilter.append("<stringItem>").append(escapeXml(valueTags[x])).append("</stringItem>");
                 }
             inputFilter.append("</values>");
             inputFilter.append("</tag>");
            }
        
        return inputFilter.toString();
        }         

    //  Escapes XML markup characters in a text value.
    private static String escapeXml(String value)
        {
        if (value == null) return null;
        // The ampersand must be replaced first, or the & in &lt; and &gt; would be escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        
    /**
     * Row batches need no handling; each row is dealt with through processResponse.
     */
    @Override
    public void processRows(ArrayList<ResponseContext> rows) throws OperationException 
        { }     

    //  Adds each attribute name/value pair of the status list to the row.
    @Override
    public void processResponse(RequestContext req) throws OperationException 
        {
        // Once responded is set, the context is kept as fault elements and no attributes are
        // added.
        if (this.responded) 
            {
            this.faultElements = req.getResponseContext();
            } 
        else 
            {
            ResponseContext rc = req.getResponseContext();
            if (this.statusValues == null) this.statusValues = rc.getColumns();
            if (this.attribNameIndex < 0) this.attribNameIndex = rc.columnIndex("statuslist_progressionstatusitem_progressionstatus_attrib_name");
            if (this.attribValueIndex < 0) this.attribValueIndex = rc.columnIndex("statuslist_progressionstatusitem_progressionstatus_attrib_value");
            // For each row of the name column, adds a column named by the attribute name holding
            // the value at the same row of the value column, so names color and size with values
            // red and L add color=red and size=L; both indices come from the first call's layout.
            for (int i =0; i<rc.getRowCount(this.attribNameIndex);i++) rc.addValue(rc.getValue(attribNameIndex,i), rc.getValue(this.attribValueIndex,i) ) ; 
            req.advance();
            }
    
        } 

    }
