package ZenleDor;

import java.util.List;

/**
 * Writes a GROUP BY (ReplaceAliasInGroupBy) or ORDER BY (ReplaceAliasInOrderBy) item that names an
 * alias of the select list as that item's expression.
 */
class ReplaceAliasRule extends QueryRewriter {
	private final RuleType type;

	ReplaceAliasRule(VisitContext context, List<Exception> errors, RuleType type) {
		super(type, context, errors);
		this.type = type;
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		if (type == RuleType.ReplaceAliasInGroupBy) {
			for (int i = 0; i < q.groupBy.size(); i++)
				q.groupBy.set(i, expressionOf(q, q.groupBy.get(i)));
			return;
		}
		for (int i = 0; i < q.orderBy.size(); i++) {
			SelectItem item = q.orderBy.get(i);
			SqlNode node = expressionOf(q, item.getNode());
			if (node != item.getNode())
				q.orderBy.set(i, new SelectItem(node, item.getAliasName(), item.getSortOrder(), item.getNullOrder()));
		}
	}

	/** The expression of the select item whose alias an unqualified column names, or the node. */
	static SqlNode expressionOf(QueryNode q, SqlNode node) {
		if (!(node instanceof ColumnRef) || ((ColumnRef) node).getQualifier() != null)
			return node;
		for (InputField item : q.getItems())
			if (StringUtils.equalsIgnoreCase(item.getAlias(), ((ColumnRef) node).getName()) && !StringUtils.equalsIgnoreCase(item.getName(), item.getAlias()))
				return item.withAlias(null);
		return node;
	}
}
