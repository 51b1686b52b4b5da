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

	/** The type as a column definition names it, e.g. varchar(100); a length only for text (withLength). */
	public static String toDtdIdentifier(int type, int length, boolean withLength) {
		boolean text = type == java.sql.Types.VARCHAR || type == java.sql.Types.CHAR || type == java.sql.Types.NVARCHAR || type == java.sql.Types.NCHAR;
		return mapType(type).toLowerCase() + (withLength && text ? "(" + length + ")" : "");
	}
}
