package ZenleDor;

/**
 * The connection helpers of ConnectionUtil under the name some files use.
 */
public class ConnectionUtils extends ConnectionUtil {
	public static ConnectionContext getConnectionOptions(AdoRequest request) { return getConnectionSettings(request); }
	public static String getCacheKey(AdoRequest request, RequestParams params) { return getConnectionKey(request, params); }
}
