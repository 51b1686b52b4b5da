/*
 * Builds signed SOAP envelopes for the MarketoOps requests, turns a fault response into either a
 * delayed retry or a MarketoException, and reshapes filter input before a request is made.
 * buildEnvelope wraps a body with the authentication header from buildHeader, while parseFieldList
 * and applyUpdatedAtFilter fill and rewrite the name, value and operator tables. When a call
 * fails, sendRequest passes the fault text to processFault, which parses it and may call
 * getRequestBody again after a growing sleep. The streaming callbacks feed part 1 of the response
 * into soapDecoder and keep any decoder error in pendingError, because those callback methods
 * cannot throw a checked exception.
 */
package ZenleDor;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Common routines shared by the MarketoOps SOAP requests.
 */
public class MarketoRequest extends RequestBase implements ParserCallback
{
  protected AdoRequest responseReader;
  protected SoapInvoker request;
  protected HttpPostRequest httpRequest;
  protected RequestParams faultElements;
  protected boolean responded;
  protected XmlResponseParser soapDecoder;
  /**
   * Collects the response bytes delivered to onBinary; processFault replaces it with a fresh
   * buffer before each retry.
   */
  protected ResponseBuffer attachmentBuffer = new ResponseBuffer();
  /**
   * Holds an error raised inside a callback, which cannot throw it itself; processFault clears it
   * before a retry.
   */
  protected MarketoException pendingError = null;
  protected String userId;
  protected String encryptionKey;
  public static String namespaceDeclaration= "<ns name=http://www.rssbus.com/ns?MarketoOps/v1/>";
  /**
   * Retry delay in milliseconds, raised by 1000 before each retry sleep and not reset between
   * retries in this class; see processFault.
   */
  int retryDelayMs = 0;

  /**
   * Maps each colAPIName entry to the lower-cased colName at the same index. A repeated API name
   * keeps the last colName, and a null name or colName would fail, since Hashtable takes no null
   * keys or values and toLowerCase needs a string.
   */
  protected Hashtable<String, String> buildColumnMap(AdoRequest ado) throws MarketoException {
    Hashtable<String, String> columns = new Hashtable <String, String> ();
    for(int i = 0; i < ado.getCount("colAPIName"); i++) {
      columns.put(ado.getValue("colAPIName", i), ado.getValue("colName", i).toLowerCase());
    }
    return columns;
  }

  /**
   * buildHeader runs before the body is appended, so a missing UserID or EncryptionKey raises an
   * error before any envelope text is returned.
   */
  public String buildEnvelope(String body) throws MarketoException
  {
    StringBuilder envelope = new StringBuilder("");
    envelope.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    envelope.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.marketo.com/mktows/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
    envelope.append(buildHeader());
    envelope.append("<SOAP-ENV:Body>");
    envelope.append(body);
    envelope.append("</SOAP-ENV:Body>");
    envelope.append("</SOAP-ENV:Envelope>");
    return envelope.toString();
  }

  public String buildHeader() throws MarketoException
  {
    if (StringUtils.isEmpty(this.userId))
      throw new MarketoException("MarketoOps", "UserID must be set.");
    if (StringUtils.isEmpty(this.encryptionKey))
      throw new MarketoException("MarketoOps", "EncryptionKey must be set.");
    StringBuilder header = new StringBuilder("");
    // The signature covers the timestamp followed by userId, and this same timestamp string goes
    // into requestTimestamp, so both must come from this single now() call.
    String timestamp = DateParser.now().format("yyyy-MM-dd'T'HH:mm:sszzz");
    RequestSigner signer = new RequestSigner();
    signer.setAlgorithm(11);
    signer.setOption(true);
    signer.setData(timestamp + this.userId);
    signer.setKey(this.encryptionKey);
    signer.sign();
    header.append("<SOAP-ENV:Header>");
    header.append("<ns1:AuthenticationHeader>");
    header.append("<mktowsUserId>").append(this.userId).append("</mktowsUserId>");
    header.append("<requestSignature>");
    header.append(StringUtils.asString(signer.getSignature()));
    header.append("</requestSignature>");
    header.append("<requestTimestamp>").append(timestamp).append("</requestTimestamp>");
    header.append("</ns1:AuthenticationHeader>");
    header.append("</SOAP-ENV:Header>");
    return header.toString();
  }

