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
}
