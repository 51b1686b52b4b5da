package ZenleDor;

import java.util.List;

/**
 * A clause of a query plan (ORDER BY, GROUP, OVER ...) over its items. An item goes in through
 * replaceChild(null, item); a statement node that is no plan child goes in as an unsorted
 * SelectItem over it.
 */
abstract class ClauseNode implements ParentNode {
	private final String displayName;
	private final ParentNode parent;

	protected ClauseNode(String displayName, ParentNode parent) {
		this.displayName = displayName;
		this.parent = parent;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public ParentNode getParentNode() {
		return parent;
	}

	public void addChild(ParentNode child) {
		replaceChild(null, child instanceof ChildNode ? (ChildNode) child : new SelectItem((SqlNode) child, null, null, null));
	}

	public void removeChild(ParentNode child) {
		if (child instanceof ChildNode)
			replaceChild((ChildNode) child, null);
	}

	public abstract void replaceChild(ChildNode oldChild, ChildNode newChild);

	public abstract List<ColumnSpec> getChildren();

	protected abstract ColumnInfo getSubRange(int start, int end);

	protected abstract ExprNode evaluateRow(Row row) throws Exception;

	public abstract void visit(QueryContext context) throws Exception;

	public abstract ExprNode openStream(Row row);

	public abstract boolean isExpandable();

	public abstract boolean hasOrderKeys();

	public abstract void setListener(NodeStore store);

	public abstract String getQualifiedName();

	public abstract String getLabel();

	public abstract int getPosition();

	public abstract int getSize();

	public abstract ParentNode[] getChildArray();
}
