package ZenleDor;

/**
 * A named option with an optional value; an empty value asks for the current setting.
 */
public class OptionValue {
	private final String name;
	protected final String value;

	public OptionValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public boolean matches(String optionName) {
		return name.equalsIgnoreCase(optionName);
	}

	public boolean isEmpty() {
		return value == null || value.length() == 0;
	}

	public boolean getBoolean() {
		return StringUtils.toBoolean(value, false);
	}
}
