package ZenleDor;

import java.util.Map;

/**
 * Where expressions are evaluated: the database they run on and the variables set in it, by name.
 */
public interface ExecutionContext {
	Database getDatabase();

	Map<String, Object> getVariables();

	/** The dialect whose types values take; null: the standard sizes (see TypeUtils). */
	default SqlDialect getDialect() {
		return null;
	}
}
