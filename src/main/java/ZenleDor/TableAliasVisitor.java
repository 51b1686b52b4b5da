package ZenleDor;

/**
 * Gives the columns of a derived table's query the table's alias: when the query reads one table,
 * a column qualified by that table's alias or name gets the derived table's alias, which the table
 * takes when the query is inlined (see NormalizationVisitor).
 */
public class TableAliasVisitor implements ParamVisitor<SqlNode, Object> {
	private final ColumnKey derived;

	public TableAliasVisitor(ColumnKey derived) {
		this.derived = derived;
	}

	public SqlNode visit(ParamExpression<Object> expr, Object arg) {
		SqlNode node = expr.getNode();
		ColumnKey inner = derived.getQuery().getTable();
		if (!(node instanceof ColumnValue) || inner == null || inner.hasJoins() || ((ColumnValue) node).getQualifier() == null)
			return node;
		ColumnValue column = (ColumnValue) node;
		if (TreeUtils.findTable(inner, column.getQualifier()) == null)
			return node;
		ColumnRef renamed = new ColumnRef(derived.getAlias(), column.getName(), column.getExpression());
		renamed.alias = column.getAlias();
		return renamed;
	}
}
