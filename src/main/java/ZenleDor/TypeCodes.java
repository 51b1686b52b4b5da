package ZenleDor;

/**
 * The java.sql.Types code of a type name as CAST resolves it; uuid has a code of its own.
 */
public class TypeCodes {
	public static int codeOf(String name) {
		switch (name) {
		case "string":
			return 12;
		case "tinyint":
			return -6;
		case "short":
			return 5;
		case "int":
			return 4;
		case "long":
			return -5;
		case "float":
			return 7;
		case "double":
			return 8;
		case "decimal":
			return 3;
		case "boolean":
			return 16;
		case "datetime":
			return 93;
		case "date":
			return 91;
		case "time":
			return 92;
		case "uuid":
			return 66647;
		default:
			throw SqlErrors.create("sql:function", "Unknown datatype: {0}.", new Object[] { name });
		}
	}
}
