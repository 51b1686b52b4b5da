package ZenleDor;

/**
 * Gives a nested request's parameters the connection's settings, see ConfigUtil.
 */
public class RequestPreparer {
	public static void prepare(RequestContext request, RequestParams params) {
		ConfigUtil.applyConfig(request.getConnectionContext(), params);
	}
}