  /**
   * Each ';'-separated entry must look like name<op>value. Without '<' and '>' the substring calls
   * throw. A repeated name has its values joined with '|' in order: "A<GT>1;A<LT>5" gives
   * fieldValues A="1|5" and fieldOperators A="GT|LT". fieldOperators may be null.
   */
  protected void parseFieldList(String strFieldList, Hashtable<String, String> fieldValues, Hashtable<String, String> fieldOperators) throws MarketoException {
    String[] fields = StringUtils.split(strFieldList, true, ";");
    for (int i = 0; i < fields.length; i++) {
      int startAttr = fields[i].indexOf('<');
      int endAttr = fields[i].indexOf('>');
      String fieldName = fields[i].substring(0, startAttr);
      if(fieldValues.containsKey(fieldName)) {
        if(fieldOperators != null)
          fieldOperators.put(fieldName, fieldOperators.get(fieldName) + "|" + fields[i].substring(startAttr + 1, endAttr));
        fieldValues.put(fieldName, fieldValues.get(fieldName) + "|" + fields[i].substring(endAttr + 1));
      }
      else {
        if(fieldOperators != null)
          fieldOperators.put(fieldName, fields[i].substring(startAttr + 1, endAttr));
        fieldValues.put(fieldName, fields[i].substring(endAttr + 1));
      }
    }
  }

  /**
   * Sends the request; a retried fault calls this again. By default it is the sender readResult.
   */
  protected String getRequestBody() throws MarketoException
  {
    return readResult();
  }

  /**
   * A failure whose message contains "authentication failed" is rethrown unchanged and so is not
   * retried. Any other failure has the invoker's SOAP content written out as text and handed to
   * processFault.
   */
  protected String sendRequest(SoapInvoker soapInvoker, ResponseListener listener, MarketoException ex, String component) throws MarketoException {
    String faultString = StringUtils.getMessage(ex);
    if(StringUtils.contains(faultString, "authentication failed", true))
      throw ex;
    SoapEnvelopeWriter soapWriter = new SoapEnvelopeWriter();
    String strFault = soapWriter.write(soapInvoker);
    return processFault(listener, ex, strFault, component);
  }

  /**
   * Marks the request as responded, extracts the SOAP Fault elements and then chooses, in order:
   * retry on service code 10001 or 20023 while retryDelayMs is at most 5000; else an error from
   * the service exception code and message; else from faultcode and faultstring; else the original
   * message plus the raw fault text.
   */
  protected String processFault(ResponseListener listener, MarketoException ex, String strFault, String component) throws MarketoException {
    responded = true;
    // A null fault becomes empty text so the parser still runs and faultElements is checked as
    // usual.
    if(strFault == null)
      strFault = "";
    XmlResponseParser parser = new XmlResponseParser(responseReader);
    parser.setListener(listener);
    parser.setFilter(null, "/Envelope/Body/Fault", true);
    parser.feed(strFault);
    parser.finish();
    // faultElements is read only after the parse finishes; if it is still null, the raw fault text
    // is all that can be reported.
    if (faultElements == null)
      throw new MarketoException(component, ex.getMessage() + ":" + StringUtils.toDisplayText(strFault));
    // Worked numbers: at this check retryDelayMs reads 0, 1000, 2000, 3000, 4000, then 5000, so up
    // to six retries sleep 1000 to 6000 ms, 21000 ms in all. On the seventh fault it reads 6000
    // and the code falls through to the error branches.
    if (!StringUtils.isEmpty(faultElements.get("detail_serviceException_code")) &&
        (faultElements.get("detail_serviceException_code").equals("10001") || faultElements.get("detail_serviceException_code").equals("20023")) &&
        retryDelayMs <= 5000) {
      retryDelayMs += 1000 ;
      StringUtils.sleep(this, retryDelayMs);
      // Cleared so that an error captured during the failed attempt, its fault flag and its
      // response body do not carry over into the retry.
      pendingError = null;
      responded = false;
      attachmentBuffer = new ResponseBuffer();
      // The retry's result becomes this call's result; a further fault re-enters processFault with
      // the larger delay.
      return getRequestBody();
    }
    else if (!StringUtils.isEmpty(faultElements.get("detail_serviceException_message")))
      throw new MarketoException(component, faultElements.get("detail_serviceException_code") + ":" +  faultElements.get("detail_serviceException_message"));
    else if (!StringUtils.isEmpty(faultElements.get("faultstring")))
      throw new MarketoException(component, faultElements.get("faultcode") + ":" +  faultElements.get("faultstring"));
    else
      throw new MarketoException(component, ex.getMessage() + ":" + StringUtils.toDisplayText(strFault));
  }

