package ZenleDor;

import java.util.List;

/**
 * Writes a GROUP BY (ReplaceByAliasInGroupBy) or ORDER BY (ReplaceByAliasInOrderBy) expression that is
 * an item of the select list with an alias as that alias.
 */
class ReplaceByAliasRule extends QueryRewriter {
	private final RuleType type;

	ReplaceByAliasRule(VisitContext context, List<Exception> errors, RuleType type) {
		super(type, context, errors);
		this.type = type;
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		if (type == RuleType.ReplaceByAliasInGroupBy) {
			for (int i = 0; i < q.groupBy.size(); i++)
				if (aliasOf(q, q.groupBy.get(i)) != null)
					q.groupBy.set(i, new ColumnRef(aliasOf(q, q.groupBy.get(i)), null));
			return;
		}
		replaceOrderBy(q, false);
	}

	/** Writes each ORDER BY expression that is an aliased select item as the alias; skipColumns leaves plain columns. */
	static void replaceOrderBy(QueryNode q, boolean skipColumns) {
		for (int i = 0; i < q.orderBy.size(); i++) {
			SelectItem item = q.orderBy.get(i);
			String alias = skipColumns && item.getNode() instanceof ColumnRef ? null : aliasOf(q, item.getNode());
			if (alias != null)
				q.orderBy.set(i, new SelectItem(new ColumnRef(alias, null), item.getAliasName(), item.getSortOrder(), item.getNullOrder()));
		}
	}

	/** The alias of the select item the node is (by its SQL text), unless the node is that alias already. */
	static String aliasOf(QueryNode q, SqlNode node) {
		for (InputField item : q.getItems())
			if (item.hasAlias() && item.toSql().equalsIgnoreCase(node.toSql()) && !item.getAlias().equalsIgnoreCase(node.toSql()))
				return item.getAlias();
		return null;
	}
}
