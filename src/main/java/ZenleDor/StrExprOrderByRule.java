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
		ReplaceByAliasRule.replaceOrderBy((QueryNode) query, true);
	}
}
