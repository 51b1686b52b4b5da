package ZenleDor;

import java.util.ArrayList;

/**
 * Gives each statement an access token when the connector uses OAuth (UseOAuth): with the
 * client grant (OAuthGrantType CLIENT) it gets one through GETACCESSTOKEN, keeps it on the
 * connection until OAuthRefreshPercent of its lifetime has passed, and when a statement fails
 * because the token is invalid or expired, it gets a new one and runs the statement once more.
 */
public class AuthLayer extends Pipeline {
	private boolean fetching;

	public AuthLayer(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		ConnectorProperties settings = MarketoConnectorSetup.settings;
		if (fetching || StringUtils.isEmpty(settings.getString(ConnectorOption.UseOAuth)))
			return inner.execute(request);
		if (connection.token == null || System.currentTimeMillis() >= connection.tokenRefreshAt)
			fetchToken(settings);
		try {
			return inner.execute(request);
		} catch (RuntimeException e) {
			if (!causedBy(e, UnauthorizedException.class, "Access token invalid or expired"))
				throw e;
			fetchToken(settings);
			return inner.execute(request);
		}
	}

	private void fetchToken(ConnectorProperties settings) {
		if (!"CLIENT".equalsIgnoreCase(settings.getString(ConnectorOption.OAuthGrantType)))
			throw new MarketoException("OAuth", "The OAuth grant type " + settings.getString(ConnectorOption.OAuthGrantType) + " is not supported.");
		fetching = true;
		try {
			RequestContext tokenRequest = new RequestContext();
			tokenRequest.setProperty("statement", "EXEC GETACCESSTOKEN");
			tokenRequest.setProperty("connection", connection);
			ResponseContext row = inner.execute(tokenRequest).get(0);
			double share = Double.parseDouble(StringUtils.valueOrDefault(settings.getString(ConnectorOption.OAuthRefreshPercent), "1.0"));
			long lifetime = (long) (StringUtils.toInt(row.get("ExpiresIn"), 0) * 1000L * share);
			connection.token = row.get("OAuthAccessToken");
			connection.tokenRefreshAt = System.currentTimeMillis() + lifetime;
		} finally {
			fetching = false;
		}
	}
}
