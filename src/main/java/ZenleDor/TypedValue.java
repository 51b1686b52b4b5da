package ZenleDor;

import java.util.Objects;

/**
 * A literal that keeps the value it was made from; two are equal when their values are. In a query
 * plan it is a value of a key or a row.
 */
public class TypedValue extends FieldValue implements ExprNode {
	private Object value;

	public TypedValue(ValueType type, String text) {
		super(type, text);
		this.value = text;
	}

	/** A value of a java.sql.Types type. */
	public TypedValue(Object value, int sqlType) {
		super(valueType(sqlType), ValueHelper.converter.toText(value));
		this.value = value;
	}

	static ValueType valueType(int sqlType) {
		switch (sqlType) {
		case -7:
		case 16:
			return ValueType.BOOLEAN;
		case -6:
		case 5:
		case 4:
		case -5:
		case 6:
		case 7:
		case 8:
		case 2:
		case 3:
			return ValueType.NUMBER;
		case 91:
			return ValueType.DATE;
		case 93:
			return ValueType.TIMESTAMP;
		default:
			return ValueType.STRING;
		}
	}

	@Override
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean hasValue() {
		return value != null;
	}

	public int compareWith(ValueContainer other, QueryContext qc) {
		return ValueUtils.compare(value, other.getValue());
	}

	public int getCount() {
		return 1;
	}

	/** A literal is not placed in a row. */
	public int getPosition() {
		return -1;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TypedValue && Objects.equals(value, ((TypedValue) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
