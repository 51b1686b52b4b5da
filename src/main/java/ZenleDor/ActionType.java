package ZenleDor;

/**
 * The kind of a parsed statement.
 */
public enum ActionType {
	SELECT, INSERT, UPSERT, UPDATE, DELETE, EXEC
}
