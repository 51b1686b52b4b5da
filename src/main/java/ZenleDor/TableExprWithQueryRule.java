package ZenleDor;

import java.util.List;

/**
 * Inlines derived tables into the queries that read them (see NormalizationVisitor).
 */
class TableExprWithQueryRule extends QueryRewriter {
	TableExprWithQueryRule(RuleType type, VisitContext context, List<Exception> errors) {
		super(type, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		new NormalizationVisitor(null, errors).executeWithParent(query, context);
	}
}
