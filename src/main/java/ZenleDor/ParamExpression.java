package ZenleDor;

/**
 * A node handed to a ParamVisitor while a tree is rebuilt (see TreeUtils.replace); P is the type of
 * the argument the visitor gets with it.
 */
public class ParamExpression<P> {
	private final SqlNode node;

	ParamExpression(SqlNode node) {
		this.node = node;
	}

	public SqlNode getNode() {
		return node;
	}
}
