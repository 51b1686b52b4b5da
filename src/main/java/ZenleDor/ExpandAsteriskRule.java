package ZenleDor;

import java.util.List;

/**
 * Writes SELECT * as the columns of its tables: a table's columns as sys_tablecolumns lists them
 * (pseudo columns left out), a derived table's select list; qualified by their table where the query
 * joins tables. A * over a derived table that selects * itself stays.
 */
class ExpandAsteriskRule extends QueryRewriter {
	ExpandAsteriskRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ExpandAsterisk, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		if (q.columns != null)
			return;
		SqlList<InputField> columns = new SqlList<InputField>();
		for (ColumnKey t : q.getTables()) {
			String qualifier = q.table.hasJoins() ? (t.getAlias() != null ? t.getAlias() : t.getName()) : null;
			if (t.isDerived() && t.getQuery().columns != null) {
				for (InputField item : t.getQuery().columns)
					columns.add(new ColumnRef(qualifier, item.hasAlias() ? item.getAlias() : item.getName(), null));
			} else if (!t.isDerived() && context != null) {
				for (ColumnDef c : context.getTableMetadata(t.getCatalog(), t.getSchema(), t.getName(), true).getColumns())
					if (!StringUtils.toBoolean(c.get("IsPseudoColumn"), false))
						columns.add(new ColumnRef(qualifier, c.getName(), null));
			} else {
				return;
			}
		}
		q.columns = columns;
	}
}
