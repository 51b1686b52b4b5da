package ZenleDor;

/**
 * A parameter's name and alias, kept normalized (see StringUtils.normalize).
 */
public class Parameter {
	private final String name;
	private final String alias;

	public Parameter(String name, String alias) {
		this.name = StringUtils.normalize(name);
		this.alias = StringUtils.normalize(alias);
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
