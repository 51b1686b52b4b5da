package ZenleDor;

/**
 * A node that stands for a named table (the FROM table of a statement, or a table that rows are
 * read from). It is also a SelectStatement, because the operations pass the source table of a
 * write where a source statement is expected.
 */
public interface ChildNode extends SelectStatement {
	String getName();

	String getCatalog();

	String getSchema();

	/** The table's name. */
	String getTable();
}
