package ZenleDor;

/**
 * An ORDER BY item: the expression, an alias (none in ORDER BY), the direction and where nulls
 * go (null: as the source sorts them). In a query plan it is a child of the ORDER BY clause that
 * holds the item's value of the current row.
 */
public class SelectItem implements ExprChildNode {
	private final SqlNode node;
	private final String aliasName;
	private final SortDirection sortOrder;
	private final Boolean nullsFirst;
	private Object value;

	public SelectItem(SqlNode node, String aliasName, SortDirection sortOrder, Boolean nullsFirst) {
		this.node = node;
		this.aliasName = aliasName;
		this.sortOrder = sortOrder;
		this.nullsFirst = nullsFirst;
	}

	public SqlNode getNode() {
		return node;
	}

	public String getAliasName() {
		return aliasName;
	}

	public SqlNode getExpression() {
		return getNode();
	}

	public SortDirection getSortOrder() {
		return sortOrder;
	}

	public SortDirection getDirection() {
		return getSortOrder();
	}

	public Boolean getNullOrder() {
		return nullsFirst;
	}

	/** True only where NULLS FIRST was given. */
	public boolean isNullsFirst() {
		return Boolean.TRUE.equals(nullsFirst);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toSql() {
		return node.toSql() + (sortOrder == SortDirection.Desc ? " DESC" : "");
	}
}
