package ZenleDor;

import java.sql.Types;

/**
 * The running value of a window: the count of the values added to it.
 */
public class NumericValue extends TypedValue {
	public NumericValue() {
		super(0L, Types.BIGINT);
	}

	/** Counts a value that is not NULL; a NumericValue adds its count. */
	public void add(ValueContainer value) {
		if (value instanceof NumericValue)
			setValue((Long) getValue() + (Long) value.getValue());
		else if (value != null && value.hasValue())
			setValue((Long) getValue() + 1);
	}

	public NumericValue copy() {
		NumericValue copy = new NumericValue();
		copy.setValue(getValue());
		return copy;
	}

	/** Turns the count's sign. */
	public void reverse() {
		setValue(-(Long) getValue());
	}
}
