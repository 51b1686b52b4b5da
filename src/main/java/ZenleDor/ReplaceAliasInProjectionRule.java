package ZenleDor;

import java.util.List;

/**
 * Writes an item of the select list that names the alias of an earlier item as that item's
 * expression, under its own name.
 */
class ReplaceAliasInProjectionRule extends QueryRewriter {
	ReplaceAliasInProjectionRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ReplaceAliasInProjection, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		for (int i = 0; query.columns != null && i < query.columns.size(); i++) {
			InputField item = query.columns.get(i);
			if (!(item instanceof ColumnRef) || ((ColumnRef) item).getQualifier() != null)
				continue;
			for (int j = 0; j < i; j++) {
				InputField earlier = query.columns.get(j);
				if (StringUtils.equalsIgnoreCase(earlier.getAlias(), item.getName()) && !StringUtils.equalsIgnoreCase(earlier.getName(), item.getName())) {
					query.columns.set(i, earlier.withAlias(item.hasAlias() ? item.getAlias() : item.getName()));
					break;
				}
			}
		}
	}
}
