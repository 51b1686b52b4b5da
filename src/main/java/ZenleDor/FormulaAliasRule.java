package ZenleDor;

import java.util.List;

/**
 * Gives each call of the select list without an alias its text as alias.
 */
class FormulaAliasRule extends QueryRewriter {
	FormulaAliasRule(VisitContext context, List<Exception> errors) {
		super(RuleType.FormulaAlias, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		for (int i = 0; query.columns != null && i < query.columns.size(); i++)
			if (query.columns.get(i) instanceof FunctionCall && !query.columns.get(i).hasAlias())
				query.columns.set(i, query.columns.get(i).withAlias(query.columns.get(i).toSql()));
	}
}
