package ZenleDor;

import java.util.ArrayList;

/**
 * One layer of the request pipeline of a connection: it runs a statement (a root RequestContext
 * whose "statement" object is the SQL text) through the layer inside it and returns the rows.
 */
public abstract class Pipeline {
	protected final ConnectionContext connection;
	protected final Pipeline inner;

	protected Pipeline(ConnectionContext connection, Pipeline inner) {
		this.connection = connection;
		this.inner = inner;
	}

	public abstract ArrayList<ResponseContext> execute(RequestContext request);

	/** The exception of type kind that caused e, or null. */
	static <T extends Throwable> T causeOf(Throwable e, Class<T> kind) {
		for (Throwable t = e; t != null; t = t.getCause())
			if (kind.isInstance(t))
				return kind.cast(t);
		return null;
	}

	/**
	 * True when e was caused by an exception of type kind, or by one whose message says so (some
	 * operations pass a failure on as a new exception with its message only).
	 */
	static boolean causedBy(Throwable e, Class<?> kind, String message) {
		for (Throwable t = e; t != null; t = t.getCause())
			if (kind.isInstance(t) || StringUtils.contains(t.getMessage(), message, true))
				return true;
		return false;
	}
}
