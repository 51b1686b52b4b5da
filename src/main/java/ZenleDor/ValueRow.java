package ZenleDor;

import java.util.ArrayList;

/**
 * A row of values of one query; rows with equal values are equal.
 */
public class ValueRow extends ArrayList<Object> implements RowSink {
	/** The rows the row counts as, once setSize has set it. */
	private int rows = -1;

	public ValueRow(QueryContext session) {
	}

	/** Adds the column's value. */
	public void addValue(ColumnValue value) {
		add(value.getExpression());
	}

	public void add(ExprNode value) {
		super.add(value);
	}

	/** The values' count until setSize sets the rows the row counts as. */
	@Override
	public int size() {
		return rows < 0 ? super.size() : rows;
	}

	public void setSize(int n) {
		rows = n;
	}

	@Override
	public ValueContainer get(int index) {
		return index < super.size() ? (ValueContainer) super.get(index) : null;
	}

	public ValueContainer itemAt(int index) {
		return get(index);
	}

	/** Puts the value at the index, the row growing with empty places up to it. */
	public void set(int index, ValueContainer value) {
		while (super.size() <= index)
			super.add(null);
		super.set(index, value);
	}

	public Row previous() {
		ValueRow copy = new ValueRow(null);
		copy.addAll(this);
		return copy;
	}
}
