package ZenleDor;

import java.util.List;

/**
 * Qualifies the unqualified columns of a query with the only table the query reads (a query with
 * joins is left as it is; no caller gives a table). A name that is an alias of the select list
 * stays as it is; given a context, so does a name that is not a column of the table (a column of an
 * outer query).
 */
public class TableNameVisitor {
	private final VisitContext context;

	public TableNameVisitor(ColumnKey table, VisitContext context) {
		this.context = context;
	}

	public void visit(SelectQuery query, List<Exception> errors) {
		ColumnKey t = query.getTable();
		if (!(query instanceof ExtendedSelectQuery) || t == null || t.hasJoins())
			return;
		String qualifier = t.getAlias() != null ? t.getAlias() : t.getName();
		try {
			AttributeMetadata columns = context == null || t.isDerived() ? null : context.getTableMetadata(t.getCatalog(), t.getSchema(), t.getName(), true);
			TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
				SqlNode node = expr.getNode();
				if (!(node instanceof ColumnRef) || ((ColumnRef) node).getQualifier() != null || isAlias(query, ((ColumnRef) node).getName())
						|| ((ColumnRef) node).getName().equals("*") || (columns != null && !columns.hasColumn(((ColumnRef) node).getName())))
					return node;
				ColumnRef column = (ColumnRef) node;
				ColumnRef qualified = new ColumnRef(qualifier, column.getName(), column.getExpression());
				qualified.alias = column.getAlias();
				return qualified;
			});
		} catch (Exception e) {
			errors.add(e);
		}
	}

	private static boolean isAlias(SelectQuery query, String name) {
		for (InputField item : query.getItems())
			if (StringUtils.equalsIgnoreCase(item.getAlias(), name))
				return true;
		return false;
	}
}
