package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes repeated aliases of the select list unique: the second x becomes x_1, the third x_2.
 */
class FixUniqueAliasRule extends QueryRewriter {
	FixUniqueAliasRule(VisitContext context, List<Exception> errors) {
		super(RuleType.FixUniqueAlias, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		makeUnique(query, false);
	}

	/** Makes the aliases unique; named, an item with no alias takes its name as its alias first. */
	static void makeUnique(SelectQuery query, boolean named) {
		ArrayList<String> seen = new ArrayList<String>();
		for (int i = 0; query.columns != null && i < query.columns.size(); i++) {
			InputField item = query.columns.get(i);
			if (!named && !item.hasAlias())
				continue;
			String name = item.hasAlias() ? item.getAlias() : item.getName();
			String alias = name;
			for (int n = 1; StringUtils.arrayContains(seen, alias); n++)
				alias = name + "_" + n;
			seen.add(alias);
			if (!alias.equals(item.getAlias()))
				query.columns.set(i, item.withAlias(alias));
		}
	}
}
