package ZenleDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Walks and rebuilds the trees of a statement: conditions, operands and join chains. A rebuild
 * leaves the given nodes as they are and makes new ones where something changed.
 */
public class TreeUtils {
	/** The operands of a node (a CASE call may hold a null); a subquery's nodes are not its operands. */
	static List<SqlNode> children(SqlNode node) {
		if (node instanceof BinaryExpression)
			return Arrays.asList(((BinaryExpression) node).getLeft(), ((BinaryExpression) node).getRight());
		if (node instanceof CompareExpression)
			return Arrays.asList(((CompareExpression) node).getLeft(), ((CompareExpression) node).getRight());
		if (node instanceof NotExpression)
			return Arrays.asList((SqlNode) ((NotExpression) node).getOperand());
		if (node instanceof FunctionCall && !(node instanceof SubSelectExpression))
			return new ArrayList<SqlNode>(((FunctionCall) node).getArguments());
		if (node instanceof ValueList)
			return Arrays.asList((SqlNode[]) ((ValueList) node).getValues());
		return new ArrayList<SqlNode>();
	}

	/** A node of the same kind as the given one, over other operands. */
	@SuppressWarnings("unchecked")
	static SqlNode rebuild(SqlNode node, List<SqlNode> operands) {
		if (node instanceof LogicalExpression)
			return new LogicalExpression((ArgumentNode) operands.get(0), ((LogicalExpression) node).getOperator(), (ArgumentNode) operands.get(1));
		if (node instanceof BinaryExpression)
			return new BinaryExpression(operands.get(0), ((BinaryExpression) node).getOperator(), operands.get(1));
		if (node instanceof ComparisonExpression)
			return new ComparisonExpression((ArgumentNode) operands.get(0), ((ComparisonExpression) node).getOperator(), (ArgumentNode) operands.get(1));
		if (node instanceof CompareExpression)
			return new CompareExpression(operands.get(0), ((CompareExpression) node).getOperator(), operands.get(1));
		if (node instanceof NotExpression)
			return new NotExpression((ArgumentNode) operands.get(0));
		if (node instanceof FunctionCall)
			return ((FunctionCall) node).withArguments((List) operands);
		if (node instanceof ValueList)
			return new ValueList((List) operands);
		return node;
	}

	/**
	 * The tree with each node, operands first, handed to the visitor, which gives the node to put in
	 * its place. Where nothing changed, the same node comes back.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SqlNode replace(SqlNode node, Object arg, ParamVisitor visitor) throws Exception {
		if (node == null)
			return null;
		List<SqlNode> operands = new ArrayList<SqlNode>();
		boolean changed = false;
		for (SqlNode operand : children(node)) {
			SqlNode replaced = replace(operand, arg, visitor);
			changed |= replaced != operand;
			operands.add(replaced);
		}
		return (SqlNode) visitor.visit(new ParamExpression(changed ? rebuild(node, operands) : node), arg);
	}

	/** left AND right; either alone when the other is null. */
	public static SqlNode andWith(SqlExpression left, SqlNode right) {
		if (left == null || right == null)
			return left == null ? right : left;
		return new LogicalExpression(left, LogicalOperator.And, (ArgumentNode) right);
	}

	/** The conditions an AND tree joins. */
	static List<SqlExpression> conjuncts(SqlExpression condition) {
		List<SqlExpression> all = new ArrayList<SqlExpression>();
		if (condition instanceof BinaryExpression && ((BinaryExpression) condition).getOperator() == LogicalOperator.And) {
			all.addAll(conjuncts((SqlExpression) ((BinaryExpression) condition).getLeft()));
			all.addAll(conjuncts((SqlExpression) ((BinaryExpression) condition).getRight()));
		} else if (condition != null) {
			all.add(condition);
		}
		return all;
	}

	/** The conditions joined by AND, or null when there are none. */
	static SqlExpression and(List<SqlExpression> conditions) {
		SqlExpression all = null;
		for (SqlExpression c : conditions)
			all = (SqlExpression) andWith(all, c);
		return all;
	}

	/** The chain of source with one more join at its end. */
	public static ColumnKey rebuildJoin(ColumnKey source, ColumnKey table, String joinType, int flags, SqlList<SqlNode> params, SqlExpression condition) {
		if (!source.hasJoins())
			return source.withJoin(new JoinItem(joinType, table, condition, params, flags));
		JoinItem join = source.getJoin();
		return source.withJoin(new JoinItem(join.getJoinType(), rebuildJoin(join.getTable(), table, joinType, flags, params, condition), join.getCondition(), join.getParams(), join.getFlags()));
	}

	/** The chain from head with the link old replaced. */
	public static ColumnKey replaceJoinItem(ColumnKey head, JoinItem old, JoinItem replacement) {
		if (head.getJoin() == old)
			return head.withJoin(replacement);
		if (!head.hasJoins())
			return head;
		JoinItem join = head.getJoin();
		return head.withJoin(new JoinItem(join.getJoinType(), replaceJoinItem(join.getTable(), old, replacement), join.getCondition(), join.getParams(), join.getFlags()));
	}

	public static ColumnKey replaceJoin(ColumnKey head, JoinItem old, JoinItem replacement) {
		return replaceJoinItem(head, old, replacement);
	}

