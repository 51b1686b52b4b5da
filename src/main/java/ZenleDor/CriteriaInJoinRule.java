package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves each WHERE comparison between columns of two tables into the ON condition of the INNER
 * JOIN that joins the later of the two.
 */
class CriteriaInJoinRule extends QueryRewriter {
	CriteriaInJoinRule(VisitContext context, List<Exception> errors) {
		super(RuleType.CriteriaInJoin, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		List<SqlExpression> rest = new ArrayList<SqlExpression>();
		for (SqlExpression c : TreeUtils.conjuncts(q.getWhere())) {
			JoinItem join = joinOf(q, c);
			if (join == null) {
				rest.add(c);
				continue;
			}
			q.table = TreeUtils.replaceJoinItem(q.table, join, new JoinItem("INNER", join.getTable(), (SqlExpression) TreeUtils.andWith(join.getCondition(), c), join.getParams(), join.getFlags()));
		}
		q.setWhere(TreeUtils.and(rest));
	}

	/** The INNER JOIN of the later of the two tables whose columns the comparison compares, or null. */
	private static JoinItem joinOf(ExtendedSelectQuery q, SqlExpression c) {
		ColumnKey[] ab = TreeUtils.comparedTables(q.table, c);
		if (ab == null)
			return null;
		JoinItem later = null;
		for (JoinItem join : q.getJoinItems())
			if (join.getTable() == ab[0] || join.getTable() == ab[1])
				later = join;
		return later != null && later.getJoinType().equals("INNER") ? later : null;
	}
}
