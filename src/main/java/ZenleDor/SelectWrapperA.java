package ZenleDor;

/**
 * The query part of an INSERT or UPSERT statement, as the parser makes it; getQuery is its source
 * query, if any.
 */
public class SelectWrapperA extends ActionQuery {
	SelectWrapperA(ActionType action) {
		super(action);
	}
}
