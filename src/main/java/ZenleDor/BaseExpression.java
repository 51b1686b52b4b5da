package ZenleDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node of a query plan over an ordered list of children. As a key its value is its children's
 * values, compared position by position in the directions and null orders setSortOrder gives (1
 * ascending, -1 descending; a null order of 1 puts NULL before the other values, before the
 * direction applies); as a predicate it holds the values a value is matched against.
 */
abstract class BaseExpression implements ColumnSpec, ExprNode, PredicateNode, ValueSource, SortKey, Iterable<ExprNode> {
	private static long made;
	private final String name;
	private final ParentNode parent;
	private final boolean root;
	private int[] directions;
	private int[] nullOrders;
	private final ArrayList<Object> children = new ArrayList<Object>();
	private NodeStore listener;
	private int position;
	private int size;
	private boolean locked = true;
	private final long serial = ++made;

	protected BaseExpression(String name, ParentNode parent, boolean root, int[] directions, int[] nullOrders) {
		this.name = name;
		this.parent = parent;
		this.root = root;
		this.directions = directions;
		this.nullOrders = nullOrders;
	}

	protected BaseExpression(String name, ParentNode parent, boolean root) {
		this(name, parent, root, null, null);
	}

	/** A key node. */
	public static FilterGroupNode create(boolean root, String name, ParentNode parent, int[] directions, int[] nullOrders) {
		return new FilterGroupNode(root, name, parent, directions, nullOrders);
	}

