package ZenleDor;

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
		FixUniqueAliasRule.makeUnique(query, true);
	}
}
