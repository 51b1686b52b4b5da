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
		ArrayList<String> seen = new ArrayList<String>();
		for (int i = 0; query.columns != null && i < query.columns.size(); i++) {
			InputField item = query.columns.get(i);
			if (!item.hasAlias())
				continue;
			String alias = item.getAlias();
			for (int n = 1; contains(seen, alias); n++)
				alias = item.getAlias() + "_" + n;
			seen.add(alias);
			if (!alias.equals(item.getAlias()))
				query.columns.set(i, item.withAlias(alias));
		}
	}

	static boolean contains(List<String> names, String name) {
		for (String n : names)
			if (n.equalsIgnoreCase(name))
				return true;
		return false;
	}
}
