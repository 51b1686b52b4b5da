package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the conditions of an INNER JOIN's ON that are not equalities to the WHERE (a join with no
 * equality left becomes a CROSS JOIN).
 */
class EquiInnerJoinRule extends QueryRewriter {
	EquiInnerJoinRule(VisitContext context, List<Exception> errors) {
		super(RuleType.EquiInnerJoin, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		for (JoinItem join : q.getJoinItems()) {
			if (!join.getJoinType().equals("INNER"))
				continue;
			List<SqlExpression> equal = new ArrayList<SqlExpression>();
			List<SqlExpression> other = new ArrayList<SqlExpression>();
			for (SqlExpression c : TreeUtils.conjuncts(join.getCondition()))
				(c instanceof CompareExpression && ((CompareExpression) c).getOperator() == ComparisonOperator.EQUAL ? equal : other).add(c);
			if (other.isEmpty())
				continue;
			q.table = TreeUtils.replaceJoinItem(q.table, join, new JoinItem(equal.isEmpty() ? "CROSS" : "INNER", join.getTable(), TreeUtils.and(equal), join.getParams(), join.getFlags()));
			q.setWhere((SqlExpression) TreeUtils.andWith(q.getWhere(), TreeUtils.and(other)));
		}
	}
}
