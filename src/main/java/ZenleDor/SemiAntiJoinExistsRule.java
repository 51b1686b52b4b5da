package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a WHERE condition `EXISTS (SELECT ... FROM s WHERE c)` into `INNER JOIN s ON c`, and `NOT
 * EXISTS (...)` into `LEFT JOIN s ON c` with `s.k IS NULL` in its place, k being the first column of s
 * that c names; the subquery reads one table and has no GROUP BY.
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
			if (key == null || sub.table.hasJoins() || sub.table.isDerived() || !sub.groupBy.isEmpty()) {
				rest.add(c);
				continue;
			}
			q.table = TreeUtils.rebuildJoin(q.table, sub.table, not ? "LEFT" : "INNER", 0, null, sub.where);
			if (not)
				rest.add(new ComparisonExpression(key, ComparisonOperator.IS, new FieldValue(Value.nullValue())));
		}
		q.setWhere(TreeUtils.and(rest));
	}

	/** The first column of the subquery's table that its WHERE names, qualified by the table. */
	private static ColumnRef keyOf(QueryNode sub) {
		String table = sub.table.getAlias() != null ? sub.table.getAlias() : sub.table.getName();
		for (SqlNode node : TreeUtils.nodes(sub.where))
			if (node instanceof ColumnValue && StringUtils.equalsIgnoreCase(((ColumnValue) node).getQualifier(), table))
				return new ColumnRef(table, ((ColumnValue) node).getName(), null);
		return null;
	}
}
