/*
 * Rewrites a query whose only column is COUNT(DISTINCT column), with no GROUP BY and no joins,
 * into a plain COUNT over a DISTINCT subquery that takes over the original table and WHERE.
 */
package ZenleDor;

import java.util.List;

/**
 * Turns `SELECT COUNT(DISTINCT x) FROM t WHERE w` into `SELECT COUNT(x) FROM (SELECT DISTINCT x FROM t
 * WHERE w) t`.
 */
class CountDistinctRule extends QueryRewriter {
	CountDistinctRule(VisitContext context, List<Exception> errors) {
		super(RuleType.Count_Distinct, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		if (q.columns == null || q.columns.size() != 1 || !(q.columns.get(0) instanceof AggregateExpression) || !q.groupBy.isEmpty() || q.table.hasJoins())
			return;
		AggregateExpression count = (AggregateExpression) q.columns.get(0);
		if (!count.getName().equalsIgnoreCase("COUNT") || !count.isDistinct() || !(count.getArgument() instanceof ColumnRef))
			return;
		SqlList<InputField> column = new SqlList<InputField>();
		column.add((ColumnRef) count.getArgument());
		ExtendedSelectQuery inner = new ExtendedSelectQuery(column);
		inner.distinct = true;
		inner.table = q.table;
		inner.where = q.where;
		// The subquery is named by the table's alias, or by its name when it has none, so that
		// outer references such as t.x still resolve; the WHERE now lives inside it and is cleared
		// outside.
		q.table = new ColumnKey(inner, q.table.getAlias() != null ? q.table.getAlias() : q.table.getName());
		q.where = null;
		// The new aggregate keeps its name, arguments and alias but drops distinct, so
		// COUNT(DISTINCT x) AS n becomes COUNT(x) AS n.
		q.columns.set(0, new AggregateExpression(count.getName(), false, count.getArguments()).withAlias(count.getAlias()));
	}
}
