package ZenleDor;

/**
 * TESTCONNECTION: gets an access token and makes one cheap call (the activity types). One row:
 * Success says whether both worked; Message holds the failure.
 */
public class TestConnectionProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		try {
			requestBuilder.put("token", context.execute(new OAuthTokenRetriever(), params).get(0).get("OAuthAccessToken"));
			requestBuilder.put("Resource", "activities/types.json");
			context.execute(new StatusRequest(), requestBuilder);
			context.setField("Success", "true");
		} catch (MarketoException e) {
			context.setField("Success", "false");
			context.setField("Message", e.getMessage());
		}
		context.flush();
	}
}
