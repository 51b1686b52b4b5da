package ZenleDor;

import java.util.List;

/**
 * Rewrites the calls of each query with the rewriter of its mode: POSITION to LOCATE (FUNCTION),
 * COALESCE to CASE (CORE).
 */
class FunctionSubstitutionRule extends QueryRewriter {
	private final SubstitutionMode mode;

	FunctionSubstitutionRule(RuleType type, VisitContext context, List<Exception> errors, SubstitutionMode mode) {
		super(type, context, errors);
		this.mode = mode;
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		ExpressionRewriter rewriter = mode == SubstitutionMode.FUNCTION ? new PositionToLocateRewriter() : new CoalesceRewriter();
		TreeUtils.replaceAll(query, (ParamVisitor<SqlNode, Object>) (expr, arg) -> {
			SqlNode node = expr.getNode();
			return node instanceof InputField && rewriter.canRewrite((InputField) node) ? rewriter.rewrite((InputField) node) : node;
		});
	}
}
