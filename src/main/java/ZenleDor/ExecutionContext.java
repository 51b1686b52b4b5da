package ZenleDor;

import java.util.Map;

/**
 * Where expressions are evaluated: the database they run on and the variables set in it, by name.
 */
public interface ExecutionContext {
	Database getDatabase();

	Map<String, Object> getVariables();
}
