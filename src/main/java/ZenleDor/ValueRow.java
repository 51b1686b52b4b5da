package ZenleDor;

import java.util.ArrayList;

/**
 * A row of values of one query; rows with equal values are equal.
 */
public class ValueRow extends ArrayList<Object> implements Row {
	public ValueRow(QueryContext session) {
	}

	/** Adds the column's value. */
	public void addValue(ColumnValue value) {
		add(value.getExpression());
	}
}
