package ZenleDor;

/**
 * An operation. The runner calls execute(AdoRequest); each implementation overrides one of the
 * entry methods below, and the defaults lead from one to the next until they reach it.
 * The name getters are unused labels.
 */
public interface AdoStatement {
	default void execute(AdoRequest request) { execute((RequestContext) request); }
	default void execute(RequestContext request) { runOperation(request); }
	default void runOperation(RequestContext request) { write(request); }
	default void write(AdoRequest request) { executeQuery((RequestContext) request); }
	default void executeQuery(RequestContext request) {
		throw new UnsupportedOperationException(getClass().getName() + " has no entry method");
	}

	default String getName() { return null; }
	default String getDescription() { return null; }
	default String getOperationName() { return null; }
	default String getToken() { return null; }
	default String describe() { return null; }
	default String getSourceId() { return null; }
	default String getIdentifier() { return null; }
	default String getDataKey() { return null; }
	default String getSource() { return null; }
	default String fetchProgramId() { return null; }
	default String getIdColumn() { return null; }
}
