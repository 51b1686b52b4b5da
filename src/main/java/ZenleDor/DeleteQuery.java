package ZenleDor;

/**
 * The query part of a DELETE statement, as the parser makes it.
 */
public class DeleteQuery extends ActionQuery {
	DeleteQuery() {
		super(ActionType.DELETE);
	}
}
