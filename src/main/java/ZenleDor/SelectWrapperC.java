package ZenleDor;

/**
 * The query part of a DELETE statement, as the parser makes it.
 */
public class SelectWrapperC extends ActionQuery {
	SelectWrapperC() {
		super(ActionType.DELETE);
	}
}
