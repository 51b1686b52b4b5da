package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a WHERE condition `EXISTS (SELECT ... FROM s WHERE c)` into `INNER JOIN (SELECT DISTINCT s.k
 * FROM s WHERE r) AS s ON s.k = x`, where c is `s.k = x` (x naming no column of s) AND r, so that each
 * outer row is given once; and `NOT EXISTS (...)` into `LEFT JOIN s ON c` with `s.k IS NULL` in its
 * place, k being the first column of s that c names. The subquery reads one table and has no GROUP BY;
 * an EXISTS whose c compares s with the outer query otherwise than by such equalities stays.
 */
class SemiAntiJoinExistsRule extends QueryRewriter {
	SemiAntiJoinExistsRule(VisitContext context, List<Exception> errors) {
		super(RuleType.SemiAntiJoinEXISTS, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		List<SqlExpression> rest = new ArrayList<SqlExpression>();
		for (SqlExpression c : TreeUtils.conjuncts(q.getWhere())) {
			boolean not = c instanceof NotExpression;
			SqlNode e = not ? ((NotExpression) c).getOperand() : c;
			QueryNode sub = e instanceof EmptyClause ? ((EmptyClause) e).getSubquery() : null;
			ColumnRef key = sub instanceof ExtendedSelectQuery ? keyOf(sub) : null;
			List<SqlExpression> on = new ArrayList<SqlExpression>();
			if (key == null || sub.table.hasJoins() || sub.table.isDerived() || !sub.groupBy.isEmpty() || (!not && !toDistinctKeys(sub, key.getQualifier(), on))) {
				rest.add(c);
				continue;
			}
			q.table = TreeUtils.rebuildJoin(q.table, not ? sub.table : new ColumnKey(sub, key.getQualifier()), not ? "LEFT" : "INNER", 0, null, not ? sub.where : TreeUtils.and(on));
			if (not)
				rest.add(new ComparisonExpression(key, ComparisonOperator.IS, new FieldValue(Value.nullValue())));
		}
		q.setWhere(TreeUtils.and(rest));
	}

	/**
	 * Makes the subquery `SELECT DISTINCT` of the columns of its table that its WHERE compares with `=` to
	 * the outer query, keeping the rest of its WHERE, and lists those comparisons in on; false, with the
	 * subquery as it was, where another condition names an outer column or none compares.
	 */
	private static boolean toDistinctKeys(QueryNode sub, String table, List<SqlExpression> on) {
		List<SqlExpression> inner = new ArrayList<SqlExpression>();
		SqlList<InputField> keys = new SqlList<InputField>();
		for (SqlExpression w : TreeUtils.conjuncts(sub.where)) {
			if (!names(w, table, true)) {
				inner.add(w);
				continue;
			}
			CompareExpression eq = w instanceof CompareExpression ? (CompareExpression) w : null;
			boolean swap = eq != null && eq.getRight() instanceof ColumnValue && !names(eq.getRight(), table, true);
			SqlNode own = eq == null ? null : swap ? eq.getRight() : eq.getLeft();
			SqlNode other = eq == null ? null : swap ? eq.getLeft() : eq.getRight();
			if (eq == null || eq.getOperator() != ComparisonOperator.EQUAL || !(own instanceof ColumnValue) || names(own, table, true) || names(other, table, false))
				return false;
			ColumnRef key = new ColumnRef(table, ((ColumnValue) own).getName(), null);
			if (keys.stream().noneMatch(k -> k.getName().equalsIgnoreCase(key.getName())))
				keys.add(key);
			on.add(new ComparisonExpression(key, ComparisonOperator.EQUAL, (ArgumentNode) other));
		}
		if (on.isEmpty())
			return false;
		sub.columns = keys;
		sub.distinct = true;
		sub.where = TreeUtils.and(inner);
		return true;
	}

	/** True where the node names a column of the outer query (outer), or of the subquery's table (an unqualified name is one). */
	private static boolean names(SqlNode node, String table, boolean outer) {
		for (SqlNode n : TreeUtils.nodes(node))
			if (n instanceof ColumnValue && outer == (((ColumnValue) n).getQualifier() != null && !((ColumnValue) n).getQualifier().equalsIgnoreCase(table)))
				return true;
		return false;
	}

	/** The first column of the subquery's table that its WHERE names, qualified by the table. */
	private static ColumnRef keyOf(QueryNode sub) {
		String table = sub.table.getAlias() != null ? sub.table.getAlias() : sub.table.getName();
		ColumnValue column = TreeUtils.columnOf(sub.where, table);
		return column == null ? null : new ColumnRef(table, column.getName(), null);
	}
}
