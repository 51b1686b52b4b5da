package ZenleDor;

/**
 * A parameter's name and alias, kept normalized (see NameUtil.normalize).
 */
public class Parameter {
	private final String name;
	private final String alias;

	public Parameter(String name, String alias) {
		this.name = NameUtil.normalize(name);
		this.alias = NameUtil.normalize(alias);
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
