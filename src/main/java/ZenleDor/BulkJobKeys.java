package ZenleDor;

/**
 * The key bulk job state is cached under, see ConnectionUtil.getConnectionKey.
 */
public class BulkJobKeys {
	public static String create(AdoRequest request, RequestParams params) {
		return ConnectionUtil.getConnectionKey(request, params);
	}
}
