package ZenleDor;

/**
 * A parsed statement of any kind: its query part and its kind.
 */
public interface SqlStatement {
	SelectQuery getQuery();

	ActionType getActionType();

	/** SQL text that the parser reads back to an equal statement. */
	String toSql();
}
