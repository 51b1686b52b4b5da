package ZenleDor;

/**
 * Visits the parts of a query (see SelectQuery.accept).
 */
public interface QueryVisitor {
	void visit(ColumnKey columnKey) throws MarketoException;

	void visit(SelectQuery selectQuery) throws MarketoException;

	void visit(InputField inputField) throws MarketoException;

	void visit(SqlExpression expression) throws MarketoException;

	void visit(TableReference table) throws MarketoException;
}
