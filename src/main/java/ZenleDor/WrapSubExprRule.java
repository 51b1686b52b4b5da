package ZenleDor;

import java.util.List;

/**
 * The statement model holds no sub-expressions to wrap: each node prints the parentheses it needs, so this rule finds nothing to rewrite.
 */
class WrapSubExprRule extends QueryRewriter {
	WrapSubExprRule(VisitContext context, List<Exception> errors) {
		super(RuleType.WrapSubExpr, context, errors);
	}
}
