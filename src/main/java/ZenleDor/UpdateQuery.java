package ZenleDor;

/**
 * The query part of an UPDATE statement, as the parser makes it.
 */
public class UpdateQuery extends ActionQuery {
	UpdateQuery() {
		super(ActionType.UPDATE);
	}
}
