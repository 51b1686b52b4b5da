package ZenleDor;

/**
 * The base of the session handlers.
 */
public class BaseSessionHandler {
	public BaseSessionHandler(SessionSettings settings, SqlList<ColumnExpression> inputColumns) {
	}
}
