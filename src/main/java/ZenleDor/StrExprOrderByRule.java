package ZenleDor;

import java.util.List;

/**
 * Writes an ORDER BY expression that is an item of the select list with an alias as that alias.
 */
class StrExprOrderByRule extends QueryRewriter {
	StrExprOrderByRule(VisitContext context, List<Exception> errors) {
		super(RuleType.StrExprOrderBy, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		for (int i = 0; i < q.orderBy.size(); i++) {
			SelectItem item = q.orderBy.get(i);
			if (item.getNode() instanceof ColumnRef)
				continue;
			String alias = ReplaceByAliasRule.aliasOf(q, item.getNode());
			if (alias != null)
				q.orderBy.set(i, new SelectItem(new ColumnRef(alias, null), item.getAliasName(), item.getSortOrder(), item.getNullOrder()));
		}
	}
}
