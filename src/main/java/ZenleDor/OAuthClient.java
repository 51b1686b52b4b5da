package ZenleDor;

import java.util.Hashtable;

/**
 * An OAuth 2.0 client-credentials token request: the client id and secret (the client_id and
 * client_secret of the settings it is created from), the token URL and, after RequestRunner ran
 * it, the fields of the token response.
 */
public class OAuthClient {
	String clientId;
	String clientSecret;
	Object connectionSettings;
	String version = "2.0";
	String grantType = "client";
	String url = "";
	boolean clientAuth = true;
	final Hashtable<String, String> responseParams = new Hashtable<>();

	public static OAuthClient create(RequestParams settings) {
		OAuthClient client = new OAuthClient();
		client.clientId = StringUtils.valueOrDefault(settings.get("client_id"), "");
		client.clientSecret = StringUtils.valueOrDefault(settings.get("client_secret"), "");
		return client;
	}

	/** The connection the token is asked on (its Timeout applies). */
	public void setConnectionSettings(Object connection) {
		this.connectionSettings = connection;
	}

	/** Only "2.0" is supported. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Only "client" (client credentials) is supported. */
	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * True sends the client id and secret as form fields of the request; false sends them as an
	 * HTTP Basic Authorization header.
	 */
	public void setClientAuth(Boolean clientAuth) {
		this.clientAuth = clientAuth == null || clientAuth.booleanValue();
	}

	/**
	 * The top-level fields of the token response as text (access_token, expires_in ...; error and
	 * error_description on failure, the description also as oauth_error_description).
	 */
	public Hashtable<String, String> getResponseParams() {
		return responseParams;
	}

	public String getAccessToken() {
		return responseParams.get("access_token");
	}
}
