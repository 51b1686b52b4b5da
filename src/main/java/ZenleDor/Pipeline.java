package ZenleDor;

import java.util.ArrayList;
import java.util.HashMap;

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

	public Cursor open(CursorRequest request) {
		return new Cursor(request.query.getSelect().toSql());
	}

	/**
	 * Runs a cursor's statement, bound to the inputs of parameters (none when null), and returns its
	 * rows with their columns; options are the caller's, none is read here.
	 */
	@SuppressWarnings("unchecked")
	public ElementContext execute(Cursor cursor, RequestContext parameters, int options) {
		HashMap<String, String> bound = new HashMap<>();
		if (parameters != null)
			for (String name : parameters.getInputs().getNames())
				bound.put(name, parameters.getInputs().get(name));
		RequestContext request = connection.newRequest(cursor.sql, bound);
		ArrayList<ResponseContext> rows = execute(request);
		ArrayList<String> names = (ArrayList<String>) request.getObject("columns");
		Column[] columns = new Column[names.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new Column(i, names.get(i), java.sql.Types.VARCHAR);
		return new ListResultSet(columns, rows);
	}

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
