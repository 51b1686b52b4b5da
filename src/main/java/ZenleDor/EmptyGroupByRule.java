package ZenleDor;

import java.util.List;

/**
 * Drops the literals of a GROUP BY, which group nothing.
 */
class EmptyGroupByRule extends QueryRewriter {
	EmptyGroupByRule(VisitContext context, List<Exception> errors) {
		super(RuleType.EmptyGroupBy, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		((QueryNode) query).groupBy.removeIf(item -> item instanceof FieldValue);
	}
}
