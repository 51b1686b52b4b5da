package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the operations that list or fetch rows: initialize keeps the request (under the names
 * the subclasses use), copies of its inputs, the connection's cache and the catalog and schema
 * names reported with each table.
 * The table classes (BulkExtractor and its subclasses) start with init, which also keeps the
 * parsed statement, the connection, a filter builder and one copy of the inputs to build the
 * request from; each of them names these members its own way, and every name below holds the
 * same object.
 */
public abstract class BaseExtractor {
	/** The request being run; it also runs nested operations and takes the output rows. */
	protected RequestContext context;
	protected RequestContext engine;
	protected RequestContext provider;
	/** Copies of the request's inputs, to be changed and handed to a nested operation. */
	protected ResponseContext settings;
	protected ResponseContext parameters;
	/** The connection's cache, kept between statements. */
	protected Hashtable<String, String> cache;
	protected String catalog;
	protected String schema;
	protected String catalogName;
	protected String schemaName;

	/** The request, as the table classes name it; connection also runs SQL on the connection. */
	protected RequestContext requestContext, importRunner, client, executor, connection, requester, dispatcher;
	/** The filter builder's context argument, as each table class names it: the request. */
	protected RequestContext columnAliases, objectName, connectionInfo, filterOptions, columnMap, fieldNames, tableInfo;
	/** The request parameters being built: one copy of the request's inputs (also parameters). */
	protected ResponseContext params, responseContext, requestParams, tableParams, response;
	/** The parsed statement. */
	protected QueryHolder statement, query;
	/** The connection (its properties, and the log). */
	protected ConnectionContext connectionContext, logger;
	/** Turns the WHERE clause and select list into request parameters. */
	protected MarketoFilterBuilder filterBuilder, queryInfo, columnResolver, filterParser, expander, converter, queryBuilder;
	/** The columns of the table (BulkExtractor's fieldList). */
	protected AttributeMetadata metadata, columns;
	/** Result rows of a write that came back outside a batch, written by flushPending. */
	protected ArrayList<RequestParams> outputRows, pendingResponses, pendingRequests, requestQueue, results, pendingRecords, pendingRows;
	protected ConfigUtil requestConfigurator = new ConfigUtil();
	protected Hashtable<String, Vector<FilterGroup>> jobCache = BulkExtractor.jobFilterCache;
	/** Set once the rows past the last one wanted have been reached. */
	protected boolean eof;
	/** Set by cancel: a request not yet sent is not sent. */
	protected boolean cancelled;

	public void initialize(AdoRequest request) {
		context = engine = provider = (RequestContext) request;
		cache = context.getConnectionContext().cache;
		catalog = catalogName = context.getConnectionContext().getCatalogName();
		schema = schemaName = StringUtils.defaultIfEmpty(context.getParameter("Schema"), "rest").toLowerCase();
		prepare();
	}

	/** Starts the settings and parameters over as copies of the request's inputs. */
	protected void prepare() {
		settings = context.newParams();
		settings.copyFrom(context.getInputs(), false);
		parameters = context.newParams();
		parameters.copyFrom(context.getInputs(), false);
	}

	/** Lists the tables whose schema ships with the driver (schema.json), one row each; the system tables and those of the SOAP schema are not listed. */
	protected void loadCoreTables() {
		for (ResponseContext table : ConnectionUtil.getStaticTables()) {
			if (!StringUtils.isEmpty(table.get("other:operation")) || table.get("tablename").startsWith("soap."))
				continue;
			StringUtils.copyRecord(table, context.getResponse(), false);
			context.setColumn("BaseCatalogName", catalog);
			context.setColumn("BaseSchemaName", schema);
			context.setColumn("TableType", "TABLE");
			context.commitRow();
		}
	}

	public void prepare(AdoRequest request) {
		initialize(request);
	}

	/** Keeps the request, the statement and the connection, and makes the filter builder once. */
	protected void initRequest(RequestContext request) {
		initialize(request);
		requestContext = importRunner = client = executor = connection = requester = dispatcher = request;
		columnAliases = objectName = connectionInfo = filterOptions = columnMap = fieldNames = tableInfo = request;
		statement = query = (QueryHolder) request.getObject("query");
		connectionContext = logger = request.getConnectionContext();
		if (filterBuilder == null) {
			filterBuilder = queryInfo = columnResolver = filterParser = expander = converter = queryBuilder = new MarketoFilterBuilder();
			filterBuilder.setRequest(request);
		}
	}

	/**
	 * Starts the parameters over as one copy of the request's inputs, and the result queue empty.
	 * PageSize defaults to 1000 rows (see BulkExtractor.init).
	 */
	protected void initParams() {
		params = responseContext = requestParams = tableParams = response = parameters;
		if (params.count("PageSize") == 0)
			params.put("PageSize", "1000");
		outputRows = pendingResponses = pendingRequests = requestQueue = results = pendingRecords = pendingRows = new ArrayList<>();
	}

	/** Starts a table operation; see BulkExtractor.init. */
	protected void init(RequestContext request) {
		initRequest(request);
		initParams();
	}

	protected void init(AdoRequest request) {
		init((RequestContext) request);
	}

	/**
	 * Writes the result rows queued by readRecord, after a row with their count; nothing when none
	 * are queued (a batch write reports its results through flushBatch).
	 */
	protected void flushPending() {
		if (outputRows.isEmpty())
			return;
		RecordsAffectedWriter.writeAffectedRows(context, outputRows.size());
		RecordsAffectedWriter.writeRows(context, outputRows);
	}

	protected void finishRequest() { flushPending(); }
	protected void finishBatch() { flushPending(); }
	protected void finish() { flushPending(); }
	protected void finishOperation() { flushPending(); }
	protected void finishRequests() { flushPending(); }
	protected void completeOperation() { flushPending(); }

	public void cancel() {
		cancelled = true;
	}

	// ---- BulkExtractor's helpers under the names some table classes call them by

	protected static String formatDateValue(String value, boolean dateOnly) {
		return BulkExtractor.formatDate(value, dateOnly);
	}

	protected static String formatDateTime(String value, boolean dateOnly) {
		return BulkExtractor.formatDate(value, dateOnly);
	}

	/** Writes one record of columns with their values into the request (processRecordDefault). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected boolean fetchPagingToken(RequestParams request, ArgumentList<?> record) {
		return ((BulkExtractor) this).processRecordDefault(request, (ArgumentList) record);
	}

	protected boolean addRecordValues(RequestParams request, ArgumentList<?> record) {
		return fetchPagingToken(request, record);
	}

	protected void prepareRow(RequestParams result) {
		((BulkExtractor) this).mapResultStatus(result);
	}

	protected void transformRow(RequestParams row) {
		((BulkExtractor) this).applyFilters(row);
	}
}
