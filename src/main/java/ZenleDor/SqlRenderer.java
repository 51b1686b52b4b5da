package ZenleDor;

import java.util.Map;

/**
 * A statement's SQL for a dialect's options, with the function names of the map (see SqlBuilder).
 */
public class SqlRenderer {
	public static String render(SqlStatement statement, DialectOptions options, Map<String, String> functionMap) {
		SqlBuilder builder = new SqlBuilder();
		builder.setOptions(options);
		builder.functions = functionMap;
		return builder.build(statement);
	}
}
