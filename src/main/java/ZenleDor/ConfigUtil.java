package ZenleDor;

/**
 * Gives the parameters of a nested REST request the connection's settings it lacks: the
 * connection properties (RESTEndpoint, Timeout ...) and the access token.
 */
public class ConfigUtil {
	public static void applyConfig(ConnectionContext connection, RequestParams params) {
		ResponseContext properties = connection.getProperties();
		for (String name : properties.getNames())
			if (params.count(name) == 0)
				params.put(name, properties.get(name));
		if (params.count("token") == 0)
			params.set("token", connection.token);
	}

	public void configure(RequestContext request, ConnectionContext connection, RequestParams params) {
		applyConfig(connection, params);
	}
}
