package ZenleDor;

/**
 * The query part of an UPDATE statement, as the parser makes it.
 */
public class SelectWrapperB extends ActionQuery {
	SelectWrapperB() {
		super(ActionType.UPDATE);
	}
}
