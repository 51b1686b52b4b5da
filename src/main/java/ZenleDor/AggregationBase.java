package ZenleDor;

import java.util.Arrays;

/**
 * A node of a query plan that turns each row into a row of its own columns (see PivotAggregation).
 * Visiting it with a query's context opens it; evaluateRow gives its values for a row.
 */
abstract class AggregationBase extends BaseExpression {
	private QueryContext context;
	private Column[] source;

	protected AggregationBase(String alias, DatabaseObject parent) {
		super(alias, parent, false);
	}

	/** Takes a row offered to the aggregation (trow: the table row naming it) as a child. */
	public void filterRow(ChildNode row, ChildNode trow) {
		replaceChild(null, row);
	}

	/** Makes the aggregation's columns. */
	public void initialize(QueryContext context) throws Exception {
		this.context = context;
		ColumnMeta[] columns = createColumns();
		source = Arrays.copyOf(columns, columns.length, Column[].class);
	}

	protected abstract void onOpen(QueryContext context) throws Exception;

	protected abstract ColumnMeta[] createColumns();

	protected abstract ElementContext processRow(Row row) throws Exception;

	/** The value of the current row of the context at the index. */
	protected abstract ValueContainer getRow(ElementContext context, int rowIndex) throws Exception;

	public Column[] getSource() {
		return source;
	}

	/** The context the aggregation was opened with. */
	public QueryContext getConnection() {
		return context;
	}

	@Override
	public void visit(QueryContext context) throws Exception {
		super.visit(context);
		initialize(context);
		onOpen(context);
	}

	/** The aggregation's values for the row, in its columns' order. */
	@Override
	protected ExprNode evaluateRow(Row row) throws Exception {
		ElementContext values = processRow(row);
		FilterGroupNode key = create(true, getName(), this, null, null);
		if (values.next())
			for (int i = 0; i < values.getColumnCount(); i++)
				key.add(getRow(values, i));
		return key;
	}
}
