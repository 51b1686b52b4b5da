/*
 * Builds REST request URLs from the request settings, gathers a streamed response through the
 * transfer event callbacks, and turns failures into typed exceptions. onBinaryData keeps raw bytes
 * in responseBuffer and feeds textDecoder, and onComplete flushes the decoder and runs jsonReader.
 * These handlers store failures in lastError rather than throwing them. handleError, called after
 * a request, then throws based on the call's exception or on lastError and errorCode. jsonReader
 * and textDecoder must be assigned before any events arrive, since the handlers dereference them.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Description: Implements a base class when connecting to a REST API using the servers.
 **/
public class MarketoRestClient extends ClientBase implements StreamListener, ConnectionListener {
  static public String XML_NAMESPACE = "<ns name=http://www.vendor.example/ns?MarketoOps/v1/>";

  static public String INPUT_PROPERTIES_XML = "" +
          "<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />" +
          "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' />" +
          "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" +
          "<input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' />" +
          "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' />" +
          "<input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' />" +
          "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,PROPRIETARY,NONE,NTLM,NEGOTIATE' def='BASIC' />" +
          "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
          "<input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>" +
          "<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' />" +
          "<input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' />" +
          "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' />" +
          "<input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' />" +
          "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>" +
          "<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>";

  static public String OAUTH_INPUTS_XML = "<input name='token' desc='The request token for OAuth.'/><input name='client_id' desc='The client Id.'/><input name='client_secret' desc='The client secret.'/>";

  /**
   * Handed to ErrorChecker.check in handleError, only when a call failed and no response body was
   * buffered.
   */
  static public final String[] CONNECTION_ERROR_MARKERS = new String[]{"Timeout", "connection closed", "invalid http response",
          "Socket is closed", "Invalid HTTP response", "Connection closed.", "not return a complete response",
          "Connection has been shutdown", "Http protocol error.", "Http protocol error. Cannot parse status line \"\"",
          "Connection closed.", "System error: Software caused connection abort"};

  private static ArrayList<String> TRANSIENT_ERROR_CODES = new ArrayList<>();

  /**
   * Fills the shared list on the first call and returns the same instance every time, so a caller
   * that changes it changes later transient checks; entries are compared with errorCode as exact
   * strings.
   */
  public static ArrayList<String> getTransientErrorCodes() {
    if (TRANSIENT_ERROR_CODES.size() == 0) {
      TRANSIENT_ERROR_CODES.add("504");
      TRANSIENT_ERROR_CODES.add("604");
      TRANSIENT_ERROR_CODES.add("606");
      TRANSIENT_ERROR_CODES.add("608");
      TRANSIENT_ERROR_CODES.add("615");
      TRANSIENT_ERROR_CODES.add("99999");
    }
    return TRANSIENT_ERROR_CODES;
  }

  protected JsonResponseReader jsonReader;
  ResponseBuffer responseBuffer = new ResponseBuffer();
  TextDecoder textDecoder;
  /**
   * Set by onComplete or onBinaryData instead of throwing from them; handleError maps it when
   * called with no call exception.
   */
  protected MarketoException lastError = null;
  /**
   * Starts empty, which matches none of the codes handleError tests for.
   */
  protected String errorCode = "";
  protected RequestParams errorResponse;
  protected boolean hasError;
  protected AdoRequest settings;
  protected SoapInvoker connection;
  protected RequestMetadata metadata;

  /**
   * Pairs the i-th colAttributeName value with the lowercased i-th colName value, so colName needs
   * at least as many entries; a repeated attribute name keeps its last column.
   */
  protected Hashtable<String, String> buildColumnMap(AdoRequest settings) throws MarketoException {
    Hashtable<String, String> colMap = new Hashtable<>();
    for (int i = 0; i < settings.getCount("colAttributeName"); i++) {
      colMap.put(settings.getValueAt("colAttributeName", i), settings.getValueAt("colName", i).toLowerCase());
    }
    return colMap;
  }

