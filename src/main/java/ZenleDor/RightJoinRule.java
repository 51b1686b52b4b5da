package ZenleDor;

import java.util.List;

/**
 * Turns `a RIGHT JOIN b ON c` at the head of a FROM clause into `b LEFT JOIN a ON c`; the joins after
 * b follow a.
 */
class RightJoinRule extends QueryRewriter {
	RightJoinRule(VisitContext context, List<Exception> errors) {
		super(RuleType.RightJoin, context, errors);
	}

	@Override
	protected void visitNode(SelectQuery query) {
		ColumnKey a = query.table;
		JoinItem right = a.getJoin();
		if (right == null || !right.getJoinType().equals("RIGHT"))
			return;
		ColumnKey b = right.getTable();
		query.table = b.withJoin(new JoinItem("LEFT", a.withJoin(b.getJoin()), right.getCondition(), right.getParams(), right.getFlags()));
	}
}
