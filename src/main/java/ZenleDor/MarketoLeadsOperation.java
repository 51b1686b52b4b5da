/*
 * Builds a SOAP request to fetch or sync leads from request parameters, sends it over HTTP, and
 * turns each matching XML record into an output record. runOperation checks the parameters, builds
 * the body with buildLeadSelector, buildIncludeAttributes or buildLeadRecordList, sets the
 * parser's record path plus two extra columns, and sends the request through getRequestBody. The
 * parser calls back readPage for each record, which fills the shared attributeCache,
 * streamPosition and remainingCount. Afterwards runOperation copies cached attributes under the
 * names in fieldMap.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class MarketoLeadsOperation extends MarketoRequest
    implements ResponseListener, OperationInterface
{
  @Override
  public String getOperationName()
  {
    return null;
  }

  @Override
  public void runOperation(RequestContext _request) throws OperationException
  {
    responseReader = _request;
    StringUtils.defaultIfNull(_request.getParameter("ResponseXML"), "");
    // colAPIName and colName are paired by position, so their counts must match.
    if(_request.getParameterCount("colAPIName") != _request.getParameterCount("colName"))
      throw new OperationException("MarketoOpsMObjects", "You must specify a colName for each colAPIName, and vice versa.");
    fieldMap = buildColumnMap(_request);
    userId = StringUtils.defaultIfNull(_request.getParameter("UserID"), "");
    encryptionKey = StringUtils.defaultIfNull(_request.getParameter("EncryptionKey"), "");
    String _soapOperation = _request.getParameter("SoapOperation");
    String _soapEndpoint = StringUtils.defaultIfNull(_request.getParameter("SOAPEndpoint"), "");
    httpRequest = new HttpPostRequest(_request.getInputs(), ConnectionUtil.getConnectionSettings(_request));
    httpRequest.setUrl(_soapEndpoint);
    httpRequest.setContentType("application/xml");
    httpRequest.setCharset("UTF-8");
    request = new SoapInvoker(httpRequest);
    request.setListener(this);
    soapDecoder = new XmlResponseParser(_request);
    soapDecoder.setListener(this);
    soapDecoder.setIgnoreNamespaces(true);
    soapDecoder.setValidating(false);
    StringBuilder _content = new StringBuilder();
    String _xpath = "";
    // Only GetMultipleLeads and SyncMultipleLeads are accepted; any other value throws. The
    // GetMultipleLeads body holds a selector, an optional attribute list, and optional batch size
    // and stream position elements.
    if(_soapOperation.equals("GetMultipleLeads"))
    {
      _content.append("<ns1:params").append(_soapOperation).append(">");
      _content.append(buildLeadSelector(StringUtils.defaultIfNull(_request.getParameter("SOAPWhere"), "")));
      _content.append(buildIncludeAttributes(StringUtils.defaultIfNull(_request.getParameter("SOAPIncludeAttributes"), "")));
      String _batchSize = StringUtils.defaultIfNull(_request.getParameter("BatchSize"), "");
      // An empty BatchSize or Offset leaves its element out of the body.
      if(_batchSize.length() > 0)
      {
        _content.append("<batchSize>");
        _content.append(escapeXml(_batchSize));
        _content.append("</batchSize>");
      }
      String _offset = StringUtils.defaultIfNull(_request.getParameter("Offset"), "");
      if(_offset.length() > 0)
      {
        _content.append("<streamPosition>");
        _content.append(escapeXml(_offset));
        _content.append("</streamPosition>");
      }
      _content.append("</ns1:params").append(_soapOperation).append(">");
      // Each record is one leadRecord. For example, the path is
      // /Envelope/Body/successGetMultipleLeads/result/leadRecordList/leadRecord.
      _xpath = (new StringBuilder()).append("/Envelope/Body/success").append(_soapOperation).append("/result/leadRecordList/leadRecord").toString();
    } else
    if(_soapOperation.equals("SyncMultipleLeads"))
    {
      // Attribute names and values are paired by position, so their counts must match.
      if(_request.getParameterCount("XMLRequestAttrName") != _request.getParameterCount("XMLRequestAttrValue"))
        throw new OperationException("MarketoOpsLeads", "You must specify a XMLRequestAttrName for each XMLRequestAttrValue, and vice versa.");
      _content.append("<ns1:params").append(_soapOperation).append(">");
      _content.append(buildLeadRecordList(_request.getInputs()));
      _content.append("</ns1:params").append(_soapOperation).append(">");
      _xpath = (new StringBuilder()).append("/Envelope/Body/success").append(_soapOperation).append("/result/syncStatusList/syncStatus").toString();
    } else
    {
      throw new OperationException("MarketoOpsLeads", "Invalid SoapOperation.");
    }
    request.setRequestBody(buildEnvelope(_content.toString()));
    // These two paths are read as extra columns named streamposition and remainingcount, which
    // readPage uses. Both paths are under successGetMultipleLeads.
    Hashtable extraColumns = new Hashtable();
    extraColumns.put("/Envelope/Body/successGetMultipleLeads/result/newStreamPosition", "streamposition");
    extraColumns.put("/Envelope/Body/successGetMultipleLeads/result/remainingCount", "remainingcount");
    soapDecoder.setPaths(extraColumns, _xpath, true);
    retryDelayMs = 0;
    getRequestBody();
    // attributeCache is set only by readPage, so this copy runs only after at least one non-fault
    // record was read.
    if(attributeCache != null && fieldMap != null)
    {
      // For each fieldMap key whose lowercase form is cached, the cached value is also stored
      // under the mapped name. The original entry stays in place.
      for(Enumeration schemaColumns = fieldMap.keys(); schemaColumns.hasMoreElements();)
      {
        String key = (String)schemaColumns.nextElement();
        if(attributeCache.containsKey(key.toLowerCase()))
          attributeCache.put(fieldMap.get(key), attributeCache.get(key.toLowerCase()));
      }

    }
  }

  /**
   * Executes the request and returns the buffered text. An OperationException is passed to
   * sendRequest with this operation and its error scope. The request is closed either way.
   */
  @Override
  protected String getRequestBody() throws OperationException
  {
    try
    {
      try
      {
        request.execute();
        return attachmentBuffer.getText();
      }
      catch(OperationException ex)
      {
        return sendRequest(request, this, ex, "MarketoOpsLeads");
      }
    }
    finally
    {
      request.close();
    }
  }

  /**
   * Picks one selector type by precedence. Id or Email gives a key selector. Failing that,
   * StaticListId or StaticListName gives a static list selector. Failing that, OldestUpdatedAt or
   * LatestUpdatedAt gives a last-update selector. Each field used must have operator EQ, and each
   * one is removed from hFields once used.
   */
  public String buildLeadSelector(String _where) throws OperationException
  {
    StringBuilder sb = new StringBuilder();
    if(_where.length() > 0)
    {
      Hashtable <String, String> hFields = new Hashtable <String, String> ();
      Hashtable <String, String> hOperators = new Hashtable <String, String> ();
      parseFieldList(_where, hFields, hOperators);
      applyUpdatedAtFilter(hFields, hOperators, "Leads");
      if(hFields.containsKey("Id") || hFields.containsKey("Email"))
      {
        sb.append("<leadSelector xsi:type=\"ns1:LeadKeySelector\">");
        if(hFields.containsKey("Id"))
        {
          if(!hOperators.get("Id").equals("EQ"))
            throw new OperationException("MarketoOpsLeads", "Invalid operator. Id must be specified using the '=' operator.");
          // Id with Email is rejected only here, because the Email branch runs only when Id is
          // absent.
          if(hFields.containsKey("Email"))
            throw new OperationException("MarketoOpsLeads", "Id and Email cannot both be specified in WHERE clause.");
          sb.append("<keyType>IDNUM</keyType>");
          // Values are separated by '|'. Example: Id "12|34" yields two stringItem elements, 12
          // and 34.
          String idList[] = StringUtils.split(hFields.get("Id"), "|");
          hFields.remove("Id");
          sb.append("<keyValues>");
          for(int i = 0; i < idList.length; i++)
            sb.append("<stringItem>").append(escapeXml(idList[i])).append("</stringItem>");

          sb.append("</keyValues>");
        } else
        {
          if(!hOperators.get("Email").equals("EQ"))
            throw new OperationException("MarketoOpsLeads", "Invalid operator. Email must be specified using the '=' operator.");
          sb.append("<keyType>EMAIL</keyType>");
          String emailList[] = StringUtils.split(hFields.get("Email"), "|");
          hFields.remove("Email");
          sb.append("<keyValues>");
          for(int i = 0; i < emailList.length; i++)
            sb.append("<stringItem>").append(escapeXml(emailList[i])).append("</stringItem>");

          sb.append("</keyValues>");
        }
        sb.append("</leadSelector>");
      } else
      {
        if(hFields.containsKey("StaticListId") || hFields.containsKey("StaticListName"))
        {
          sb.append("<leadSelector xsi:type=\"ns1:StaticListSelector\">");
          if(hFields.containsKey("StaticListId"))
          {
            if(!hOperators.get("StaticListId").equals("EQ"))
              throw new OperationException("MarketoOpsLeads", "Invalid operator. StaticListId must be specified using the '=' operator.");
            if(hFields.containsKey("StaticListName"))
              throw new OperationException("MarketoOpsLeads", "StaticListId and StaticListName cannot both be specified in WHERE clause.");
            sb.append("<staticListId>").append(escapeXml(hFields.get("StaticListId"))).append("</staticListId>");
            hFields.remove("StaticListId");
          } else
          {
            if(!hOperators.get("StaticListName").equals("EQ"))
              throw new OperationException("MarketoOpsLeads", "Invalid operator. StaticListName must be specified using the '=' operator.");
            sb.append("<staticListName>").append(escapeXml(hFields.get("StaticListName"))).append("</staticListName>");
            hFields.remove("StaticListName");
          }
          sb.append("</leadSelector>");
        } else
        if(hFields.containsKey("OldestUpdatedAt") || hFields.containsKey("LatestUpdatedAt"))
        {
          sb.append("<leadSelector xsi:type=\"ns1:LastUpdateAtSelector\">");
          // Either bound, or both, may be given.
          if(hFields.containsKey("OldestUpdatedAt"))
          {
            if(!hOperators.get("OldestUpdatedAt").equals("EQ"))
              throw new OperationException("MarketoOpsLeads", "Invalid operator. OldestUpdatedAt must be specified using the '=' operator.");
            sb.append("<oldestUpdatedAt>").append(escapeXml(hFields.get("OldestUpdatedAt"))).append("</oldestUpdatedAt>");
            hFields.remove("OldestUpdatedAt");
          }
          if(hFields.containsKey("LatestUpdatedAt"))
          {
            if(!hOperators.get("LatestUpdatedAt").equals("EQ"))
              throw new OperationException("MarketoOpsLeads", "Invalid operator. LatestUpdatedAt must be specified using the '=' operator.");
            sb.append("<latestUpdatedAt>").append(escapeXml(hFields.get("LatestUpdatedAt"))).append("</latestUpdatedAt>");
            hFields.remove("LatestUpdatedAt");
          }
          sb.append("</leadSelector>");
        }
      }
      // Any field still present was not used by the chosen selector. Example: StaticListId given
      // alongside Id is rejected here.
      if(hFields.size() > 0)
        throw new OperationException("MarketoOpsLeads", (new StringBuilder()).append("Invalid filter columns specified: ").append(joinKeys(hFields)).toString());
    } else
    {
      // With no WHERE clause, a last-update selector with a fixed early oldest date is sent.
      sb.append("<leadSelector xsi:type=\"ns1:LastUpdateAtSelector\">");
      sb.append("<oldestUpdatedAt>1000-01-01T00:00:00-05:00</oldestUpdatedAt>");
      sb.append("</leadSelector>");
    }
    return sb.toString();
  }

  public String buildIncludeAttributes(String includeAttrs) throws OperationException
  {
    // An empty value or "*" yields no element at all. Otherwise each token from the
    // semicolon-separated list becomes an escaped stringItem.
    if(includeAttrs.length() == 0 || includeAttrs.equals("*"))
    {
      return "";
    } else
    {
      StringBuilder sb = new StringBuilder();
      String attrList[] = StringUtils.tokenize(includeAttrs, true, ";");
      sb.append("<includeAttributes>");
      for(int i = 0; i < attrList.length; i++)
      {
        sb.append("<stringItem>");
        sb.append(escapeXml(attrList[i]));
        sb.append("</stringItem>");
      }

      sb.append("</includeAttributes>");
      return sb.toString();
    }
  }

  /**
   * Builds a single leadRecord. The names id, email, foreignsystype and foreignsyspersonid,
   * matched ignoring case, become direct child elements in input order. All other pairs go into
   * leadAttributeList, which is appended after them. Example: pairs (Id, 7) and (City, X) give
   * <Id>7</Id> followed by a leadAttributeList holding one attribute, City with value X.
   */
  public static String buildLeadRecordList(ResponseContext _request)
      throws OperationException
  {
    if(_request.getValueCount("XMLRequestAttrName") != _request.getValueCount("XMLRequestAttrValue"))
      throw new OperationException("MarketoOpsLeads", "You must specify an XMLRequestAttrName for each XMLRequestAttrValue, and vice versa.");
    StringBuilder sb = new StringBuilder();
    sb.append("<leadRecordList>");
    sb.append("<leadRecord>");
    StringBuilder sbAttrs = new StringBuilder();
    sbAttrs.append("<leadAttributeList>");
    for(int i = 0; i < _request.getValueCount("XMLRequestAttrName"); i++)
    {
      String _attrName = _request.getValueAt("XMLRequestAttrName", i);
      String _attrValue = _request.getValueAt("XMLRequestAttrValue", i);
      if(_attrName.toLowerCase().equals("id"))
      {
        sb.append("<Id>").append(escapeXml(_attrValue)).append("</Id>");
        continue;
      }
      if(_attrName.toLowerCase().equals("email"))
      {
        sb.append("<Email>").append(escapeXml(_attrValue)).append("</Email>");
        continue;
      }
      if(_attrName.toLowerCase().equals("foreignsystype"))
      {
        sb.append("<ForeignSysType>").append(escapeXml(_attrValue)).append("</ForeignSysType>");
        continue;
      }
      if(_attrName.toLowerCase().equals("foreignsyspersonid"))
      {
        sb.append("<ForeignSysPersonId>").append(escapeXml(_attrValue)).append("</ForeignSysPersonId>");
        continue;
      }
      sbAttrs.append("<attribute>");
      sbAttrs.append("<attrName>").append(escapeXml(_attrName)).append("</attrName>");
      sbAttrs.append("<attrValue>").append(escapeXml(_attrValue)).append("</attrValue>");
      sbAttrs.append("</attribute>");
    }

    sbAttrs.append("</leadAttributeList>");
    sb.append(sbAttrs.toString());
    sb.append("</leadRecord>");
    sb.append("</leadRecordList>");
    return sb.toString();
  }

  @Override
  public void handleRecords(ArrayList<ResponseContext> records)
      throws OperationException
  {
  }

  @Override
  public void readPage(RequestContext _request) throws OperationException
  {
    // After a fault response, the current record is kept in faultElements and nothing is emitted.
    if(responded)
    {
      faultElements = _request.getCurrentRecord();
    } else
    {
      ResponseContext p = _request.getCurrentRecord();
      // The first record's column map becomes attributeCache. Stream position and remaining count
      // below change only when the record carries a non-empty value.
      if(attributeCache == null)
        attributeCache = p.getColumnMap();
      if(!StringUtils.isNullOrEmpty(p.getValue("streamposition")))
        streamPosition = p.getValue("streamposition");
      if(!StringUtils.isNullOrEmpty(p.getValue("remainingcount")))
        remainingCount = StringUtils.toInt(p.getValue("remainingcount"), 0);
      // Column indexes are looked up on the first record and reused for all later ones.
      if(attrNameIndex < 0)
        attrNameIndex = p.getColumnIndex("leadattributelist_attribute_attrname");
      if(attrValueIndex < 0)
        attrValueIndex = p.getColumnIndex("leadattributelist_attribute_attrvalue");
      // Each attribute name/value pair becomes a column named after the attribute. Example:
      // attrname City with attrvalue X sets column City to X.
      for(int i = 0; i < p.getColumnValueCount(attrNameIndex); i++)
        p.setValue(p.getColumnValue(attrNameIndex, i), p.getColumnValue(attrValueIndex, i));

      // While leads remain, the nextpage output carries the stream position to request the next
      // page.
      if(remainingCount > 0)
        _request.setOutput("nextpage", streamPosition);
      _request.emitRecord();
    }
  }

  /**
   * Returns null for null input. Escapes the five XML special characters, so a<b&c becomes
   * a&lt;b&amp;c.
   */
  private static String escapeXml(String s)
  {
    if(s == null)
      return s;
    StringBuilder out = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Column mapping built from the parameters. After the request it is used to copy cached
   * attributes under new names.
   */
  protected Hashtable <String, String> fieldMap;
  protected int remainingCount = 0;
  protected String streamPosition = "";
  /**
   * -1 means the index has not been looked up yet.
   */
  protected int attrNameIndex = -1;
  protected int attrValueIndex = -1;
  /**
   * Column map of the first non-fault record, or null until readPage sets it.
   */
  private HashMap attributeCache = null;
}
