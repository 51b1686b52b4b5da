package ZenleDor;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates expressions on a database, for a query (the scope), with the variables given (none
 * when null).
 */
public class ExecutionContextImpl implements ExecutionContext {
	private final Database database;
	private final Map<String, Object> variables;

	public ExecutionContextImpl(Database database, SelectQuery scope, Map<String, Object> variables) {
		this.database = database;
		this.variables = variables == null ? new HashMap<String, Object>() : variables;
	}

	public Database getDatabase() {
		return database;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}
}
