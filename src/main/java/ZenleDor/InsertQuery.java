package ZenleDor;

/**
 * The query part of an INSERT or UPSERT statement, as the parser makes it; getQuery is its source
 * query, if any.
 */
public class InsertQuery extends ActionQuery {
	InsertQuery(ActionType action) {
		super(action);
	}
}
