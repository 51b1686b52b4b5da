package ZenleDor;

import java.util.List;

/**
 * Turns SELECT DISTINCT into a GROUP BY of the select list, where the query has no aggregate and
 * no GROUP BY of its own.
 */
class DistinctRule extends QueryRewriter {
	DistinctRule(VisitContext context, List<Exception> errors) {
		super(RuleType.Distinct, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		if (!q.distinct || q.columns == null || !q.groupBy.isEmpty() || SelectListCheck.hasAggregate(q.getFilters()))
			return;
		for (InputField item : q.columns)
			q.groupBy.add(item.withAlias(null));
		q.distinct = false;
	}
}
