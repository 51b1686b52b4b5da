package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the tables of `FROM a, b` into joins, as its type says: CROSS JOIN, NATURAL JOIN, or INNER
 * JOIN on the WHERE comparisons between a column of the joined table and a column of a table
 * before it (CROSS JOIN when there is none). ImplicitCommaJoin leaves them as they are.
 */
class ImplicitJoinRule extends QueryRewriter {
	private final RuleType type;

	ImplicitJoinRule(RuleType type, VisitContext context, List<Exception> errors) {
		super(type, context, errors);
		this.type = type;
	}

	@Override
	protected void visitNode(SelectQuery query) throws Exception {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		if (type == RuleType.ImplicitCommaJoin)
			return;
		for (JoinItem join : q.getJoinItems()) {
			if (!join.getJoinType().equals(","))
				continue;
			String joinType = type == RuleType.ImplicitNaturalJoin ? "NATURAL" : "CROSS";
			SqlExpression on = null;
			if (type == RuleType.ImplicitInnerJoin) {
				List<SqlExpression> rest = new ArrayList<SqlExpression>();
				List<SqlExpression> joining = new ArrayList<SqlExpression>();
				for (SqlExpression c : TreeUtils.conjuncts(q.getWhere()))
					(joins(q.table, join.getTable(), c) ? joining : rest).add(c);
				on = TreeUtils.and(joining);
				if (on != null) {
					joinType = "INNER";
					q.setWhere(TreeUtils.and(rest));
				}
			}
			q.table = TreeUtils.replaceJoinItem(q.table, join, new JoinItem(joinType, join.getTable(), on, join.getParams(), join.getFlags()));
		}
	}

	/** True for a comparison of a column of the table with a column of a table before it. */
	private static boolean joins(ColumnKey head, ColumnKey table, SqlExpression c) {
		ColumnKey[] ab = TreeUtils.comparedTables(head, c);
		return ab != null && (ab[0] == table || ab[1] == table) && before(head, ab[0] == table ? ab[1] : ab[0], table);
	}

	private static boolean before(ColumnKey head, ColumnKey earlier, ColumnKey table) {
		for (ColumnKey t = head; t != table; t = t.getJoin().getTable())
			if (t == earlier)
				return true;
		return false;
	}
}
