package ZenleDor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Runs the HTTP exchange of an OAuthClient.
 */
public class RequestRunner {
	/**
	 * POSTs the client-credentials grant to the client's URL and puts the fields of the JSON answer
	 * into its response params. With raiseErrors, an error answer, a failed exchange or an answer
	 * without access_token throws MarketoException; without it they only leave the params as they
	 * came. request is the operation asking (its connection is used when the client was given
	 * none); flags are not used (the caller passes 0).
	 */
	public static void execute(OAuthClient client, AdoRequest request, boolean raiseErrors, int flags) {
		if (!"2.0".equals(client.version))
			throw new MarketoException("OAuth", "OAuth version " + client.version + " is not supported.");
		if (!"client".equalsIgnoreCase(client.grantType))
			throw new MarketoException("OAuth", "OAuth grant type " + client.grantType + " is not supported.");
		client.responseParams.clear();

		Object connection = client.connectionSettings != null ? client.connectionSettings : ConnectionUtil.getConnectionSettings(request);
		HttpPostRequest metadata = new HttpPostRequest(request.getInputs(), connection);
		metadata.setUrl(client.url);
		metadata.setContentType("application/x-www-form-urlencoded");
		metadata.setCharset("UTF-8");
		StringBuilder form = new StringBuilder("grant_type=client_credentials");
		if (client.clientAuth) {
			form.append("&client_id=").append(StringUtils.encode(client.clientId, true));
			form.append("&client_secret=").append(StringUtils.encode(client.clientSecret, true));
		} else {
			String pair = StringUtils.encode(client.clientId, true) + ":" + StringUtils.encode(client.clientSecret, true);
			metadata.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		SoapInvoker invoker = new SoapInvoker(metadata);
		invoker.setRequestBody(form.toString());

		MarketoException failure = null;
		String body;
		try {
			body = new ResponseReader().readAll(invoker);
		} catch (MarketoException e) {
			failure = e;
			body = invoker.getResponseText();
		} finally {
			invoker.close();
		}

		JsonObject json = null;
		if (!StringUtils.isEmpty(body)) {
			try {
				JsonElement parsed = com.google.gson.JsonParser.parseString(body);
				if (parsed.isJsonObject())
					json = parsed.getAsJsonObject();
			} catch (JsonParseException e) {
				// not JSON: reported below as a failed request or a response without a token
			}
		}
		if (json != null) {
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				JsonElement v = e.getValue();
				if (v.isJsonNull())
					continue;
				client.responseParams.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		String error = client.responseParams.get("error");
		if (error != null)
			client.responseParams.put("oauth_error_description", StringUtils.valueOrDefault(client.responseParams.get("error_description"), error));

		if (!raiseErrors)
			return;
		if (failure != null)
			throw failure;
		if (error != null)
			throw new MarketoException("OAuth", error + ": " + client.responseParams.get("oauth_error_description"));
		if (StringUtils.isEmpty(client.getAccessToken()))
			throw new MarketoException("OAuth", "The token response has no access_token: " + StringUtils.toDisplayString(body));
	}
}
