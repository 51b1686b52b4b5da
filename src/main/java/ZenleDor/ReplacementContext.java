package ZenleDor;

/**
 * Puts the expressions of a derived table's select list in the place of the columns that name them
 * from outside (unqualified, or qualified by the derived table's alias). A column stays as it is
 * where the select list is * or does not name it; a replaced column keeps its name as alias.
 */
public class ReplacementContext implements ParamVisitor<SqlNode, Object> {
	private final ColumnKey derived;

	public ReplacementContext(ColumnKey derived) {
		this.derived = derived;
	}

	public SqlNode visit(ParamExpression<Object> expr, Object arg) throws Exception {
		SqlNode node = expr.getNode();
		if (!(node instanceof ColumnRef))
			return node;
		ColumnRef column = (ColumnRef) node;
		if (column.getQualifier() != null && !StringUtils.equalsIgnoreCase(column.getQualifier(), derived.getAlias()))
			return node;
		for (InputField item : derived.getQuery().getItems()) {
			String name = item.hasAlias() ? item.getAlias() : item.getName();
			if (StringUtils.equalsIgnoreCase(name, column.getName())) {
				InputField inner = (InputField) TreeUtils.replace(item, null, new TableAliasVisitor(derived));
				return inner.withAlias(column.hasAlias() ? column.getAlias() : item.getAlias());
			}
		}
		return node;
	}
}
