package ZenleDor;

import java.util.List;

/**
 * Drops the DISTINCT of a query over one table when its select list holds a key column of the
 * table, whose rows are distinct already.
 */
class RemoveDistinctRule extends QueryRewriter {
	RemoveDistinctRule(VisitContext context, List<Exception> errors) {
		super(RuleType.RemoveDistinctIfColumnUnique, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		if (!q.distinct || context == null || q.columns == null || q.table.hasJoins() || q.table.isDerived())
			return;
		AttributeMetadata columns = context.getTableMetadata(q.table.getCatalog(), q.table.getSchema(), q.table.getName(), true);
		for (InputField item : q.columns)
			if (item instanceof ColumnRef && columns.isKey(item.getName()))
				q.distinct = false;
	}
}
