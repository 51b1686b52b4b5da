package ZenleDor;

import java.sql.Types;
import java.util.Objects;

/**
 * A literal that keeps the value it was made from; two are equal when their values are. In a query
 * plan it is a value of a key or a row.
 */
public class TypedValue extends FieldValue implements ExprNode {
	private Object value;
	/** Text compares without case under a collation named *_ci. */
	private String collation;

	public TypedValue(ValueType type, String text) {
		super(type, text);
		this.value = text;
	}

	/** A value of a java.sql.Types type. */
	public TypedValue(Object value, int sqlType) {
		super(valueType(sqlType), ValueHelper.converter.toText(value));
		this.value = value;
	}

	/** A value of a java.sql.Types type, compared under the collation (a name; null: none). */
	public TypedValue(Object value, int sqlType, String collation) {
		this(value, sqlType);
		this.collation = collation;
	}

	static ValueType valueType(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return ValueType.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return ValueType.NUMBER;
		case Types.DATE:
			return ValueType.DATE;
		case Types.TIMESTAMP:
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

	/** Compares the values; text without case under a *_ci collation, the value's own or else the query's. */
	public int compareWith(ValueContainer other, QueryContext qc) {
		String c = collation != null ? collation : qc == null ? null : qc.getCollation();
		if (c != null && c.toLowerCase().endsWith("_ci") && value instanceof String && other.getValue() instanceof String)
			return ((String) value).compareToIgnoreCase((String) other.getValue());
		return ValueUtils.compare(value, other.getValue());
	}

	public int getCount() {
		return 1;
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
