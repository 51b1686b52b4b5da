package ZenleDor;

/**
 * Compares two values as the rows' filters do (see ProtocolLayer.compare).
 */
public class ValueComparer {
	public boolean matches(Object a, Object b, ComparisonOperator op) {
		int r = ProtocolLayer.compare(ValueHelper.converter.toText(a), ValueHelper.converter.toText(b));
		switch (op) {
		case EQUAL:
			return r == 0;
		default:
			throw new MarketoException("ValueComparer", "Unsupported comparison " + op + ".");
		}
	}
}