  protected String buildRequestUrl(boolean useBulk) throws MarketoException {
    StringBuilder rstr = new StringBuilder();
    rstr.append(StringUtils.valueOrDefault(settings.getValue("RESTEndpoint"), ""));
    int n = rstr.lastIndexOf("rest");
    // Accepts rest only as the final four characters or followed by one more character, as in
    // .../rest/; an empty endpoint gives n = -1 and fails here.
    if (n != rstr.length() - 4 && n != rstr.length() - 5) {
      throw new MarketoException("MarketoOpsSendData", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
    }
    if (useBulk) {
      // Cutting at the start of rest also drops any trailing character after it, so the slash is
      // re-added below.
      String cur = rstr.substring(0, n);
      rstr.setLength(0);
      rstr.append(cur).append("bulk");
    }

    String parentobject = StringUtils.valueOrDefault(settings.getValue("parentobject"), "");
    String resourceValue = StringUtils.valueOrDefault(settings.getValue("Resource"), "");

    if (rstr.lastIndexOf("/") != rstr.length() - 1)
      rstr.append("/");
    if (parentobject.length() > 0) {
      rstr.append(parentobject).append("/");
    }

    rstr.append("v1/");

    // The builder already ends in v1/, so a leading slash on Resource is stripped.
    if (resourceValue.indexOf('/') == 0)
      rstr.append(resourceValue.substring(1));
    else
      rstr.append(resourceValue);
    return rstr.toString();
  }

  /**
   * Splits s on sep, sorts the pieces case-insensitively and rejoins them with sep; if split
   * yields b, A, c for b,A,c with a comma, the result is A,b,c.
   */
  public static String joinSorted(String s, final String sep) {
    Object[] ss = StringUtils.sortWith(StringUtils.split(s, true, sep), new Comparator() {
      public int compareValues(String s1, String s2) {
        //returns a case-insensitive sort...
        return s1.compareToIgnoreCase(s2);
      }
      @Override
      public int compare(Object o1, Object o2) {
        return compareValues((String) o1, (String) o2);
      }
    });
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ss.length; i++) {
      if (i > 0)
        sb.append(sep);
      sb.append(ss[i]);
    }
    return sb.toString();
  }

  /**
   * Copies every key or every value into an array of the table's size, then sorts it; each entry
   * is cast to String, so a non-String entry raises ClassCastException, and duplicate values are
   * kept.
   */
  public static String[] getSortedKeysOrValues(Hashtable ht, boolean keys) {
    String[] ss = new String[ht.size()];
    int i = 0;
    for (Enumeration en = ht.keys(); en.hasMoreElements(); i++) {
      if (keys)
        ss[i] = (String) en.nextElement();
      else
        ss[i] = (String) ht.get(en.nextElement());
    }
    ss = StringUtils.sortStrings(ss);
    return ss;
  }

