package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a query plan that computes a value over the rows written to it. A window aggregate
 * (see SortedMergeCursor) counts into a row's place through prepareRow and fetchRow; a cursor with
 * a parser (see TreeParserFactory) gathers the keys each row gives into a CursorState that the
 * first row takes at the cursor's place. Rows leave through emit, and collectRows ends the pass.
 */
abstract class AbstractCursor extends BaseExpression implements CursorApi, ChildNode {
	/** Walks the keys of the rows written to a cursor, keeping what it gathers in a CursorState. */
	abstract static class NodeParser {
		private final QueryContext context;

		public NodeParser(TreeNode node, QueryContext context) {
			this.context = context;
		}

		/** The state the row holds at the level; else a new one when create is set, or null. */
		public CursorState descend(Row row, int level, boolean create) {
			ValueContainer held = row.get(level);
			return held instanceof CursorState ? (CursorState) held : create ? new CursorState() : null;
		}

		/** Takes a key of a row (at the given offset among the rows) into the state. */
		public abstract ExprNode visit(CursorState state, ExprNode key, List<ExprNode> reserved, int offset, boolean spec, int column) throws Exception;

		public QueryContext getContext() {
			return context;
		}
	}

	private QueryContext context;
	private NodeParser parser;
	private List<DatabaseObject> items;
	private DatabaseObject[] keyNodes = {};
	/** The row fetchRow counts into, and the place there. */
	private Row target;
	private int column;
	private Row gathered;
	private List<Row> output = new ArrayList<Row>();

	protected AbstractCursor(FunctionCall operand, DatabaseObject parent) {
		super(operand.getName(), parent, false);
	}

	public void open(QueryContext context) throws Exception {
		this.context = context;
		parser = newParser(this, context);
	}

	/** The parser of the rows' keys; none for a cursor that counts. */
	protected NodeParser newParser(ChildNode node, QueryContext context) throws Exception {
		return null;
	}

	/** The argument columns: the first gives the value cell reads. */
	public void setItems(List<DatabaseObject> items) {
		this.items = items;
	}

	@SuppressWarnings("rawtypes")
	public List getChildList() {
		return getChildren();
	}

	/** Puts a value node (e.g. a column) in place of oldChild. */
	public void replaceChild(ColumnSpec oldChild, ExprNode newChild) {
		replaceChild(oldChild, (ColumnSpec) null);
		addChild(newChild);
	}

	public void setKeyNodes(DatabaseObject partition, DatabaseObject order) {
		keyNodes = new DatabaseObject[] { partition, order };
	}

	/** Starts a pass: the key nodes are visited with the query's context, the last pass's rows forgotten. */
	public void initialize() throws Exception {
		for (DatabaseObject key : keyNodes)
			if (key != null)
				key.visit(context);
		output.clear();
		target = gathered = null;
	}

	/** The parser path: the row's keys go into the state the first row holds at the cursor's place. */
	public void writeRow(Row record, int offset) throws Exception {
		if (gathered == null)
			gathered = record;
		CursorState state = parser.descend(gathered, getPosition(), true);
		for (ValueContainer key : fetchKeys(record))
			state = (CursorState) parser.visit(state, (ExprNode) key, null, offset, false, getPosition());
		gathered.set(getPosition(), state);
	}

	/** The keys of a row: each child's. */
	protected List<ValueContainer> fetchKeys(Row record) throws Exception {
		List<ValueContainer> keys = new ArrayList<ValueContainer>();
		for (ColumnSpec child : getChildren())
			keys.add(child.openStream(record));
		return keys;
	}

	/** Ends the pass: the rows emitted, with the row the parser filled. */
	public List<Row> collectRows(QueryContext context) throws Exception {
		flush();
		if (gathered != null)
			emit(gathered);
		gathered = null;
		List<Row> rows = output;
		output = new ArrayList<Row>();
		return rows;
	}

	protected void emit(Row row) {
		output.add(row);
	}

	/** Ends the count under way: fetchRow counts into no row until prepareRow names one. */
	protected void flush() {
		target = null;
	}

	/** The record's value put in refRow at the position. */
	public ValueContainer evaluate(Row record, Row refRow, int position) throws Exception {
		ValueContainer value = resolveCell(record);
		refRow.set(position, value);
		return value;
	}

	protected void moveTo(int position) {
		column = position;
	}

	/** Names the row fetchRow counts into at the position, with a new count when fresh or where it holds none. */
	protected void prepareRow(Row row, int position, boolean fresh) {
		target = row;
		column = position;
		if (fresh || !(row.get(position) instanceof NumericValue))
			row.set(position, new NumericValue());
	}

	/** Counts the record's cell into the prepared row; the count starts over first when isDescendingOrder. */
	protected ValueContainer fetchRow(Row record) throws Exception {
		NumericValue value = (NumericValue) target.get(column);
		if (isDescendingOrder())
			value.setValue(0L);
		value.add(resolveCell(record));
		return value;
	}

	/** The record's argument value: at the first item's place, else at the cursor's. */
	protected ValueContainer cell(Row record) throws Exception {
		return record.get(items == null || items.isEmpty() ? getPosition() : items.get(0).getPosition());
	}

	protected ValueContainer resolveCell(Row record) throws Exception {
		return cell(record);
	}

	/** Rows with equal sort keys share one value: the SQL default frame (RANGE ... CURRENT ROW). */
	protected boolean isInPlace() {
		return true;
	}

	/** A plain fetch: no limit, ascending, from the first row. */
	protected int getFetchLimit() throws Exception {
		return 0;
	}

	protected boolean isDescendingOrder() throws Exception {
		return false;
	}

	protected int getOffset() throws Exception {
		return 0;
	}
}
