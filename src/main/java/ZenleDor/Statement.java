package ZenleDor;

/**
 * A statement made from SQL text (see StatementCreator) that runs and gives its rows.
 */
public interface Statement {
	/** Runs the statement with the context's parameter values (none when null). */
	ElementContext open(RequestContext context) throws Exception;
}
