package ZenleDor;

/**
 * A column of a query plan: the column it names, the table key it is read from, its alias and
 * the statement nodes it was made from (original) and whose value it gives (target).
 */
public interface ParamNode {
	ArgumentNode getOriginal();

	ArgumentNode getTarget();

	SqlNode getTargetValue();

	String getColumnName();

	String getColumnAlias();

	String getTableName();

	ColumnKey getParentKey();

	/** The key of the table the column's values come from. */
	ColumnKey getSourceKey();

	ColumnKey getTable();

	DatabaseObject getOwner();

	DatabaseObject getParentObject();

	boolean isPseudoColumn();

	/** True when the column is named with its table and is not to be overwritten by another. */
	boolean isQualified();

	ColumnInfo getValueInfo();
}
