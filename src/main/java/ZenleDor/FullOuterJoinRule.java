package ZenleDor;

import java.util.List;

/**
 * Turns `SELECT items FROM a FULL JOIN b ON c WHERE w` into `SELECT * FROM (SELECT items FROM a LEFT
 * JOIN b ON c WHERE w UNION ALL SELECT items FROM b LEFT JOIN a ON c WHERE w AND a.k IS NULL) a`, k
 * being the first column of a that c names, where the select list is given and there is no GROUP BY,
 * HAVING, ORDER BY or DISTINCT.
 */
class FullOuterJoinRule extends QueryRewriter {
	FullOuterJoinRule(VisitContext context, List<Exception> errors) {
		super(RuleType.FullOuterJoin, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		JoinItem full = q.table.getJoin();
		if (full == null || !full.getJoinType().equals("FULL") || full.getTable().hasJoins() || q.columns == null || !q.groupBy.isEmpty() || q.having != null
				|| !q.orderBy.isEmpty() || q.distinct)
			return;
		ColumnKey a = q.table.withJoin(null);
		ColumnKey b = full.getTable();
		String name = a.getAlias() != null ? a.getAlias() : a.getName();
		ColumnValue key = TreeUtils.columnOf(full.getCondition(), name);
		if (key == null)
			return;
		QueryNode left = side(q, a.withJoin(new JoinItem("LEFT", b, full.getCondition(), full.getParams(), full.getFlags())));
		QueryNode right = side(q, b.withJoin(new JoinItem("LEFT", a, full.getCondition(), full.getParams(), full.getFlags())));
		right.where = (SqlExpression) TreeUtils.andWith(q.where, new ComparisonExpression(key, ComparisonOperator.IS, new FieldValue(Value.nullValue())));
		q.table = new ColumnKey(new UnionStatement(left, true, right), name);
		q.columns = null;
		q.where = null;
	}

	private static QueryNode side(ExtendedSelectQuery q, ColumnKey from) {
		ExtendedSelectQuery side = new ExtendedSelectQuery(q.columns);
		side.table = from;
		side.where = q.where;
		return side;
	}
}
