package ZenleDor;

import java.util.List;

/**
 * The statement model holds no parenthesized joins: a join chain holds tables and derived tables only, so this rule finds nothing to rewrite.
 */
class NestedJoinRule extends QueryRewriter {
	NestedJoinRule(VisitContext context, List<Exception> errors) {
		super(RuleType.NestedJoin, context, errors);
	}
}
