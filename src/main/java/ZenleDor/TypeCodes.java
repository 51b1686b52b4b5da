package ZenleDor;

import java.sql.Types;

/**
 * The java.sql.Types code of a type name as CAST resolves it; uuid has a code of its own.
 */
public class TypeCodes {
	public static int codeOf(String name) {
		switch (name) {
		case "string":
			return Types.VARCHAR;
		case "tinyint":
			return Types.TINYINT;
		case "short":
			return Types.SMALLINT;
		case "int":
			return Types.INTEGER;
		case "long":
			return Types.BIGINT;
		case "float":
			return Types.REAL;
		case "double":
			return Types.DOUBLE;
		case "decimal":
			return Types.DECIMAL;
		case "boolean":
			return Types.BOOLEAN;
		case "datetime":
			return Types.TIMESTAMP;
		case "date":
			return Types.DATE;
		case "time":
			return Types.TIME;
		case "uuid":
			return 66647;
		default:
			throw SqlErrors.create("sql:function", "Unknown datatype: {0}.", new Object[] { name });
		}
	}
}
