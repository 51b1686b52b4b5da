package ZenleDor;

import java.util.Hashtable;

/**
 * The settings of a connector, by option.
 */
public class ConnectorProperties {
	private final Hashtable<ConnectorOption, Object> values = new Hashtable<>();

	public void set(ConnectorOption option, Object value) {
		values.put(option, value);
	}

	public Object get(ConnectorOption option) {
		return values.get(option);
	}

	/** A text option, or null. */
	public String getString(ConnectorOption option) {
		Object v = values.get(option);
		return v == null ? null : v.toString();
	}

	/** A list option; a text option is a list of one. */
	public String[] getList(ConnectorOption option) {
		Object v = values.get(option);
		return v instanceof String[] ? (String[]) v : v == null ? new String[0] : new String[] { v.toString() };
	}

	public boolean getBoolean(ConnectorOption option) {
		return Boolean.TRUE.equals(values.get(option));
	}
}
