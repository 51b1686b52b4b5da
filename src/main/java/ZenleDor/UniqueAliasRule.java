package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives every item of the select list an alias of its own: its alias or name, with _1, _2 ... added
 * where an earlier item has it.
 */
class UniqueAliasRule extends QueryRewriter {
	UniqueAliasRule(VisitContext context, List<Exception> errors) {
		super(RuleType.UniqueAlias, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ArrayList<String> seen = new ArrayList<String>();
		for (int i = 0; query.columns != null && i < query.columns.size(); i++) {
			InputField item = query.columns.get(i);
			String name = item.hasAlias() ? item.getAlias() : item.getName();
			String alias = name;
			for (int n = 1; FixUniqueAliasRule.contains(seen, alias); n++)
				alias = name + "_" + n;
			seen.add(alias);
			if (!alias.equals(item.getAlias()))
				query.columns.set(i, item.withAlias(alias));
		}
	}
}
