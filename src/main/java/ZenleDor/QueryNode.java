package ZenleDor;

/**
 * A SELECT (or a UNION of two), also as a statement of its own, and as the source of rows to write
 * (INSERT ... SELECT): the operations hand its SQL text on to read the rows, under each of these
 * names. The normalizer reads its parts under other names: the source is the FROM table, the
 * filters are the select list, the select items the ORDER BY items, the orderings the GROUP BY
 * items and the join condition the HAVING condition.
 */
public abstract class QueryNode extends SelectQuery implements SqlStatement {
	boolean distinct;
	final SqlList<SqlNode> groupBy = new SqlList<SqlNode>();
	SqlExpression having;
	SqlList<SelectItem> orderBy = new SqlList<SelectItem>();
	SqlNode offset;

	public SelectQuery getQuery() {
		return this;
	}

	public ActionType getActionType() {
		return ActionType.SELECT;
	}

	public String getQueryText() {
		return toSql();
	}

	public String getRecords() {
		return toSql();
	}

	public String getParameterSets() {
		return toSql();
	}

	public ColumnKey getSource() {
		return getTable();
	}

	public void setSource(ColumnKey source) {
		setTable(source);
	}

	/** The select list; empty for *. */
	@SuppressWarnings("unchecked")
	public SqlList<ColumnExpression> getFilters() {
		return (SqlList) getFields();
	}

	/** The select list; an empty list selects *. */
	@SuppressWarnings("unchecked")
	public void setFilters(SqlList<ColumnExpression> filters) {
		setFields((SqlList) filters);
	}

	/** The select list; empty for *. */
	public SqlList<InputField> getFields() {
		if (columns == null)
			return new SqlList<InputField>();
		return columns;
	}

	/** Sets the select list; an empty list selects *. */
	public void setFields(ArgumentList<InputField> fields) {
		columns = null;
		if (!fields.isEmpty()) {
			columns = new SqlList<InputField>();
			columns.addAll(fields);
		}
	}

	public SqlExpression getJoinCondition() {
		return having;
	}

	public void setJoinCondition(SqlExpression condition) {
		having = condition;
	}

	/** The ORDER BY items (raw, so that callers take them as the list type they pass on). */
	public SqlList getSelectItems() {
		return orderBy;
	}

	public void setSelectItems(SqlList<SelectItem> items) {
		orderBy = items;
	}

	/** The GROUP BY items. */
	public SqlList<SqlNode> getOrderings() {
		return groupBy;
	}

	public SqlList<SqlNode> getGroupBy() {
		return groupBy;
	}

	public SqlList<SelectItem> getOrderBy() {
		return orderBy;
	}

	public void setLimit(SqlNode limit) {
		this.limit = (ArgumentNode) limit;
	}

	public ArgumentNode getOffset() {
		return (ArgumentNode) offset;
	}

	public void setOffset(SqlNode offset) {
		this.offset = offset;
	}

	/** The OFFSET, or -1 when there is none. */
	public int getRowOffset() {
		return count(offset);
	}

	/** The joins of the FROM clause, in order. */
	public ArgumentList<JoinItem> getJoinItems() {
		ArgumentList<JoinItem> joins = new ArgumentList<JoinItem>();
		for (ColumnKey t = table; t != null && t.hasJoins(); t = t.getJoin().getTable())
			joins.add(t.getJoin());
		return joins;
	}

	/** True when the FROM table is a derived table. */
	public boolean isDerived() {
		return table != null && table.isDerived();
	}

	public boolean isDistinct() {
		return distinct;
	}

	/**
	 * True when a column of the query names a table the query's FROM does not: a reference to
	 * an enclosing query.
	 */
	public boolean isCorrelated() {
		for (SqlNode node : TreeUtils.nodes(this))
			if (node instanceof ColumnValue && ((ColumnValue) node).getQualifier() != null && TreeUtils.findTable(table, ((ColumnValue) node).getQualifier()) == null)
				return true;
		return false;
	}
}
