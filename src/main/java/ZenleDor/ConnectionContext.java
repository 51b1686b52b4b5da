package ZenleDor;

import java.util.Hashtable;

/**
 * One connection to Marketo: its connection properties (RESTEndpoint, ClientId, ClientSecret ...),
 * a cache that lives as long as the connection, and the current access token. Operations reach
 * it as the "connection" object of their context.
 */
public class ConnectionContext extends ConnectionSettings {
	private final ResponseContext properties = new ResponseContext();
	final Hashtable<String, String> cache = new Hashtable<>();
	final Hashtable<String, String> stages = new Hashtable<>();

	/** Properties as name=value pairs separated by ';'. */
	public ConnectionContext(String connectionString) {
		super(null, "Marketo");
		for (String pair : StringUtils.split(connectionString, true, ";")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	/** A connection property, or null. */
	public String get(String name) {
		return properties.get(name);
	}

	public ResponseContext getProperties() {
		return properties;
	}

	/** Records what an operation is doing now (such as "diskio" while it writes a file). */
	public void setStage(String stage, String operation) {
		stages.put(stage, StringUtils.valueOrDefault(operation, ""));
	}

	public void markActivity(String stage, String operation) { setStage(stage, operation); }
}
