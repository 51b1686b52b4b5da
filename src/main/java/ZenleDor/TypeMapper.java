package ZenleDor;

import java.sql.JDBCType;

/**
 * Names of SQL types.
 */
public class TypeMapper {
	/** The name of a java.sql.Types code, e.g. VARCHAR for 12. */
	public static String mapType(int type) {
		return JDBCType.valueOf(type).getName();
	}
}