	/** Rebuilds every clause of the query (select list, join conditions, WHERE, GROUP BY, HAVING, ORDER BY) with the visitor. */
	@SuppressWarnings("rawtypes")
	static void replaceAll(SelectQuery q, ParamVisitor visitor) throws Exception {
		for (int i = 0; q.columns != null && i < q.columns.size(); i++)
			q.columns.set(i, (InputField) replace(q.columns.get(i), null, visitor));
		q.where = (SqlExpression) replace(q.where, null, visitor);
		if (!(q instanceof QueryNode))
			return;
		QueryNode n = (QueryNode) q;
		for (JoinItem join : n.getJoinItems()) {
			SqlExpression condition = (SqlExpression) replace(join.getCondition(), null, visitor);
			if (condition != join.getCondition())
				n.table = replaceJoinItem(n.table, join, new JoinItem(join.getJoinType(), join.getTable(), condition, join.getParams(), join.getFlags()));
		}
		for (int i = 0; i < n.groupBy.size(); i++)
			n.groupBy.set(i, replace(n.groupBy.get(i), null, visitor));
		n.having = (SqlExpression) replace(n.having, null, visitor);
		for (int i = 0; i < n.orderBy.size(); i++) {
			SelectItem item = n.orderBy.get(i);
			SqlNode node = replace(item.getNode(), null, visitor);
			if (node != item.getNode())
				n.orderBy.set(i, new SelectItem(node, item.getAliasName(), item.getSortOrder(), item.getNullOrder()));
		}
	}

	/** The table of the chain that the name (an alias, or the name of a table without one) stands for. */
	static ColumnKey findTable(ColumnKey head, String name) {
		for (ColumnKey t = head; t != null; t = t.hasJoins() ? t.getJoin().getTable() : null)
			if (StringUtils.equalsIgnoreCase(t.getAlias() != null ? t.getAlias() : t.getName(), name))
				return t;
		return null;
	}

	/** The two tables of the chain whose columns a comparison of two columns compares, or null when it compares no two of them. */
	static ColumnKey[] comparedTables(ColumnKey head, SqlExpression c) {
		if (!(c instanceof CompareExpression) || !(((CompareExpression) c).getLeft() instanceof ColumnValue) || !(((CompareExpression) c).getRight() instanceof ColumnValue))
			return null;
		ColumnKey a = findTable(head, ((ColumnValue) ((CompareExpression) c).getLeft()).getQualifier());
		ColumnKey b = findTable(head, ((ColumnValue) ((CompareExpression) c).getRight()).getQualifier());
		return a == null || b == null || a == b ? null : new ColumnKey[] { a, b };
	}

	/** The first column of the condition that the table (an alias, or the name of a table without one) qualifies, or null. */
	static ColumnValue columnOf(SqlNode condition, String table) {
		for (SqlNode node : nodes(condition))
			if (node instanceof ColumnValue && StringUtils.equalsIgnoreCase(((ColumnValue) node).getQualifier(), table))
				return (ColumnValue) node;
		return null;
	}

	/** The node and all nodes under it, not those of subqueries. */
	static List<SqlNode> nodes(SqlNode node) {
		List<SqlNode> all = new ArrayList<SqlNode>();
		if (node != null) {
			all.add(node);
			for (SqlNode operand : children(node))
				all.addAll(nodes(operand));
		}
		return all;
	}

	/** The nodes of a query's own clauses: select list, join conditions, WHERE, GROUP BY, HAVING, ORDER BY. */
	static List<SqlNode> nodes(SelectQuery q) {
		List<SqlNode> all = new ArrayList<SqlNode>();
		for (InputField field : q.getItems())
			all.addAll(nodes(field));
		if (q instanceof QueryNode)
			for (JoinItem join : ((QueryNode) q).getJoinItems())
				all.addAll(nodes(join.getCondition()));
		all.addAll(nodes(q.where));
		if (q instanceof QueryNode) {
			QueryNode n = (QueryNode) q;
			for (SqlNode item : n.groupBy)
				all.addAll(nodes(item));
			all.addAll(nodes(n.having));
			for (SelectItem item : n.orderBy)
				all.addAll(nodes(item.getNode()));
		}
		return all;
	}

	/** The query and the queries in it (UNION sides, derived tables, subqueries, an INSERT's source), inner ones first. */
	static List<SelectQuery> queries(SelectQuery q) {
		List<SelectQuery> all = new ArrayList<SelectQuery>();
		if (q instanceof UnionStatement) {
			all.addAll(queries(((UnionStatement) q).getLeft()));
			all.addAll(queries(((UnionStatement) q).getRight()));
		}
		if (q instanceof ActionQuery && ((ActionQuery) q).getSourceQuery() != null)
			all.addAll(queries(((ActionQuery) q).getSourceQuery()));
		for (ColumnKey t = q.table; t != null; t = t.hasJoins() ? t.getJoin().getTable() : null)
			if (t.isDerived())
				all.addAll(queries(t.getQuery()));
		for (SqlNode node : nodes(q)) {
			if (node instanceof SubSelectExpression)
				all.addAll(queries(((SubSelectExpression) node).getSubSelect()));
			else if (node instanceof EmptyClause)
				all.addAll(queries(((EmptyClause) node).getSubquery()));
		}
		all.add(q);
		return all;
	}
}
