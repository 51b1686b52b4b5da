package ZenleDor;

/**
 * A value of a query plan: a literal, a column, a key of several values. A node holds one value and is not placed
 * in a row of its own unless it says otherwise.
 */
public interface ExprNode extends ValueContainer {
	default boolean hasValue() {
		return getValue() != null;
	}

	default int compareWith(ValueContainer other, QueryContext qc) {
		return ValueUtils.compare(getValue(), other.getValue());
	}

	default int getCount() {
		return hasValue() ? 1 : 0;
	}

	default int getPosition() {
		return -1;
	}
}
