package ZenleDor;

/**
 * A SELECT, also as a statement of its own, and as the source of rows to write (INSERT ...
 * SELECT): the operations hand its SQL text on to read the rows, under each of these names.
 */
public abstract class QueryNode extends SelectQuery implements SqlStatement {
	/** The OFFSET, or -1 when there is none. */
	public abstract int getOffset();

	public SelectQuery getQuery() {
		return this;
	}

	public ActionType getActionType() {
		return ActionType.SELECT;
	}

	public String getQueryText() {
		return toSql();
	}

	public String getRecords() {
		return toSql();
	}

	public String getParameterSets() {
		return toSql();
	}
}
