package ZenleDor;

/**
 * A setting given as "Name=value", or "Name" alone to query it. Numbers are decimal or 0x-hex.
 */
public class ConfigRequest extends OptionValue {
	public ConfigRequest(String setting) {
		super(setting.split("=", 2)[0].trim(), setting.indexOf('=') < 0 ? null : setting.substring(setting.indexOf('=') + 1).trim());
	}

	public boolean is(String name) {
		return matches(name);
	}

	public boolean isQuery() {
		return isEmpty();
	}

	public int intValue() {
		return value.regionMatches(true, 0, "0x", 0, 2) ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
	}

	public String stringValue() {
		return value;
	}
}
