package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * One connection to Marketo: its connection properties (RESTEndpoint, ClientId, ClientSecret ...),
 * a cache that lives as long as the connection, and the current access token. Operations reach
 * it as the "connection" object of their context.
 */
public class ConnectionContext extends ConnectionSettings implements ConnectionInfo, DataConnection, RestConfig, DatabaseConnection, DriverConnection, Database {
	private final ResponseContext properties = new ResponseContext();
	final Hashtable<String, String> cache = new Hashtable<>();
	final Hashtable<String, String> stages = new Hashtable<>();
	final Hashtable<String, String> constraints = new Hashtable<>();
	/** The access token the auth layer got, and when it is to be renewed. */
	String token;
	long tokenRefreshAt;

	/** Properties as name=value pairs separated by ';'. */
	public ConnectionContext(String connectionString) {
		super(null, "Marketo");
		for (String pair : StringUtils.split(connectionString, true, ";")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}

	private Pipeline pipeline;

	/** The request pipeline statements on this connection run through (see buildPipeline). */
	public void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	/** A request to run one statement on this connection, with its @parameter values. */
	public RequestContext newRequest(String sql, Map<String, String> parameters) {
		RequestContext request = new RequestContext();
		request.setProperty("statement", sql);
		request.setProperty("connection", this);
		request.setProperty("parameters", parameters);
		return request;
	}

	/** Runs one statement on this connection and returns its rows. */
	public ArrayList<ResponseContext> query(String sql, Map<String, String> parameters) {
		return pipeline.execute(newRequest(sql, parameters));
	}

	/** The rows of a query, read one at a time; the source's name is the SQL text of the query. */
	public ColumnSource query(TableReference source) {
		return new ColumnSource(query(source.getName(), null));
	}

	public ColumnSource open(TableReference source) { return query(source); }
	public ConnectionContext getConnection() { return this; }

	public Pipeline openSession(boolean full) {
		return MarketoConnectorSetup.buildPipeline(this, full ? PipelineType.FULL : PipelineType.BASIC);
	}

	public Pipeline getPipeline(boolean full) {
		return openSession(full);
	}

	/** Whether the connection offers a capability: 128 (CACHE) when the cache database's driver is there. */
	public boolean supports(int capability) {
		try {
			return capability == 128 && Class.forName(DialectRegistry.get("Sqlite").getDriverClass()) != null;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The cache database of CACHE statements: an in-memory SQLite database, opened on first use. */
	private java.sql.Connection cacheDatabase;

	synchronized java.sql.Connection getCacheDatabase() throws java.sql.SQLException {
		if (cacheDatabase == null)
			cacheDatabase = java.sql.DriverManager.getConnection("jdbc:sqlite::memory:");
		return cacheDatabase;
	}

	public String getCatalog() { return getCatalogName(); }
	public String getSchema() { return get("Schema"); }

	/** The log of the Logfile property, made when the first message is logged. */
	private LogWriter logWriter;

	/**
	 * Hands "[category] message" to the log of the file named by the Logfile property (a rolling
	 * file) when Verbosity is at least level (default 1).
	 */
	public void log(int level, LogCategory category, String message) {
		String file = get("Logfile");
		if (StringUtils.isEmpty(file) || StringUtils.toInt(get("Verbosity"), 1) < level)
			return;
		synchronized (this) {
			if (logWriter == null)
				logWriter = new LogWriter("Marketo", file, 1);
		}
		logWriter.log(level, "[" + category + "] " + message);
	}

	public void logException(Exception e, int level) {
		log(level, LogCategory.GENERAL, StringUtils.describe(e));
	}

	/** Logs the message with {0} replaced by arg. */
	public void log(int level, LogCategory category, String message, Object arg) {
		log(level, category, StringUtils.format(message, arg));
	}

	/** Writes out the messages the log still holds, and waits until they are written. */
	public void flushLog() {
		if (logWriter != null) {
			logWriter.flush();
			logWriter.waitForWorker();
		}
	}

	/** A connection property, or null. */
	public String get(String name) {
		return properties.get(name);
	}

	public int getIntProperty(String name, int dflt) {
		return StringUtils.toInt(get(name), dflt);
	}

	public boolean getBooleanProperty(String name, boolean dflt) {
		return StringUtils.toBoolean(get(name), dflt);
	}

	/** The Timeout property (seconds), 0 when not set. */
	public int getPageTimeout() {
		return getIntProperty("Timeout", 0);
	}

	public ResponseContext getProperties() {
		return properties;
	}

	/** Records what an operation is doing now (such as "diskio" while it writes a file). */
	public void setStage(String stage, String operation) {
		stages.put(stage, StringUtils.valueOrDefault(operation, ""));
	}

	/**
	 * Registers the operation that holds a constraint (a request's constraintType and operationName
	 * parameters); a request without a constraint type registers nothing.
	 */
	public void setConstraint(String constraintType, String operation) {
		if (constraintType != null)
			constraints.put(constraintType, StringUtils.nullToEmpty(operation));
	}

	/** Like setConstraint, but fails when another operation holds the constraint. */
	public void validate(String constraintType, String operation) {
		String holder = constraintType == null ? null : constraints.get(constraintType);
		if (holder != null && !holder.equals(StringUtils.nullToEmpty(operation)))
			throw new OperationException("Constraint", "The operation " + operation + " is not allowed: " + constraintType + " is held by " + holder + ".");
		setConstraint(constraintType, operation);
	}

	/** A value of the connection cache. */
	public String getResource(String name) {
		return cache.get(name);
	}

	/** What the statement nodes of expressions are resolved with: the connector's function resolver. */
	public ResolverFactory getResolverFactory() {
		return new MarketoFunctionResolver();
	}

	/** The procedures procedures.json describes; every schema has them. */
	public TableEntry[] getTables(String catalog, String schema) {
		ArrayList<TableEntry> procedures = new ArrayList<>();
		for (String name : ConnectionUtil.getProcedures().keySet())
			procedures.add(new TableEntry(name));
		return procedures.toArray(new TableEntry[0]);
	}

	/** The parameters of a procedure named in any case; none for another name. */
	public ParameterInfo[] getParameters(String catalog, String schema, String procedure) {
		for (TableEntry p : getTables(catalog, schema))
			if (p.getName().equalsIgnoreCase(procedure))
				return ConnectionUtil.getFieldList(null, p.getName()).getItems().toArray(new ParameterInfo[0]);
		return new ParameterInfo[0];
	}

	public void markActivity(String stage, String operation) { setStage(stage, operation); }
	public void put(String constraintType, String operation) { setConstraint(constraintType, operation); }
}
