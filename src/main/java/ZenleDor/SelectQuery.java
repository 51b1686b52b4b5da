package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The query part of a statement: its table (the head of its join chain), its columns, its WHERE
 * condition and LIMIT. A SELECT is an ExtendedSelectQuery (or a UnionStatement); the other
 * statements are an ActionQuery.
 */
public abstract class SelectQuery implements SelectStatement, Cloneable {
	ColumnKey table;
	/** The select list (null for *), or the columns of a write with their values. */
	SqlList<InputField> columns;
	SqlExpression where;
	/** The LIMIT as parsed (a number), or null. */
	ArgumentNode limit;

	public ColumnKey getTable() {
		return table;
	}

	public void setTable(ColumnKey table) {
		this.table = table;
	}

	public ColumnKey getColumnKey() {
		return getTable();
	}

	public ColumnKey getTableKey() {
		return getTable();
	}

	public ColumnKey getFrom() {
		return getTable();
	}

	/** The alias of the FROM table, or null. */
	public String getAlias() {
		return table == null ? null : table.getAlias();
	}

	public TableSource getTableSource() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}

	public String getEntityName() {
		return getTableName();
	}

	public boolean hasJoins() {
		return table.hasJoins();
	}

	/** The columns (raw, so that callers take them as the list type they pass on); null for *. */
	public SqlList getColumns() {
		return columns;
	}

	/** The columns; null for *. */
	public List<? extends ColumnExpression> getConditions() {
		return columns;
	}

	/** The select list; empty for *. */
	public SqlList<InputField> getSelectList() {
		return (columns == null) ? new SqlList<InputField>() : columns;
	}

	/** The columns; empty for *. */
	public List<InputField> getItems() {
		return (columns == null) ? new ArrayList<InputField>() : columns;
	}

	/** The WHERE condition, or null. */
	public SqlExpression getWhere() {
		return where;
	}

	public SqlExpression getFilter() {
		return where;
	}

	public ArgumentNode getArgument() {
		return getWhere();
	}

	/** The LIMIT, or -1 when there is none. */
	public int getRowCount() {
		return count(limit);
	}

	public int getLimit() {
		return getRowCount();
	}

	/** The number a LIMIT or OFFSET node gives, or -1 for none. */
	static int count(SqlNode node) {
		return node == null ? -1 : Integer.parseInt(((ArgumentNode) node).evaluate(null));
	}

	/**
	 * Shows the query to a visitor: the query, its tables (the head of the join chain; the visitor
	 * follows the chain), its select items and each condition of its WHERE, at every level.
	 */
	public void accept(QueryVisitor visitor) throws MarketoException {
		visitor.visit(this);
		if (table != null)
			visitor.visit(table);
		for (InputField field : getItems())
			visitor.visit(field);
		acceptConditions(where, visitor);
	}

	/** Shows the visitor each condition and subquery of a condition, down its AND, OR, NOT and comparisons. */
	static void acceptConditions(SqlNode node, QueryVisitor visitor) {
		if (node instanceof SubSelectExpression || (node instanceof SqlExpression && !(node instanceof InputField)))
			visitor.visit((SqlExpression) node);
		if (node instanceof BinaryExpression) {
			acceptConditions(((BinaryExpression) node).getLeft(), visitor);
			acceptConditions(((BinaryExpression) node).getRight(), visitor);
		} else if (node instanceof CompareExpression) {
			acceptConditions(((CompareExpression) node).getLeft(), visitor);
			acceptConditions(((CompareExpression) node).getRight(), visitor);
		} else if (node instanceof NotExpression) {
			acceptConditions(((NotExpression) node).getOperand(), visitor);
		}
	}

	/** The same query, whose parts can be set without changing this one. */
	@Override
	public SelectQuery clone() throws CloneNotSupportedException {
		return (SelectQuery) super.clone();
	}

	public String toString() {
		return toSql();
	}
}
