package ZenleDor;

import java.util.Map;

/**
 * What a SqlBuilder reads of a dialect (see SqlDialect).
 */
public interface DialectOptions {
	String quoteIdentifier(String name);

	boolean supportsLimit();

	boolean supportsOffset();

	Map<String, String> getFunctionMap();
}
