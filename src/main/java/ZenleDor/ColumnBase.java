package ZenleDor;

/**
 * A column node of a query plan (see ParamNode); as a value it holds the column's value of the
 * current row. A column named with a table name is qualified.
 */
public abstract class ColumnBase implements ParamNode, ExprNode {
	private final ArgumentNode original;
	private final ArgumentNode target;
	private String columnName;
	private ColumnKey parentKey;
	private final String alias;
	private final String tableName;
	private DatabaseObject owner;
	private boolean pseudoColumn;
	private ColumnInfo valueInfo;
	private Object value;

	protected ColumnBase(ArgumentNode original, ArgumentNode target, String columnName, ColumnKey parentKey, String alias, String tableName, DatabaseObject owner) {
		this.original = original;
		this.target = target;
		this.columnName = columnName;
		this.parentKey = parentKey;
		this.alias = alias;
		this.tableName = tableName;
		this.owner = owner;
	}

	/** Takes the other node's names where this one may take them. */
	public abstract void mergeFrom(ParamNode node) throws Exception;

	/** A copy of the node, of its own class. */
	protected abstract ColumnBase copy() throws Exception;

	/** Appends the column's name as the source reads it, with its table's where it has one. */
	public abstract StringBuilder appendQualifiedName(StringBuilder buffer) throws Exception;

	/** Forgets what the node kept of the rows it read. */
	public abstract void clearState();

	public ArgumentNode getOriginal() {
		return original;
	}

	public ArgumentNode getTarget() {
		return target;
	}

	public SqlNode getTargetValue() {
		return target;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return alias;
	}

	/** The alias, else the column's name. */
	public String getLabel() {
		return alias != null ? alias : columnName;
	}

	public String getTableName() {
		return tableName;
	}

	public ColumnKey getParentKey() {
		return parentKey;
	}

	public void setParentKey(ColumnKey parentKey) {
		this.parentKey = parentKey;
	}

	public ColumnKey getSourceKey() {
		return getParentKey();
	}

	public ColumnKey getTable() {
		return getParentKey();
	}

	public DatabaseObject getOwner() {
		return owner;
	}

	public void setOwner(DatabaseObject owner) {
		this.owner = owner;
	}

	public DatabaseObject getParentObject() {
		return getOwner();
	}

	public boolean isPseudoColumn() {
		return pseudoColumn;
	}

	public void setPseudoColumn(boolean pseudoColumn) {
		this.pseudoColumn = pseudoColumn;
	}

	public boolean isQualified() {
		return !ValueUtils.isEmpty(tableName);
	}

	public ColumnInfo getValueInfo() {
		return valueInfo;
	}

	public void setValueInfo(ColumnInfo valueInfo) {
		this.valueInfo = valueInfo;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
