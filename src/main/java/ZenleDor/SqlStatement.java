package ZenleDor;

/**
 * A parsed statement of any kind: its query part and its kind.
 */
public interface SqlStatement {
	SelectQuery getQuery();

	ActionType getActionType();
}
