package ZenleDor;

import java.sql.Types;

/**
 * The values a result gives a column it has no value for.
 */
class DefaultValues {
	static final ValueContainer NULL_VALUE = new TypedValue(null, Types.NULL);
	static final ValueContainer EMPTY_VALUE = new TypedValue("", Types.VARCHAR);
}
