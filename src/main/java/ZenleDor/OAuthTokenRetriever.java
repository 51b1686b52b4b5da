/*
 * Fetches an OAuth access token from an identity endpoint derived from the REST endpoint setting,
 * then stores the token and its lifetime on the request and commits. Up to six attempts are made.
 * A failed exchange ends the call at once with its error. A token whose lifetime is 3 seconds or
 * less triggers a backoff and another attempt.
 */
package ZenleDor;

import java.util.Enumeration;
import java.util.Hashtable;

public class OAuthTokenRetriever extends BaseExtractor implements AdoStatement {
	@Override
	public String getName() {
		return null;
	}

	@Override
	public void execute(AdoRequest request) throws MarketoException {
		prepare(request);

		String baseUrl = StringUtils.valueOrDefault(settings.getProperty("RESTEndpoint"), "");
		// The endpoint must end in "rest" or in "rest" plus one trailing character such as a
		// slash. E.g. for ".../rest/", everything before "rest" is kept and "identity/oauth/token"
		// is appended.
		int idx = baseUrl.lastIndexOf("rest");
		if ((idx != baseUrl.length() - 4) && (idx != baseUrl.length() - 5))
			throw new MarketoException("MarketoGetAccessToken",
					"Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
		String url = baseUrl.substring(0, idx) + "identity/oauth/token";

		if ((StringUtils.isNullOrEmpty(settings.getProperty("client_id")))
				|| (StringUtils.isNullOrEmpty(settings.getProperty("client_secret"))))
			throw new MarketoException("MarketoGetAccessToken", "ClientId and ClientSecret are needed to initiate OAuth.");
		for (int i = 0; i < 6; i++) {
			OAuthClient task = OAuthClient.create(settings);

			task.setConnectionSettings(ConnectionUtil.toSettings((ConnectionInfo) request.getObject("connection")));

			task.setVersion("2.0");
			task.setGrantType("client");
			task.setUrl(url);
			task.setClientAuth(Boolean.valueOf(true));
			try {
				RequestRunner.execute(task, request, true, 0);
			} catch (Exception ex) {
				String msg = "";
				// The server's oauth_error_description, when present, is preferred over the
				// exception message.
				Hashtable responseHeaders = task.getResponseParams();
				if ((responseHeaders != null) && (responseHeaders.size() > 0)) {
					Enumeration keys = responseHeaders.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						if (key.equals("oauth_error_description"))
							msg = (String) responseHeaders.get(key);
					}
				}
				if (!StringUtils.isNullOrEmpty(msg))
					throw new MarketoException("MarketoCore", "Authorization failed: " + msg);
				throw new MarketoException("MarketoCore", "Authorization failed: " + ex.getMessage());
			}

			String expiresIn = task.getResponseParams().get("expires_in");
			expiresIn = StringUtils.valueOrDefault(expiresIn, "0");
			// A missing expires_in counts as 0, so only a lifetime above 3 seconds is accepted.
			if (StringUtils.parseInt(expiresIn, 0) > 3) {
				request.setValue("OAuthAccessToken", task.getAccessToken());
				request.setValue("ExpiresIn", expiresIn);
				request.commit();
				return;
			}

			// Back off exponentially (4s, 8s, ...) before asking for a new token.
			StringUtils.sleep(this, power(2, i + 2) * 1000);
		}

		// Reached after six short-lived tokens; the waits before it total 4+8+16+32+64+128 = 252
		// seconds.
		throw new MarketoException("MarketoCore", "Authorization failed: Failed to retrieve a valid OAuthAccessToken from Marketo.");
	}

	/**
	 * Computes x to the power y by repeated multiplication; y <= 0 gives 1. Here y is at most 7,
	 * far from int overflow.
	 */
	private int power(int x, int y) {
		int val = 1;
		for (int i = 0; i < y; i++)
			val *= x;
		return val;
	}
}
