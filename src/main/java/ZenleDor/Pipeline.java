package ZenleDor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
	 * Opens a CACHE statement: a cursor on its SELECT whose rows execute copies into the connection's
	 * cache database. The cache table is the statement's target, else its FROM table.
	 */
	public Cursor prepare(CacheRequest request) {
		ColumnKey source = request.query.getTable();
		if (request.table == null)
			request.table = (request.query.getTarget() != null) ? request.query.getTarget() : source;
		if (request.columns == null)
			request.columns = ConnectionUtil.getColumns(connection, source.getCatalog(), source.getSchema(), source.getName());
		Cursor cursor = new Cursor(request.query.getQuery().toSql());
		cursor.cache = request;
		return cursor;
	}

	/**
	 * Runs a cursor's statement, bound to the inputs of parameters (none when null), and returns its
	 * rows with their columns; options are the caller's, none is read here. A CACHE statement's rows
	 * are those it cached, read back from the cache (see cache).
	 */
	@SuppressWarnings("unchecked")
	public ElementContext execute(Cursor cursor, RequestContext parameters, int options) {
		HashMap<String, String> bound = new HashMap<>();
		if (parameters != null)
			for (String name : parameters.getInputs().getNames())
				bound.put(name, parameters.getInputs().get(name));
		RequestContext request = connection.newRequest(cursor.sql, bound);
		if (cursor.cache != null)
			return cache(cursor.cache, request);
		ArrayList<ResponseContext> rows = execute(request);
		ArrayList<String> names = (ArrayList<String>) request.getObject("columns");
		Column[] columns = new Column[names.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new Column(i, names.get(i), java.sql.Types.VARCHAR);
		return new ListResultSet(columns, rows);
	}

	/**
	 * Runs a CACHE statement's SELECT (not for SCHEMA ONLY), creates the cache table when the cache
	 * database lacks it (SCHEMA ONLY: with all the source table's columns, else with those of the
	 * SELECT), typed as the source's columns, adds the SELECT's columns that it lacks, inserts the rows
	 * and reads them back.
	 */
	@SuppressWarnings("unchecked")
	private ElementContext cache(CacheRequest cache, RequestContext request) {
		ArrayList<ResponseContext> rows = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		if (cache.query.schemaOnly) {
			for (ColumnMeta c : cache.columns)
				names.add(c.getName());
		} else {
			rows = execute(request);
			names = (ArrayList<String>) request.getObject("columns");
		}
		Column[] columns = new Column[names.size()];
		for (int i = 0; i < columns.length; i++) {
			int type = java.sql.Types.VARCHAR;
			for (ColumnMeta c : cache.columns)
				if (c.getName().equalsIgnoreCase(names.get(i)))
					type = c.getType();
			columns[i] = new Column(i, names.get(i), type);
		}
		SqlDialect sqlite = DialectRegistry.get("Sqlite");
		String table = sqlite.quoteIdentifier(cache.table.getName());
		String[] definitions = new String[columns.length];
		StringBuilder list = new StringBuilder(), markers = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			String name = sqlite.quoteIdentifier(columns[i].getName());
			definitions[i] = name + ' ' + TypeMapper.mapType(sqlite.mapType(columns[i].getType()));
			list.append(i > 0 ? ", " : "").append(name);
			markers.append(i > 0 ? ", " : "").append(sqlite.getParameterMarker());
		}
		try {
			java.sql.Connection db = connection.getCacheDatabase();
			long last;
			try (Statement create = db.createStatement()) {
				create.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", definitions) + ")");
				ArrayList<String> have = new ArrayList<>();
				ResultSet info = create.executeQuery("PRAGMA table_info(" + table + ")");
				while (info.next())
					have.add(info.getString("name").toLowerCase());
				for (int i = 0; i < columns.length; i++)
					if (!have.contains(columns[i].getName().toLowerCase()))
						create.execute("ALTER TABLE " + table + " ADD COLUMN " + definitions[i]);
				ResultSet max = create.executeQuery("SELECT MAX(rowid) FROM " + table);
				last = max.next() ? max.getLong(1) : 0;
			}
			try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " (" + list + ") VALUES (" + markers + ")")) {
				for (ResponseContext row : rows) {
					for (int i = 0; i < columns.length; i++)
						insert.setObject(i + 1, sqlite.convertValue(row.get(columns[i].getName()), columns[i].getType()));
					insert.executeUpdate();
				}
			}
			ArrayList<ResponseContext> cached = new ArrayList<>();
			try (PreparedStatement read = db.prepareStatement("SELECT " + list + " FROM " + table + " WHERE rowid > " + sqlite.getParameterMarker())) {
				read.setLong(1, last);
				ResultSet rs = read.executeQuery();
				while (rs.next()) {
					ResponseContext row = new ResponseContext();
					for (int i = 0; i < columns.length; i++)
						row.put(columns[i].getName(), rs.getString(i + 1));
					cached.add(row);
				}
			}
			return new ListResultSet(columns, cached);
		} catch (SQLException e) {
			throw new MarketoException("Cache", e.getMessage(), e);
		}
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