	public static FilterGroupNode create(String name, ParentNode parent, boolean root, int[] directions, int[] nullOrders) {
		return create(root, name, parent, directions, nullOrders);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public String getLabel() {
		return name;
	}

	public ParentNode getParent() {
		return parent;
	}

	public DatabaseObject getParentNode() {
		return (parent instanceof DatabaseObject) ? (DatabaseObject) parent : null;
	}

	public String getQualifiedName() {
		DatabaseObject p = getParentNode();
		return (p == null || p.getQualifiedName() == null) ? name : p.getQualifiedName() + "." + name;
	}

	public boolean isRoot() {
		return root;
	}

	public boolean isRepeat() {
		return isRoot();
	}

	/** The root of a condition tree: a root node under no other node. */
	public boolean isRootBoolean() {
		return root && getParentNode() == null;
	}

	public int[] getLeftIndices() {
		return directions;
	}

	public int[] getRightIndices() {
		return nullOrders;
	}

	public void setSortOrder(int[] directions, int[] nullOrders) {
		this.directions = directions;
		this.nullOrders = nullOrders;
	}

	public void addChild(ExprNode child) {
		children.add(child);
	}

	public void add(ValueContainer value) {
		children.add(value);
	}

	/** Adds a node's values: a key's children one by one, any other value as it is. */
	public void addNode(ValueContainer node) {
		if (node instanceof BaseExpression)
			children.addAll(((BaseExpression) node).children);
		else
			add(node);
	}

	public void add(int index, ExprNode child) {
		children.add(index, child);
	}

	public ExprNode get(int index) {
		return (ExprNode) children.get(index);
	}

	public void remove(int index) {
		children.remove(index);
	}

	public void remove(ChildNode child) {
		replaceChild(child, (ChildNode) null);
	}

	public int size() {
		return children.size();
	}

	public void clear() {
		children.clear();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Iterator iterator() {
		return children.iterator();
	}

	/** Adds newChild (oldChild null), removes oldChild (newChild null) or puts newChild in its place. */
	public void replaceChild(ChildNode oldChild, ChildNode newChild) {
		swap(oldChild, newChild);
	}

	public void replaceChild(ColumnSpec oldChild, ColumnSpec newChild) {
		swap(oldChild, newChild);
	}

	private void swap(Object oldChild, Object newChild) {
		int i = 0;
		while (oldChild != null && i < children.size() && children.get(i) != oldChild)
			i++;
		if (oldChild == null) {
			if (newChild != null)
				children.add(newChild);
		} else if (i < children.size()) {
			if (newChild == null)
				children.remove(i);
			else
				children.set(i, newChild);
		}
	}

	public List<ColumnSpec> getChildren() {
		List<ColumnSpec> nodes = new ArrayList<ColumnSpec>();
		for (Object child : children)
			if (child instanceof ColumnSpec)
				nodes.add((ColumnSpec) child);
		return nodes;
	}

	public DatabaseObject[] getChildArray() {
		return getChildren().toArray(new DatabaseObject[0]);
	}

	/** A child that is not the node itself nor one of its parents. */
	public boolean canAcceptChild(DatabaseObject child, QueryContext context) {
		for (DatabaseObject p = this; p != null; p = p.getParentNode())
			if (p == child)
				return false;
		return true;
	}

	/** True when a child holds one value per position. */
	public boolean isInsertable() {
		for (Object child : children)
			if (child instanceof RepeatChildNode)
				return true;
		return false;
	}

	public boolean isExpandable() {
		return isInsertable();
	}

	public boolean isAnyChildTrue() {
		for (Object child : children)
			if (child instanceof ValueContainer && "true".equalsIgnoreCase(String.valueOf(((ValueContainer) child).getValue())))
				return true;
		return false;
	}

	public boolean isSingleValued() {
		return children.size() == 1;
	}

	public boolean isHidden() {
		return ValueUtils.isEmpty(name);
	}

	public boolean isVisible() {
		return !isHidden();
	}

	public boolean isSelectable() {
		return true;
	}

	public boolean isModifiable() {
		return false;
	}

	/** A node under a deletable node (as the items of OVER(PARTITION BY) are) is deletable. */
	public boolean isDeletable() {
		return parent != null && parent.isDeletable();
	}

	public boolean isSystem() {
		return false;
	}

	/** The store the node's rows go to; its children's too. */
	public void setListener(NodeStore store) {
		listener = store;
		for (ColumnSpec child : getChildren())
			child.setListener(store);
	}

	/** Forgets the rows the node put in its store. */
	public void refresh() throws Exception {
		if (listener != null)
			listener.clear();
		for (ColumnSpec child : getChildren())
			child.refresh();
	}

	public void visit(QueryContext context) throws Exception {
		for (ColumnSpec child : getChildren())
			child.visit(context);
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int i) {
		position = i;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int i) {
		size = i;
	}

	/** The column the node gives: its values, of no one SQL type. */
	public SubRange getSubRange(int offset, int limit) {
		return new SubRange(offset, name, Types.JAVA_OBJECT);
	}

	public ExprNode getDefinition() {
		return this;
	}

	/** The key of a row: the row's values in order, one per child. */
	public ExprNode openStream(Row row) {
		FilterGroupNode key = create(root, name, parent, directions, nullOrders);
		Iterator<?> values = row.iterator();
		for (int i = 0; i < children.size(); i++) {
			Object value = values.hasNext() ? values.next() : null;
			key.add(value instanceof ValueContainer ? (ValueContainer) value : new TypedValue(value, Types.VARCHAR));
		}
		return key;
	}

	public ExprNode openCursor(Row row) {
		return openStream(row);
	}

	protected ExprNode evaluateRow(Row row) throws Exception {
		return openStream(row);
	}

	public boolean matchesValue(Object value) {
		for (Object child : children)
			if (child instanceof ValueContainer && ValueUtils.compare(((ValueContainer) child).getValue(), value) == 0)
				return true;
		return false;
	}

	public boolean matchesList(List<Object> includeList) {
		for (Object value : includeList)
			if (matchesValue(value))
				return true;
		return false;
	}

	/** How many children hold the value. */
	protected int getCount(ValueContainer columns) {
		int n = 0;
		for (Object child : children)
			if (child instanceof ValueContainer && ValueUtils.compare(((ValueContainer) child).getValue(), columns.getValue()) == 0)
				n++;
		return n;
	}

	/** 1 when the value is one of the node's, else 0. */
	public int evaluate(ValueContainer columns, QueryContext context) {
		return getCount(columns) > 0 ? 1 : 0;
	}

	/** How many of the source's values the node holds: a key's values each, else the value. */
	public int execute(ValueSource tables, QueryContext context) {
		if (!(tables instanceof BaseExpression))
			return evaluate((ValueContainer) tables, context);
		int n = 0;
		for (Object value : ((BaseExpression) tables).children)
			n += evaluate((ValueContainer) value, context);
		return n;
	}

	/** The predicate that the node holds (ifTrue), or that it does not: one that keeps nothing. */
	public PredicateNode buildPredicate(boolean ifTrue) {
		if (!ifTrue)
			return new EmptyTreeNode();
		FilterGroupNode predicate = create(root, name, parent, directions, nullOrders);
		predicate.addNode(this);
		return predicate;
	}

	/** The key's values. */
	public Object getValue() {
		List<Object> values = new ArrayList<Object>();
		for (Object child : children)
			values.add(child instanceof ValueContainer ? ((ValueContainer) child).getValue() : null);
		return values;
	}

	/** Makes the key one value. */
	public void setValue(Object value) {
		children.clear();
		children.add(new TypedValue(value, Types.VARCHAR));
	}

	public boolean hasValue() {
		return !children.isEmpty();
	}

	public int getCount() {
		return children.size();
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setReadOnly(boolean readOnly) {
		setLocked(readOnly);
	}

	/**
	 * Compares keys value by value (see the class comment); a key that runs out first is lower. Of
	 * two equal keys neither locked (see SortKey), the one made first is lower.
	 */
	public int compareWith(ValueContainer other, QueryContext qc) {
		BaseExpression key = (BaseExpression) other;
		int n = Math.min(size(), key.size());
		for (int i = 0; i < n; i++) {
			ExprNode a = get(i), b = key.get(i);
			int nullOrder = (nullOrders == null || i >= nullOrders.length) ? 1 : nullOrders[i];
			int c;
			if (!a.hasValue() || !b.hasValue())
				c = (a.hasValue() == b.hasValue()) ? 0 : (a.hasValue() ? nullOrder : -nullOrder);
			else
				c = a.compareWith(b, qc);
			if (c != 0)
				return (directions == null || i >= directions.length) ? c : c * directions[i];
		}
		int c = Integer.compare(size(), key.size());
		return (c != 0 || locked || key.locked) ? c : Long.compare(serial, key.serial);
	}
}
