package ZenleDor;

/**
 * Makes a result set with the columns given.
 */
public abstract class BaseResultSetProvider {
	protected final Column[] columns;
	/** True when the result set keeps its rows after it is closed. */
	protected boolean cached;

	protected BaseResultSetProvider(Object owner, Column[] columns) {
		this.columns = columns;
	}

	public abstract ElementContext createResultSet() throws Exception;
}
