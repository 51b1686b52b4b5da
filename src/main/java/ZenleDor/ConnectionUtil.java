package ZenleDor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers that reach the connection of an operation's context.
 */
public class ConnectionUtil {
	private static LinkedHashMap<String, ResponseContext> staticTables;
	private static LinkedHashMap<String, ArrayList<ResponseContext>> staticColumns;

	/**
	 * Reads schema.json, the tables whose columns no describe call gives: for each table its
	 * sys_tables attributes and its sys_tablecolumns rows.
	 */
	private static synchronized void loadStaticSchema() {
		if (staticTables != null)
			return;
		staticTables = new LinkedHashMap<>();
		staticColumns = new LinkedHashMap<>();
		JsonObject schema = JsonParser.parseReader(new InputStreamReader(
				ConnectionUtil.class.getResourceAsStream("schema.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (Map.Entry<String, JsonElement> table : schema.entrySet()) {
			JsonObject def = table.getValue().getAsJsonObject();
			ResponseContext row = new ResponseContext();
			row.put("tablename", table.getKey());
			for (Map.Entry<String, JsonElement> a : def.getAsJsonObject("attributes").entrySet())
				row.put(a.getKey(), a.getValue().getAsString());
			ArrayList<ResponseContext> columns = new ArrayList<>();
			for (JsonElement c : def.getAsJsonArray("columns")) {
				ResponseContext column = columns.isEmpty() ? new ResponseContext() : columns.get(0).sameHeader();
				column.put("TableName", table.getKey().replaceFirst("^soap\\.", ""));
				for (Map.Entry<String, JsonElement> a : c.getAsJsonObject().entrySet())
					column.put(a.getKey(), a.getValue().getAsString());
				columns.add(column);
			}
			staticTables.put(table.getKey().toLowerCase(), row);
			staticColumns.put(table.getKey().toLowerCase(), columns);
		}
	}

	/** The sys_tables rows of the tables in schema.json. */
	public static ArrayList<ResponseContext> getStaticTables() {
		loadStaticSchema();
		return new ArrayList<>(staticTables.values());
	}

	/**
	 * The columns of a table: from schema.json, or else the rows sys_tablecolumns lists for it (run
	 * on the connection, so the schema is read once).
	 */
	public static ColumnInfo[] getColumns(ConnectionContext connection, String catalog, String schema, String table) {
		if (StringUtils.isEmpty(schema))
			schema = connection.get("Schema");
		ArrayList<ResponseContext> rows = getStaticColumns(StringUtils.equalsIgnoreCase(schema, "soap") ? "soap." + table : table);
		if (rows == null) {
			Map<String, String> parameters = new LinkedHashMap<>();
			parameters.put("TableName", table);
			rows = connection.query("SELECT * FROM sys_tablecolumns WHERE TableName = @TableName", parameters);
		}
		ColumnInfo[] columns = new ColumnInfo[rows.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ColumnInfo(rows.get(i));
		return columns;
	}

	public static ColumnInfo[] getColumns(DataConnection connection, String catalog, String schema, String table) {
		return getColumns((ConnectionContext) connection, catalog, schema, table);
	}

	/** True when the connection reads with one thread (MaxThreads at most 1). */
	public static boolean isSingleThreaded(ConnectionContext connection) {
		return connection.getIntProperty("MaxThreads", 5) <= 1;
	}

	/** The sys_tables or sys_views row of a table (names ignore case), or null when neither lists it. */
	public static TableMatch findTable(AdoRequest request, String table, boolean ignoreCase) {
		for (String list : new String[] { "sys_tables", "sys_views" })
			for (ResponseContext row : request.getConnectionContext().query("SELECT * FROM " + list, null))
				if (ignoreCase ? row.get("TableName").equalsIgnoreCase(table) : row.get("TableName").equals(table))
					return new TableMatch(row);
		return null;
	}

	/** The sys_tables row of a table in schema.json, or null for another table. */
	public static ResponseContext findStaticTable(String table) {
		loadStaticSchema();
		return table == null ? null : staticTables.get(table.toLowerCase());
	}

	/** The sys_tablecolumns rows of a table in schema.json, or null for another table. */
	public static ArrayList<ResponseContext> getStaticColumns(String table) {
		loadStaticSchema();
		return table == null ? null : staticColumns.get(table.toLowerCase());
	}

	/** The value a WHERE condition compares column to with = or IN (the first one), or null. */
	public static String getCriteriaValue(ArgumentNode where, String column) {
		if (where instanceof LogicalExpression) {
			String value = getCriteriaValue(((LogicalExpression) where).getLeft(), column);
			return value != null ? value : getCriteriaValue(((LogicalExpression) where).getRight(), column);
		}
		if (!(where instanceof ComparisonExpression))
			return null;
		ComparisonExpression c = (ComparisonExpression) where;
		if (!c.getComparisonOperator().equals("=") && !c.getComparisonOperator().equals("IN"))
			return null;
		ArgumentNode value;
		if (column.equalsIgnoreCase(StringUtils.valueOrDefault(c.getLeftColumnName(), "")))
			value = c.getRightOperand();
		else if (column.equalsIgnoreCase(StringUtils.valueOrDefault(c.getRightColumnName(), "")))
			value = c.getLeftOperand();
		else
			return null;
		if (value instanceof ValueList) {
			StringBuilder sb = new StringBuilder();
			for (ArgumentNode v : ((ValueList) value).getValues())
				sb.append(sb.length() > 0 ? "," : "").append(v.evaluate().asString(""));
			return sb.toString();
		}
		return value.evaluate().asString(null);
	}

	public static String getStringArg(ArgumentNode where, String column) { return getCriteriaValue(where, column); }

	/** The value given to a column of an INSERT, UPDATE or EXEC, or null when it is not given. */
	public static String getArgument(ArgumentList<InputField> columns, String name) {
		for (InputField column : columns)
			if (column.getName().equalsIgnoreCase(name))
				return column.getValue().asString(null);
		return null;
	}

	/**
	 * When value names a bound parameter (@name), that parameter as a literal (its value null when
	 * it is bound to NULL); else null.
	 */
	@SuppressWarnings("unchecked")
	public static FieldValue findParameter(AdoRequest request, String value) {
		Map<String, String> bound = (Map<String, String>) request.getObject("parameters");
		if (bound == null || value == null || !value.startsWith("@"))
			return null;
		for (Map.Entry<String, String> p : bound.entrySet()) {
			String name = p.getKey().startsWith("@") ? p.getKey().substring(1) : p.getKey();
			if (name.equalsIgnoreCase(value.substring(1)))
				return new FieldValue(name, new Value(p.getValue() == null ? ValueType.NULL : ValueType.STRING, p.getValue()));
		}
		return null;
	}

	/** The key state of a table's bulk jobs is kept under: the connection's endpoint and client and the table. */
	public static String getConnectionKey(AdoRequest request, RequestParams params) {
		return params.get("RESTEndpoint") + "|" + params.get("ClientId") + "|" + StringUtils.valueOrDefault(params.get("tablename"), params.get("table"));
	}

	/** A folder for the driver's temporary files (made when missing) under the system's temporary folder. */
	public static String getTempDirectory(String name) {
		File dir = new File(System.getProperty("java.io.tmpdir"), name);
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * Writes the results of a batch write: a row with their count, then one row per result with the
	 * key columns and Success, ErrorMessage, ErrorStatusCode and ErrorDescription.
	 */
	public static void writeRows(ColumnDef[] keys, AdoRequest request, Vector<RequestParams> results) {
		RecordsAffectedWriter.writeAffectedRows(request, results.size());
		for (RequestParams result : results) {
			ResponseContext row = request.getOutput();
			for (ColumnDef key : keys)
				row.put(key.getName(), result.get(key.getName()));
			for (String name : new String[] { "Success", "ErrorMessage", "ErrorStatusCode", "ErrorDescription" })
				row.put(name, result.get(name));
			request.pushRow();
		}
	}

	/** The objects kept for the HTTP exchanges of this request. */
	public static ConnectionSession getSession(AdoRequest request) {
		ConnectionSession session = (ConnectionSession) request.getObject("session");
		if (session == null) {
			session = new ConnectionSession();
			request.setProperty("session", session);
		}
		return session;
	}

	public static Object getAttribute(ConnectionSession session, String name) {
		return session.attributes.get(name);
	}

	public static void setAttribute(ConnectionSession session, String name, Object value) {
		session.attributes.put(name, value);
	}

	/** The connection an HTTP request of this context is made with (timeout, proxy ...). */
	public static ConnectionContext getConnectionSettings(AdoRequest request) {
		return request.getConnectionContext();
	}

	/** True when the context has a connection with a REST endpoint to talk to. */
	public static boolean isReady(AdoRequest request) {
		ConnectionContext cc = request.getConnectionContext();
		return cc != null && !StringUtils.isEmpty(cc.get("RESTEndpoint"));
	}

	/**
	 * "?a=1&b=2" from the pairs, URL-encoded when encode is true (else taken as they are: the
	 * callers' values are encoded already, as in a form body); "" for none.
	 */
	public static String buildQueryString(ArrayList<QueryParam> params, boolean encode) {
		StringBuilder sb = new StringBuilder();
		for (QueryParam p : params) {
			sb.append(sb.length() == 0 ? '?' : '&');
			sb.append(encode ? StringUtils.encode(p.name, false) : p.name).append('=');
			sb.append(encode ? StringUtils.encode(p.value, false) : StringUtils.nullToEmpty(p.value));
		}
		return sb.toString();
	}

	/** The connection settings an OAuth request is made with. */
	public static ConnectionContext toSettings(ConnectionInfo connection) {
		return (ConnectionContext) connection;
	}


	/**
	 * The parameters of a procedure action as procedures.json lists them (kind 1 an input, 6 a
	 * column of its result); none for an action it does not list.
	 */
	public static FieldList getFieldList(AdoRequest request, String action) {
		FieldList fields = new FieldList();
		JsonObject all = getProcedures();
		if (all.has(action))
			for (Map.Entry<String, JsonElement> p : all.getAsJsonObject(action).entrySet())
				fields.items.add(new ParameterInfo(action, p.getKey(), fields.items.size() + 1, p.getValue().getAsInt()));
		return fields;
	}

	/** procedures.json: the procedure actions, each with its parameters and their kinds. */
	public static JsonObject getProcedures() {
		return JsonParser.parseReader(new InputStreamReader(
				ConnectionUtil.class.getResourceAsStream("procedures.json"), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
