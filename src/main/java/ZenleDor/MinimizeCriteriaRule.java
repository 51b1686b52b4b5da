/*
 * A rewrite rule that removes AND-repeated conditions from the WHERE and HAVING clauses of each
 * visited query.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the conditions an AND repeats, in WHERE and HAVING.
 */
class MinimizeCriteriaRule extends QueryRewriter {
	MinimizeCriteriaRule(VisitContext context, List<Exception> errors) {
		super(RuleType.MinimizeCriteria, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		QueryNode q = (QueryNode) query;
		q.where = minimized(q.where);
		q.having = minimized(q.having);
	}

	private static SqlExpression minimized(SqlExpression condition) {
		List<SqlExpression> kept = new ArrayList<SqlExpression>();
		List<String> texts = new ArrayList<String>();
		for (SqlExpression c : TreeUtils.conjuncts(condition)) {
			// Repeats are found by SQL text, so "a = 1 AND b = 2 AND a = 1" becomes "a = 1 AND b =
			// 2". Conditions that are equal in meaning but written differently both stay.
			if (!texts.contains(c.toSql())) {
				texts.add(c.toSql());
				kept.add(c);
			}
		}
		// When nothing was dropped, the original condition object is returned untouched.
		return kept.size() == TreeUtils.conjuncts(condition).size() ? condition : TreeUtils.and(kept);
	}
}
