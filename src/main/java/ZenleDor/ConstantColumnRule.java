package ZenleDor;

import java.util.List;

/**
 * Gives each literal of the select list without an alias its text as alias.
 */
class ConstantColumnRule extends QueryRewriter {
	ConstantColumnRule(VisitContext context, List<Exception> errors) {
		super(RuleType.ConstantColumn, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		for (int i = 0; query.columns != null && i < query.columns.size(); i++)
			if (query.columns.get(i) instanceof LiteralExpression && !query.columns.get(i).hasAlias())
				query.columns.set(i, query.columns.get(i).withAlias(query.columns.get(i).toSql()));
	}
}
