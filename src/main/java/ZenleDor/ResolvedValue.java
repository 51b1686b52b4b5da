package ZenleDor;

/**
 * A value an expression gave, as a literal of its java.sql.Types type. The schema it was resolved
 * in and the type a subquery selected are the resolver's.
 */
public class ResolvedValue extends Value {
	public ResolvedValue(int type, Object value, String schema, TypeInfo selectedType) {
		super(value == null ? ValueType.NULL : TypedValue.valueType(type), ValueHelper.converter.toText(value));
	}
}
