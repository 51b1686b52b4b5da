package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a WHERE condition `x IN (SELECT y FROM ...)` into `INNER JOIN (SELECT DISTINCT y FROM ...) sq1
 * ON x = sq1.y`, and `x NOT IN (...)` into a LEFT JOIN with `sq1.y IS NULL` in its place.
 */
class SemiAntiJoinInRule extends QueryRewriter {
	SemiAntiJoinInRule(VisitContext context, List<Exception> errors) {
		super(RuleType.SemiAntiJoinIN, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ExtendedSelectQuery q = (ExtendedSelectQuery) query;
		List<SqlExpression> rest = new ArrayList<SqlExpression>();
		int n = 0;
		for (SqlExpression c : TreeUtils.conjuncts(q.getWhere())) {
			QueryNode sub = c instanceof ComparisonExpression && ((ComparisonExpression) c).getRight() instanceof SubSelectExpression
					? ((SubSelectExpression) ((ComparisonExpression) c).getRight()).getSubSelect() : null;
			ComparisonOperator op = sub == null ? null : ((ComparisonExpression) c).getOperator();
			if ((op != ComparisonOperator.IN && op != ComparisonOperator.NOT_IN) || !(sub instanceof ExtendedSelectQuery) || sub.columns == null || sub.columns.size() != 1) {
				rest.add(c);
				continue;
			}
			InputField y = sub.columns.get(0);
			String alias = "sq" + ++n;
			ColumnRef column = new ColumnRef(alias, y.hasAlias() ? y.getAlias() : y.getName(), null);
			sub.distinct = true;
			q.table = TreeUtils.rebuildJoin(q.table, new ColumnKey(sub, alias), op == ComparisonOperator.IN ? "INNER" : "LEFT", 0, null,
					new ComparisonExpression(((ComparisonExpression) c).getLeft(), ComparisonOperator.EQUAL, column));
			if (op == ComparisonOperator.NOT_IN)
				rest.add(new ComparisonExpression(column, ComparisonOperator.IS, new FieldValue(Value.nullValue())));
		}
		q.setWhere(TreeUtils.and(rest));
	}
}
