package ZenleDor;

import java.sql.Types;

/**
 * A node of a metadata tree, named, with the metadata expression bound to it; it describes itself
 * as a column (createNode).
 */
public abstract class MetadataNode implements ParentNode {
	private final String name;
	private final ParentNode parent;
	private SqlExpression bound;

	protected MetadataNode(String name, ParentNode parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public ParentNode getParentNode() {
		return parent;
	}

	public void bindMetadata(SqlExpression metadata) {
		bound = metadata;
	}

	/** The bound metadata's text, else the node's name. */
	public String getText() {
		return bound != null ? bound.toSql() : name;
	}

	/** The type of the column the metadata is bound to; text where it is bound to none. */
	public int getDataType() {
		ColumnInfo column = bound instanceof InputField ? ((InputField) bound).getColumnInfo() : null;
		return column == null ? Types.VARCHAR : column.getDataType();
	}

	public String getTypeName() {
		return TypeMapper.mapType(getDataType());
	}

	protected abstract NodeInfo createNode(int index, int parentIndex);
}
