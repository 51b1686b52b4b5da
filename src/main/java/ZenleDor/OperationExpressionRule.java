package ZenleDor;

import java.util.List;

/**
 * The statement model holds no arithmetic expressions: it has no arithmetic operators, so this rule finds nothing to rewrite.
 */
class OperationExpressionRule extends QueryRewriter {
	OperationExpressionRule(VisitContext context, List<Exception> errors) {
		super(RuleType.OperationExpression, context, errors);
	}
}