  /**
   * Pass the call's exception, or null to check state left by the handlers; if me and lastError
   * are both null it returns without throwing.
   */
  protected void handleError(AdoRequest settings, MarketoException me) throws MarketoException {
    String response = responseBuffer.getContent();
    if (me != null) {
      // With no buffered body there is nothing to parse, so only ErrorChecker.check sees the code,
      // defaulting to 0 if not numeric, before a generic receive error is thrown.
      if (StringUtils.isNullOrEmpty(response)) {
        ErrorChecker.check(me, "", StringUtils.toInt(me.getCode(), 0), response, true, CONNECTION_ERROR_MARKERS);
        throw new MarketoException("MarketoOpsReceiveData", me.getMessage());
      }

      hasError = true;
      errorResponse = null;

      // Reads the first object under /json/errors; if parsing throws, errorResponse stays null and
      // the raw response is used in the message.
      try {
        JsonResponseReader jr = new JsonResponseReader(settings);
        jr.configure(null, "/json/errors", true);
        jr.setInput(response);
        jr.process();
        if (jr.getResults().size() > 0)
          errorResponse = (RequestParams) jr.getResults().get(0);
        else
          errorResponse = null;
      } catch (Exception e) {
      }

      if (errorResponse != null) {
        if (!StringUtils.isNullOrEmpty(errorResponse.get("message")))
          throw new MarketoException("MarketoOpsReceiveData", errorResponse.get("code") + ":" + errorResponse.get("message"));
        else
          throw new MarketoException("MarketoOpsReceiveData", me.getMessage() + ":" + StringUtils.toDisplayString(response));
      } else
        throw new MarketoException("MarketoOpsReceiveData", me.getMessage() + ":" + StringUtils.toDisplayString(response));
    } else if (lastError != null) {
      // The transient list is checked first and message text last, so a code match wins over a
      // message containing connection closed.
      if (getTransientErrorCodes().contains(errorCode)) {
        throw new RetryableException("BadGateway or Timeout or Max Rate Limit Reached");
      } else if (errorCode.equals("601") || errorCode.equals("602")) {
        throw new UnauthorizedException("401", "Access token invalid or expired.");
      } else if (errorCode.equals("702") && !StringUtils.contains(StringUtils.describe(lastError), "Folder not found", true)) {
        throw new ResourceNotFoundException("The resource you tried was not found");
      } else if (errorCode.equals("1003")) {
        // A 1003 reporting an exceeded limit gets a hint to use the bulk API; other 1003 errors
        // keep their message.
        if (StringUtils.contains(lastError.getMessage(), "exceeds the limit allowed", true))
          throw new MarketoException("MarketoOpsReceiveData", lastError.getMessage() + ". Please use the BulkAPI connection property since you have exceeded the maximum of records that can be returned.");
        else
          throw new MarketoException("MarketoOpsReceiveData", lastError.getMessage());
      } else if (StringUtils.contains(lastError.getMessage(), "connection closed.", true))
        throw new RetryableException(lastError.getMessage());
      else
        throw lastError;
    }
  }

  /**
   * Event handlers
   */
  @Override
  public void onStatusMessage(int statusCode, String description) {

  }

  @Override
  public void onHeader(String name, int type, String value) {

  }

  @Override
  public void onInfo(int statusCode, String description) {

  }

  @Override
  public void onComplete(int flags) {
    // Only flags equal to 1 flushes the decoder and parses; failures go to lastError, with other
    // exception types wrapped.
    if (flags == 1) {
      try {
        textDecoder.flush();
        jsonReader.process();
      } catch (MarketoException me) {
        lastError = me;
      } catch (Exception e) {
        lastError = new MarketoException("TextDecoder", StringUtils.describe(e), e);
      }
    }
  }

  @Override
  public void onWarning(int statusCode, String description) {

  }

  @Override
  public void onHeaderReceived(String name, String value) {
    if (StringUtils.equalsIgnoreCase(name, "content-type"))
      jsonReader.setContentType(value);
  }

  @Override
  public void onAttribute(String name, boolean[] done) {

  }

  @Override
  public void onData(byte[] value, String data, String longData, String isBinary, boolean[] done) {

  }

  @Override
  public void onText(String value) {

  }

  @Override
  public void onEntity(String catalog, String schema, String rel, String value, String v2, boolean v3) {

  }

  @Override
  public void onProgress(int done) {

  }

  @Override
  public void onElement(String name, int type, String value) {

  }

  @Override
  public void onNotify(int msgLength, String msg, String charset) {

  }

  @Override
  public void onBinaryData(int type, long timestamp, int lastChunk, byte[] chunk) {
    // Only chunks of type 1 are kept, stored raw for handleError and decoded for the parser; a
    // failure in either is stored in lastError.
    if (type == 1) {
      try {
        responseBuffer.append(chunk);
        textDecoder.decode(chunk, 0, chunk.length);
      } catch (MarketoException me) {
        lastError = me;
      } catch (Exception e) {
        lastError = new MarketoException("TextDecoder", StringUtils.describe(e), e);
      }
    }
  }

  @Override
  public void onChars(char[] chars, int offset, int length) throws Exception {
    // Unlike the other handlers, exceptions from the reader propagate to the caller.
    jsonReader.write(chars, offset, length);
  }

  protected int attempts = 0;
}
