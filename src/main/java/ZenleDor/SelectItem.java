package ZenleDor;

/**
 * An ORDER BY item: the expression, an alias (none in ORDER BY), the direction and where nulls
 * go (null: as the source sorts them).
 */
public class SelectItem {
	private final SqlNode node;
	private final String aliasName;
	private final SortDirection sortOrder;
	private final Boolean nullsFirst;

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

	public SortDirection getSortOrder() {
		return sortOrder;
	}

	public SortDirection getDirection() {
		return getSortOrder();
	}

	public Boolean getNullOrder() {
		return nullsFirst;
	}

	public String toSql() {
		return node.toSql() + (sortOrder == SortDirection.Desc ? " DESC" : "");
	}
}