  /**
   * Returns an empty string both when elementPath is absent and when its value is null, so callers
   * cannot tell the two apart.
   */
  protected String extractResultValue(String response, String elementPath) throws MarketoException
  {
      XmlPathReader path = new XmlPathReader();
      path.setOption(true);
      path.setInput(response);
      if (path.hasPath(elementPath))
      {
        path.selectPath(elementPath);
        return StringUtils.valueOrDefault(path.getValue(), "");
      }
      else
        return "";
  }

  /**
   * Joins the keys with commas in the Hashtable's enumeration order, which need not match
   * insertion order; an empty table gives an empty string. Example: keys A and B give "A,B" or
   * "B,A".
   */
  protected String joinKeys(Hashtable<String, String> htSet) throws MarketoException
  {
    Enumeration en;
    String results = "";
    for (en = htSet.keys(); en.hasMoreElements();)
    {
      String key = (String) en.nextElement();
      if (results.length() > 0)
        results += ",";
      results += key;
    }
    return results;
  }

  /**
   * Only the 26 ASCII letters in either case count; digits, underscores and non-ASCII letters
   * return false.
   */
  public boolean isAsciiLetter(char c) {
    if (c >= 'a' && c <= 'z')
        return true;
    if (c >= 'A' && c <= 'Z')
        return true;
    return false;
}

  /**
   * True when every character is an ASCII letter, so an empty string returns true and a null
   * string throws.
   */
  public boolean isAsciiWord(String s) {
    int len = s.length();
    for (int i = 0; i < len; i++) {
        char c = s.charAt(i);
        if (!isAsciiLetter(c)) {
            return false;
        }
    }
    return true;
}

