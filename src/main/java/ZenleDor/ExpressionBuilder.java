package ZenleDor;

/**
 * Builds a node from another one under an alias: new ExpressionBuilder().from(node).withAlias(a,
 * quoted).build(). A node that takes no alias (anything but a column or call) comes back as it is.
 */
public class ExpressionBuilder {
	private SqlNode node;
	private String alias;

	public ExpressionBuilder from(SqlNode node) {
		this.node = node;
		return this;
	}

	/** The alias; quoted says whether it was written in quotes, which the printed SQL decides for itself. */
	public ExpressionBuilder withAlias(String alias, boolean quoted) {
		this.alias = alias;
		return this;
	}

	public SqlNode build() {
		return node instanceof InputField ? ((InputField) node).withAlias(alias) : node;
	}
}
