package ZenleDor;

import java.util.List;

/**
 * Pushes NOT down into the conditions of each query (WHERE, HAVING, ON; see ConditionNormalizer), so
 * that every leaf of an AND or OR is a comparison where the operator has an inverse.
 */
class CriteriaWithNotRule extends QueryRewriter {
	CriteriaWithNotRule(VisitContext context, List<Exception> errors) {
		super(RuleType.CriteriaWithNot, context, errors);
	}

	@Override
	protected boolean isApplicable(SelectQuery query) {
		return !(query instanceof UnionStatement);
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		ConditionNormalizer normalizer = new ConditionNormalizer();
		if (query.where != null)
			query.where = normalizer.normalize(query.where);
		if (!(query instanceof QueryNode))
			return;
		QueryNode q = (QueryNode) query;
		if (q.having != null)
			q.having = normalizer.normalize(q.having);
		for (JoinItem join : q.getJoinItems())
			if (join.getCondition() != null)
				q.table = TreeUtils.replaceJoinItem(q.table, join, new JoinItem(join.getJoinType(), join.getTable(), normalizer.normalize(join.getCondition()), join.getParams(), join.getFlags()));
	}
}