  /**
   * Replaces an UpdatedAt condition with bounds on a lower field (OldestUpdatedAt, or
   * OldestCreatedAt for Activities) and an upper field (LatestUpdatedAt, or ActivityCreatedAt),
   * each stored with operator EQ. Operators and values are paired by index after splitting on '|',
   * so fieldOperators must hold UpdatedAt with at least as many operators as there are values.
   */
  public static void applyUpdatedAtFilter(Hashtable<String, String> fields, Hashtable<String, String> fieldOperators, String entityTypeName) throws MarketoException {
    String fieldName = "UpdatedAt";
    String maxName = "LatestUpdatedAt";
    String minName = "OldestUpdatedAt";
    if (entityTypeName.equals("Activities")) {
      minName = "OldestCreatedAt";
      maxName = "ActivityCreatedAt";
    }
    String operatorEQ = "EQ";
    String strformat = "yyyy-MM-dd'T'HH:mm:ss.fffZ";
    if (fields.containsKey(fieldName)) {
      String strOperators = fieldOperators.get(fieldName);
      String strValues = fields.get(fieldName);
      String[] operators = StringUtils.split(strOperators, true, "|");
      String[] values = StringUtils.split(strValues, true, "|");
      // Example: "UpdatedAt<GT>a;UpdatedAt<LT>b" from parseFieldList gives values "a|b" and
      // operators "GT|LT", so the lower field becomes a and the upper field becomes b.
      for (int i = 0; i < values.length; i++) {
        String operator = operators[i];
        DateParser dateEntered = DateParser.parse(values[i], false, true);
        // Bounds per operator, counted in DateParser.add steps: EQ sets lower to date minus 1 and
        // upper to date plus 1 (add(-1) then add(+2)); LT sets upper to date; GT sets lower to
        // date; LE sets upper to date plus 1; GE sets lower to date minus 1. Other operators are
        // ignored, and a later value overwrites an earlier bound on the same side.
        if (operator.equals(operatorEQ)) {
          dateEntered.add(-1);
          fieldOperators.put(minName, operatorEQ);
          fields.put(minName, dateEntered.format(strformat));
          dateEntered.add(+2);
          fieldOperators.put(maxName, operatorEQ);
          fields.put(maxName, dateEntered.format(strformat));
        } else if (operator.equals("LT")) {
          fieldOperators.put(maxName, operatorEQ);
          fields.put(maxName, dateEntered.format(strformat));
        } else if (operator.equals("GT")) {
          fieldOperators.put(minName, operatorEQ);
          fields.put(minName, dateEntered.format(strformat));
        } else if (operator.equals("LE")) {
          dateEntered.add(+1);
          fieldOperators.put(maxName, operatorEQ);
          fields.put(maxName, dateEntered.format(strformat));
        } else if (operator.equals("GE")) {
          dateEntered.add(-1);
          fieldOperators.put(minName, operatorEQ);
          fields.put(minName, dateEntered.format(strformat));
        }
      }
      // UpdatedAt is removed even when none of its operators matched, so only the derived bound
      // fields remain.
      fields.remove(fieldName);
    }
  }

  /**
   * Empty callbacks like this one ignore their event; only onFinished, onHeaderReceived and
   * onBinary act.
   */
  @Override
  public void onStatus(int statusCode, String description) {

  }

  @Override
  public void onHeader(String name, int type, String value) {

  }

  @Override
  public void onInfo(int statusCode, String description) {

  }

  @Override
  public void onFinished(int result) {
    // A result of 1 tells the decoder its input is complete; a decoder failure is stored in
    // pendingError because this callback cannot throw it.
    if (result == 1) {
      try {
        soapDecoder.finish();
      }
      catch (MarketoException ex) {
        pendingError = ex;
      }
    }

  }

  @Override
  public void onWarning(int statusCode, String description) {

  }

  @Override
  public void onHeaderReceived(String name, String value) {
    // The header name is matched ignoring case, so Content-Type reaches the decoder in any
    // spelling.
    if (StringUtils.equalsIgnoreCase(name, "content-type"))
      soapDecoder.setContentType(value);
  }

  @Override
  public void onFlag(String name, boolean[] done) {

  }

  @Override
  public void onData(byte[] value, String data, String longData, String isBinary, boolean[] done) {

  }

  @Override
  public void onText(String value) {

  }

  @Override
  public void onEntry(String catalog, String schema, String rel, String value, String v2, boolean v3) {

  }

  @Override
  public void onCode(int code) {

  }

  @Override
  public void onNamedValue(String name, int type, String value) {

  }

  @Override
  public void onPair(int code, String subCode, String value) {

  }

  @Override
  public void onBinary(int partId, long size, int flag, byte[] bytes) {
    // Only part 1 is buffered and decoded, and bytes of other parts are dropped. Each chunk is
    // appended to attachmentBuffer before the buffer's text is fed to soapDecoder, and any failure
    // is kept in pendingError.
    if (partId == 1) {
      try {
        attachmentBuffer.append(bytes);
        soapDecoder.feed(attachmentBuffer.readText());
      }
      catch (MarketoException ex) {
        pendingError = ex;
      }
    }

  }

}
