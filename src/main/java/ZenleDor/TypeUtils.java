package ZenleDor;

import java.sql.Types;

/**
 * Sizes of SQL types.
 */
class TypeUtils {
	/**
	 * The size, precision and scale of a java.sql.Types type as the dialect stores it (no dialect:
	 * as the type is); the sizes given (not null) stand. Numbers count decimal digits; other types
	 * have no size of their own.
	 */
	static int[] resolveType(SqlDialect dialect, int type, Integer size, Integer precision, Integer scale, boolean unsigned) {
		int digits;
		switch (dialect == null ? type : dialect.mapType(type)) {
		case Types.TINYINT:
			digits = 3;
			break;
		case Types.SMALLINT:
			digits = 5;
			break;
		case Types.INTEGER:
			digits = 10;
			break;
		case Types.BIGINT:
			digits = unsigned ? 20 : 19;
			break;
		case Types.REAL:
			digits = 7;
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			digits = 15;
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			digits = 38;
			break;
		default:
			digits = 0;
		}
		return new int[] { size != null ? size : digits, precision != null ? precision : digits, scale != null ? scale : 0 };
	}
}
