package ZenleDor;

/**
 * A child of a tree: a node that stands for a named table (the FROM table of a statement, or a
 * table that rows are read from), or a plan child such as an ORDER BY item, which names no table
 * and has no text of its own. A table is also a SelectStatement, because the operations pass the
 * source table of a write where a source statement is expected.
 */
public interface ChildNode extends SelectStatement, ParentNode {
	default String getName() {
		return null;
	}

	default String getCatalog() {
		return null;
	}

	default String getSchema() {
		return null;
	}

	/** The table's name. */
	default String getTable() {
		return getName();
	}

	default String toSql() {
		return null;
	}

	/**
	 * The parse tree of count parts of the node's dotted name from start (from the end when start is
	 * negative): a child node per part, holding the part as its token.
	 */
	default TreeNode slice(int start, int count) {
		String[] parts = getName() == null ? new String[0] : getName().split("\\.");
		int from = start < 0 ? Math.max(0, parts.length + start) : start;
		TreeNode tree = new TreeNode();
		for (int i = from; i < parts.length && i < from + count; i++) {
			TreeNode part = new TreeNode();
			part.add(new FieldValue(ValueType.STRING, parts[i]), i);
			tree.add(part);
		}
		return tree;
	}
}
