package ZenleDor;

import java.util.ArrayList;

/**
 * Helpers that reach the connection of an operation's context.
 */
public class ConnectionUtil {
	/** The connection an HTTP request of this context is made with (timeout, proxy ...). */
	public static ConnectionContext getConnectionSettings(AdoRequest request) {
		return request.getConnectionContext();
	}

	/** True when the context has a connection with a REST endpoint to talk to. */
	public static boolean isReady(AdoRequest request) {
		ConnectionContext cc = request.getConnectionContext();
		return cc != null && !StringUtils.isEmpty(cc.get("RESTEndpoint"));
	}

	/** "?a=1&b=2" from the pairs (URL-encoded unless encoded is true); "" for none. */
	public static String buildQueryString(ArrayList<QueryParam> params, boolean encoded) {
		StringBuilder sb = new StringBuilder();
		for (QueryParam p : params) {
			sb.append(sb.length() == 0 ? '?' : '&');
			sb.append(encoded ? p.name : StringUtils.encode(p.name, false)).append('=');
			sb.append(encoded ? StringUtils.nullToEmpty(p.value) : StringUtils.encode(p.value, false));
		}
		return sb.toString();
	}

	public static ConnectionContext getOptions(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext fromContext(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext getHttpOptions(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext fromRequest(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext openConnection(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext buildConnection(AdoRequest request) { return getConnectionSettings(request); }
	public static ConnectionContext getSettings(AdoRequest request) { return getConnectionSettings(request); }
	public static boolean checkConnection(AdoRequest request) { return isReady(request); }
}
