/*
 * Reads records from a REST service either page by page or through bulk export jobs, and also
 * writes result rows for batched write operations. init loads settings and column metadata.
 * readRecord then takes every response row and branches on batchState: in batch mode it collects
 * result rows, and otherwise it advances rowOffset and writes a "rows@next" token of the form
 * offset|token|pairs that restorePagingState parses on the next call. For bulk reads, runBulkJob
 * splits the filters into groups, creates and enqueues up to four export jobs, polls them and
 * downloads the file of the first one to finish. It keeps the groups and the job list in the
 * request's state store between calls. Job fields such as jobStatus and numberOfRecords are
 * refreshed by applyBulkResult whenever a job command reports back through this object.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Bulk api & batch extractor for Marketo.
 */
public abstract class BulkExtractor extends BaseExtractor implements Extractor, AdoCommand {
	
	/**
	 * Status from the last job response; applyBulkResult sets it, and enqueueJob and getJobStatus
	 * return it after their request has run with this object as the receiver.
	 */
	private String jobStatus = "";
	/**
	 * Size and format of the last job's file, passed as "fileSize" and "FileFormat" when
	 * downloading; format stays CSV until a response replaces it.
	 */
	private String fileSize = "";
    private String format = "CSV";

	/**
	 * Job id and CSV file given as query arguments; when either is set, runBulkJob creates no jobs
	 * and works with that job or file instead.
	 */
	private String jobId = "";
	/**
	 * Seconds between job status polls; at zero or below, jobs are only created and enqueued, and
	 * no waiting or download happens in that call.
	 */
	protected int pollingInterval = 120;
	private String csvFile = "";
	protected boolean useBulkApi;
	/**
	 * Static, so it is shared by every instance; downloadJobFile turns it into a 401 error once
	 * the file request returns.
	 */
	protected static boolean accessTokenExpired;
	/**
	 * When true, applyBulkResult adds filter values and job details to each response row;
	 * runBulkJob also mirrors it in the state store so a later instance can pick it up.
	 */
	private boolean pushBulkResponse = false;
	/**
	 * Key in execFilters that holds the upper bound of the current date range, chosen together
	 * with dateField by initDateRange.
	 */
	private String endDateField;
	/**
	 * Lowercased keys and values of the filter group currently being turned into a job; stored in
	 * the state store for applyBulkResult.
	 */
	private Hashtable<String, String> execFilters = new Hashtable<String, String>();
	protected static Hashtable<String, Vector<FilterGroup>> jobFilterCache = new Hashtable<String, Vector<FilterGroup>>();
	private String dateField = null;
	private String startDate = null;
    
	private int pageSize;
    protected AttributeMetadata fieldList;
    protected Hashtable<String, Integer> dateFormatFields;
	protected Hashtable<String, String> filterOnlyValues;
	protected Hashtable<String, String> pagingParams = new Hashtable<String, String>();
	/**
	 * -1 means the total is unknown, so readRecord keeps writing paging tokens with no upper
	 * limit.
	 */
	protected int totalCount = -1;
	/**
	 * Rows read so far; restored from and written back into the first part of "rows@next".
	 */
	protected int rowOffset = 0;
	/**
	 * 0 while reading query rows, 1 while processBatches runs; readRecord and flushBatch branch on
	 * this value.
	 */
	protected int batchState = 0;
	/**
	 * Result rows of batch operations, added by readRecord and written out by flushBatch.
	 */
	protected Vector<RequestParams> batchRequests = new Vector<RequestParams>();
	private String keyField;
	protected boolean testMode = false;
	/**
	 * In test mode these sorted names and matching values replace filterOnlyValues, so filter-only
	 * values are applied in a fixed order.
	 */
	protected String[] filterOnlyKeys = null;
	protected String[] filterOnlyArray = null;
	protected int defaultPageLength = 14;
	private String endDateTime = null;
	private String numberOfRecords = null;
	private DataReceiver receiver;
	/**
	 * Receiver passed to startReceiver; sendBulkRequest runs its status request with it.
	 */
	private AdoCommand listener;
	protected boolean noPaging = false;
     
	/**
	 * Initialize this.
	 */
	protected void init(RequestContext rc) throws OperationException {
		initRequest(rc);
		initParams();

		loadFieldList();
		batchState = 0;
		// Either test-file parameter turns on test mode, which fixes the filter-only order,
		// upper-cases the paging-token date and takes default end dates from EndDateTime.
		testMode = !CoreUtil.isEmpty(params.get("__httptestfile")) || !CoreUtil.isEmpty(params.get("__genhttptestfile"));
		endDateTime = connectionContext.get("EndDateTime");
		// Defaults to 1000; hasUpdatedRecords puts this value back after its one-row probe.
		pageSize = CoreUtil.toInt(params.get("PageSize"), 1000);
	}
	
	/**
	 * Read bulk api settings.
	 */
	protected void readBulkSettings() throws OperationException {
		// Bulk API defaults to off and polling to 120 seconds; the flag goes to the filter builder
		// so filters are built for the chosen mode.
		useBulkApi = CoreUtil.toBoolean(params.get("UseBulkAPI"), false);
		pollingInterval = CoreUtil.toInt(params.get("JobPollingInterval"), 120);
		
		filterBuilder.setUseBulkApi(useBulkApi);
	}
	
	/**
	 * Restore paging state.
	 */
	protected void restorePagingState() throws OperationException {
		// Token shape is offset|token|pairs as written by readRecord; for example "5|abc|x[=]1"
		// sets rowOffset to 5, makes the next request send nextPageToken=abc, and stores key
		// "x[=]" with value "1" in pagingParams.
		if (!CoreUtil.isEmpty(params.get("rows@next"))) {
			String[] restState = CoreUtil.split(params.get("rows@next"), "|");
			rowOffset = CoreUtil.toInt(restState[0], 0);
			if (restState[1].length() > 0) {
				params.set("QueryParamName", "nextPageToken");
				params.set("QueryParamValue", restState[1]);
			}
			if (restState.length > 2 && restState[2].length() > 0) {
				for (String data : CoreUtil.split(restState[2], "~R@NSEP~"))
				{
					// Each pair is split after its first ']', so the key keeps its operator
					// bracket and the value is the rest; this reverses what joinPairs and
					// toPairStrings build.
					int pos = data.indexOf(']') + 1;
					String param = data.substring(0, pos);
					String value = data.substring(pos);
					pagingParams.put(param, value);
				}
			}
		}
	}	
	
	/**
	 * Check if next page is using bulk api.
	 */
	protected boolean isBulkApiPaging() throws OperationException {
		if (!CoreUtil.isEmpty(params.get("rows@next"))) {
			String[] restState = CoreUtil.split(params.get("rows@next"), "|");
			// rowOffset is restored here as a side effect; the second part must read BULKAPI in
			// any letter case, which readRecord writes in bulk mode.
			rowOffset = CoreUtil.toInt(restState[0], 0);
			return restState[1].length() > 0 && restState[1].toUpperCase().equals("BULKAPI");
		}
		return false;
	}

	/**
	 * Load the field list from startup table.
	 */
	protected void loadFieldList() throws OperationException {
		SelectQuery select = statement.getQuery();
		TableSource table = select.getTableSource();
		// Joined queries are rejected before any column metadata is fetched.
		if (select.hasJoins())
		    throw new OperationException("MarketoADO", "JOINs are only supported when SupportEnhancedSql is True.");
		ColumnDef[] cols = ConnectionUtil.getColumns(connectionContext, table.getCatalog(), table.getSchema(), table.getTable());
		// One metadata object is assigned to fieldList, metadata and columns, so all three refer
		// to the same column definitions.
		fieldList = metadata = columns = new AttributeMetadata(cols);
	}

	/**
	 * Get the calculates page size.
	 */
	protected int computePageSize() throws OperationException
	{
		// -1 is returned when no page size applies.
		int pageSize = -1;
		// Example: with 250 rows, rowOffset 100 and PageSize 1000, the result is min(1000, 150) =
		// 150; with no rows left, or with PageSize missing (read as -1), the result is -1.
		if (filterBuilder.isSupported() && statement.getFields().getRowCount() > 0) {
			totalCount = statement.getFields().getRowCount();
			if (totalCount - rowOffset > 0)
				pageSize = Math.min(CoreUtil.toInt(params.get("PageSize"), -1), totalCount - rowOffset);
		} else if (!CoreUtil.isEmpty(params.get("PageSize"))) {
			pageSize = CoreUtil.toInt(params.get("PageSize"), -1);
		}
		return pageSize;
	}

	/**
	 * Get the values from filter only fields.
	 */
	protected void collectFilterOnly(String[] filters) throws OperationException {
		for (int i = 0; i < filters.length; i++) {
			// Filters have the form name[operator]value; only columns marked other:filterOnly are
			// kept, keyed by lowercased name, so that applyFilters can copy them onto output rows.
			String field = filters[i].substring(0, filters[i].indexOf('['));
			if (fieldList.hasColumn(field) && CoreUtil.toBoolean(fieldList.getAttribute(field, "other:filterOnly"), false)) {
				if (filterOnlyValues == null) {
					filterOnlyValues = new Hashtable<String, String>();
				}
				filterOnlyValues.put(field.toLowerCase(), filters[i].substring(filters[i].indexOf(']') + 1));
			}
		}
		// Test mode moves the values into sorted parallel arrays and clears the table, which makes
		// applyFilters take its array branch.
		if (testMode && filterOnlyValues != null) {
			// rebuild in a known order.
			filterOnlyKeys = HashtableUtil.sortedKeys(filterOnlyValues, true);
			filterOnlyArray = new String[filterOnlyValues.size()];
			for (int i = 0; i < filterOnlyKeys.length; i++)
				filterOnlyArray[i] = filterOnlyValues.get(filterOnlyKeys[i]);
			filterOnlyValues = null;
		}
	}

	/**
	 * Prepare fields values for 'fields' query.
	 */
	protected String buildSelectFields(String entityName) throws OperationException {
		StringBuilder sb = new StringBuilder();
		AttributeMetadata am;
		// An empty entity name uses the query's own columns; otherwise column metadata for the
		// named entity is loaded from the same catalog and schema.
		if (CoreUtil.isEmpty(entityName))
			am = fieldList;
		else
		{
			ColumnDef[] cols = ConnectionUtil.getColumns(connectionContext, statement.getQuery().getTableSource().getCatalog(), statement.getQuery().getTableSource().getSchema(), entityName);
			am = new AttributeMetadata(cols);
		}
		for (int i = 0; i < am.size(); ++i) {
			// Bulk-only and filter-only columns are never asked for.
			if (CoreUtil.toBoolean(am.getAttribute(i, "other:BulkAPIColumn"), false) || CoreUtil.toBoolean(am.getAttribute(i, "other:filterOnly"), false))
				continue;
			String xpath = am.getAttribute(i, "other:xpath");
			// A column with an xpath is added only when the path has no '/', so "email" would be
			// sent while "address/city" would be left out; columns without an xpath are sent by
			// name.
			if (!CoreUtil.isEmpty(xpath)) {
				if (xpath.indexOf('/') < 0) {
					if (sb.length() > 0)
						sb.append(",");
					sb.append(xpath);
				}
			} else {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(am.getName(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Convert the hashtable to an array with concatenated key value pairs.
	 */
	public static String[] toPairStrings(Hashtable<String, String> ht) throws OperationException
	{
		// Order follows the Hashtable enumeration, which is unspecified; each entry is key and
		// value with no separator, so key "x[=]" and value "1" give "x[=]1".
		String[] arr = new String[ht.size()];
		Enumeration<String> keys = ht.keys();
		int m = 0;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			arr[m] = key + ht.get(key);
			m++;
		}
		return arr;
	}

	/**
	 * Concatenate key value pairs from the hashtable to a string with delimiters.
	 */
	protected String joinPairs(Hashtable<String, String> ht) throws OperationException
	{
		// Same pairs as toPairStrings, joined by "~R@NSEP~"; the result becomes the third part of
		// "rows@next", and an empty table gives "".
		StringBuilder pagingParams = new StringBuilder();
		Enumeration<String> ep = ht.keys();
		int m = 0;
		while (ep.hasMoreElements()) {
			String key = ep.nextElement();
			if (m > 0)
				pagingParams.append("~R@NSEP~");
			pagingParams.append(key).append(ht.get(key));
			m++;
		}
		return pagingParams.toString();
	}
    
	/**
     * Set the paths to fields from response.
     */
	protected void setResponsePaths(RequestParams params) throws OperationException
	{
		for (int m = 0; m < fieldList.size(); m++) {
			// For each column the first matching case wins: xpath with IsArray sets the delimited
			// path, xpath with an aggregate sets the response path plus an "aggColName#" entry,
			// any other xpath sets the plain response path, attribName adds a column/attribute
			// name pair, and IsArray without xpath sets the delimited path from the empty xpath.
			boolean isArray = CoreUtil.toBoolean(fieldList.getColumn(m).get("IsArray"), false);
			boolean isAggregate = !CoreUtil.isEmpty(fieldList.getColumn(m).get("other:aggregate"));
			if (!CoreUtil.isEmpty(fieldList.getColumn(m).get("other:xpath"))) {
				if (isArray) {
					params.set("JSONDelimitedResponsePath", fieldList.getColumn(m).get("other:xpath"));
					params.set("JSONDelimitedResponseAttrName", fieldList.getName(m));
				} else if (isAggregate) {
					params.set("JSONResponsePath", fieldList.getColumn(m).get("other:xpath"));
					params.set("JSONResponseAttrName", fieldList.getName(m));
					params.put("aggColName#", fieldList.getName(m));
				} else {
					params.set("JSONResponsePath", fieldList.getColumn(m).get("other:xpath"));
					params.set("JSONResponseAttrName", fieldList.getName(m));
				}
			} else if (!CoreUtil.isEmpty(fieldList.getColumn(m).get("other:attribName"))) {
				params.put("colAttributeName#", fieldList.getColumn(m).get("other:attribName"));
				params.put("colName#", fieldList.getName(m));
			} else if (isArray) {
				params.set("JSONDelimitedResponsePath", fieldList.getColumn(m).get("other:xpath"));
				params.set("JSONDelimitedResponseAttrName", fieldList.getName(m));
			}
		}
	}
	
	/**
	 * Process a record as the first one of a batch.
	 */
	protected boolean processRecordDefault(RequestParams params, ArgumentList<InputField> args) throws OperationException
	{
		// Uses batch position 0, as for a record sent on its own.
		return processRecord(params, args, 0);
	}
	
	/**
	 * Process a record into the batch request.
	 */
	protected abstract boolean processRecord(RequestParams params, ArgumentList<InputField> args, int batch) throws OperationException;
	
	/**
	 * Process batches of records.
	 */
	protected void processBatches(String treeEntry, RequestParams params) throws OperationException
	{
		try {
			// Set first so that responses arriving through readRecord during imports are collected
			// as batch results rather than read as query rows.
			batchState = 1;
			
			findIdField();
			// ProgramMembers records are sent one per request because each record's ProgramId is
			// put into the {programId} placeholder of the Resource; other entities are sent once
			// per batch.
			boolean isProgramMembers = CoreUtil.equalsIgnoreCase(statement.getQuery().getEntityName(), "ProgramMembers");
			RowReader recs = null;
			try {
				if (!CoreUtil.isEmpty(treeEntry))
					recs = connectionContext.getConnection().query(new TableReference(treeEntry));
			} catch (Exception e) {
				throw new WrappedException(StringUtils.describe(e));
			}
			ColumnMapping colmap = new ColumnMapping(recs, statement, connectionContext);
				
			//get batch size from params
			int batchSize = Math.min(CoreUtil.toInt(params.get("BatchSize"), 301), 300);
			
			if (batchSize == 0) {
				batchSize = 300;
			}
			//calculate number of batches
			int batches = recs.getRowCount() / batchSize + (recs.getRowCount() % batchSize == 0 ? 0 : 1);
			int startindex = 0;
			int endindex = batchSize;
			String resource = this.params.get("Resource");
			//loop through batches
			for (int batch = 0; batch < batches; batch++) {
				int batchCount = 0;
				//loop through records in batch
				for(int record = startindex; record < recs.getRowCount() && record < endindex && recs.advance(); record++){
					ArgumentList<InputField> args = new ArgumentList<InputField>();
					//loop through columns in record
					for (int j = 0; j < colmap.names.length; j++) {

						//get column name
						String colName = colmap.columns[j].getName();
						// Columns without a value still get an explicit NULL field, so
						// processRecord sees every mapped column.
						if(recs.hasValue(recs.getColumnIndex(colmap.names[j])))
						{
							//get field value and assign the column to it
							String fieldValue = recs.getString(recs.getColumnIndex(colmap.names[j]));
						    InputField cr = new ColumnRef(colName,new FieldValue(colName,new Value(ValueType.STRING, fieldValue)));
						    if (CoreUtil.equalsIgnoreCase(cr.getName(), "ProgramId")){
						    	String programId = fieldValue;
						    	if (isProgramMembers) {
									// The placeholder is always replaced in the Resource saved
									// before the loop, so each record gets its own program id.
									this.params.put("Resource", CoreUtil.replace(resource, "{programId}", programId));
								}
						    }
							args.add(cr);
						}
						else{
							ColumnRef cr1 = new ColumnRef(colName,new FieldValue(colName, new Value(ValueType.NULL, null)));
							args.add(cr1);
						}
					}
					if (isProgramMembers) {      
						// Each ProgramMembers request holds one record, so it always has position
						// 0; the request body entries are removed afterwards so the next record
						// starts empty.
						processRecord(params, args, 0);
						params.put("ErrorOnReason", "FALSE");
						requestContext.execute(new ImportRequest() ,this.params, this);
						params.remove(CoreUtil.trimKey("JSONRequestPath"));
						params.remove(CoreUtil.trimKey("JSONRequestValue"));					
						
					} else {
						// batchCount gives each record its position within the current batch and
						// restarts at 0 for every batch.
						processRecord(params, args, batchCount++);
					}
				}
				startindex=startindex+batchSize;
				endindex=endindex+batchSize;
				params.put("ErrorOnReason", "FALSE");
				if(!isProgramMembers){
					requestContext.execute(new ImportRequest(), this.params, this);
				}
				// Removing the body entries after each batch keeps one batch's records out of the
				// next request.
				params.remove(CoreUtil.trimKey("JSONRequestPath"));
				params.remove(CoreUtil.trimKey("JSONRequestValue"));
			}
		} catch (Exception e) {
			// Any failure, including wrapped ones, is rethrown as an OperationException that
			// carries only the message.
			throw new OperationException("", e.getMessage());
		}
		
		
	}

	/**
	 * Find the key field for 'Id'.
	 */
	protected void findIdField()
	{
		// Falls back to "Id" when no column is a key; otherwise the first key column wins.
		keyField = "Id";
		for (ColumnDef col : fieldList.getColumns()) {
			if (col.isKey()) {
				keyField = col.getName();
				break;
			}
		}
	}

	/**
	 * Submit the batch.
	 */
	protected void flushBatch(SelectStatement origStmt) throws OperationException {
		// Does nothing without an original statement or outside batch mode; after a successful
		// write batchState goes back to 0, so later rows are read as query rows again.
		if (origStmt == null)
			return;
		if (batchState == 1)
		{
			if (batchRequests.size() == 0)
			{
				throw new WrappedException("Unable to process the batch operation!");
			}
			try {
				submitBatch(batchRequests);
				batchState = 0;
			} catch (Exception e) {
				throw new OperationException("", e.getMessage());
			}
		}
	}

	/**
	 * Store the batch requests to tables.
	 */
	private void submitBatch(Vector<RequestParams> batchrequests) throws OperationException 
	{
		String tableName = null;
		try {
			ColumnDef[] colDefs = null;
			// The written table has a 30-character text column for the key field, plus a BatchId
			// column when the bulk API is on and the table is Leads.
			if (useBulkApi && CoreUtil.equalsIgnoreCase(params.get("tableName"), "Leads")) {
				colDefs = new ColumnDef[2];
				colDefs[0] = new ColumnDef(keyField, java.sql.Types.VARCHAR, 30);
				colDefs[1] = new ColumnDef("BatchId", java.sql.Types.VARCHAR, 30);
			} else {
				colDefs = new ColumnDef[1];
				colDefs[0] = new ColumnDef(keyField, java.sql.Types.VARCHAR, 30);
			}
			ConnectionUtil.writeRows(colDefs, requestContext, batchrequests);
		} catch (Exception e) {
			throw new OperationException("", CoreUtil.messageOf(e));
		}
	}
	
	/**
	 * Set result status for batch.
	 */
	protected void mapResultStatus(RequestParams params) throws OperationException {
		// A missing reasoncode counts as "0", meaning success; for example reasoncode "1004" with
		// status "skipped" and message "not found" gives Success False, ErrorStatusCode 1004 and
		// ErrorMessage "skipped: not found". ErrorDescription is always copied.
		String id = params.get(keyField);
		String statusval= params.get("status");
		String errCode = CoreUtil.defaultIfEmpty(params.getAt("reasoncode", 0), "0");
		boolean success = errCode.equals("0");
		String errDesc = params.getAt("reasonmessage", 0);
		params.put(keyField, id);
		params.put("ErrorMessage", success? null : statusval + ": " + errDesc);
		params.put("ErrorStatusCode", CoreUtil.equalsIgnoreCase(errCode, "0") ? null : errCode);
		params.put("Success", success ? "True" : "False");
		params.put("ErrorDescription", errDesc);
	}
	
		/**
		 * Returns null without a call when resuming from "rows@next"; otherwise it gets a token
		 * for reading activities from the given time, stores it as the nextPageToken query
		 * parameter on params and returns it, or throws when none comes back.
		 */
		protected String fetchPagingToken(RequestParams params, String sincedatetimevalue) throws OperationException
		{
			if (!CoreUtil.isEmpty(params.get("rows@next")))
				return null;
			RequestParams rp = requestContext.newParams();
			requestConfigurator.configure(requestContext, connectionContext, rp);
			rp.set("Resource", "/activities/pagingtoken.json");
			rp.set("RepeatElement", "/json");
			rp.set("JSONResponsePath", "/json/nextPageToken");
			rp.set("JSONResponseAttrName", "nextPageToken");
			rp.set("QueryParamName", "sinceDatetime");
			// The since-time is formatted with its time zone and URL-encoded, or set to a fixed
			// earliest default when blank; test mode upper-cases the encoded text.
			String sincedatetimevalue1= CoreUtil.encodeValue(sincedatetimevalue != null && sincedatetimevalue.length()>0 ? formatDate(sincedatetimevalue, false) : "2005-01-01T00:00:00-00:00");
    				if (testMode) {
    					sincedatetimevalue1 = sincedatetimevalue1.toUpperCase(); 
    				}
			rp.set("QueryParamValue", sincedatetimevalue1);
			RequestParams[] prl = requestContext.executeList(new StatusRequest(), rp);
			
			if (prl.length == 0 || (CoreUtil.isEmpty(prl[0].get("nextpagetoken")))) {
				throw new OperationException("MarketoADO", "Failed to retrieve the paging token for activities.");
			}
			params.set("QueryParamName", "nextPageToken");
			params.set("QueryParamValue", prl[0].get("nextpagetoken"));
			return prl[0].get("nextpagetoken");
		}
		
		/**
		 * Lowercases only the first character, so "CreatedAt" becomes "createdAt"; null or empty
		 * input is returned unchanged.
		 */
		protected static String lowerFirst(String value) throws OperationException {
			if (CoreUtil.isEmpty(value)) {
				return value;
			} else {
				return Character.toLowerCase(value.charAt(0)) + value.substring(1);
			}
		}

		/**
		 * Reformat the date field known to Marketo.
		 */
		protected static String formatDate(String value, boolean dateOnly) throws OperationException
		{
			// Date-only output uses yyyy-MM-dd; otherwise the result carries time and zone, as the
			// bulk filters and paging token use.
			DateParser dp = parseDate(value);
			if (dateOnly)
				return dp.format("yyyy-MM-dd");
			return dp.format("yyyy-MM-dd'T'HH:mm:sszzz");
		}

		/**
		 * Parse the datetime values specified in filters.
		 */
		protected static DateParser parseDate(String value) throws OperationException
		{
			DateParser dp = null;
			// A parse failure is rethrown with the offending value in the message.
			try {
				dp = DateParser.parse(value, false, true);
			} catch (OperationException e) {
				throw new OperationException("MarketoQueryItemImpl", "Invalid Datetime format specified ("
						+ value + ")");
			}
			return dp;
		}
		
		/**
		 * Restore filter only values.
		 */
		protected void applyFilters(RequestParams lastParams) throws OperationException
  		{
  			// Copies the filter-only values onto each output row, using the sorted arrays when
  			// test mode has cleared the table.
  			if (filterOnlyValues != null) {              
  	            Enumeration<String> fields = filterOnlyValues.keys();
  	            while (fields.hasMoreElements()) {
  	                String field = fields.nextElement();
  	                lastParams.put(field, filterOnlyValues.get(field));
  	            }
  	        } else if (filterOnlyKeys != null) {
  	            for (int i = 0; i < filterOnlyKeys.length; i++)
  	                lastParams.put(filterOnlyKeys[i], filterOnlyArray[i]);
  	        }  
  			// Removes a "+0000" part from date fields, so "T10:00:00+0000" becomes "T10:00:00".
  			if (dateFormatFields != null)
  	        {
  	        	Enumeration<String> fields = dateFormatFields.keys();
  	            while (fields.hasMoreElements()) {
  	                String field = fields.nextElement();
  	            	String dateString = lastParams.get(field);
  	            	if (!CoreUtil.isEmpty(dateString))
  	            		lastParams.put(field, CoreUtil.replace(dateString, "+0000",""));
  	            }
  	        }
  		}
		
		/**
		 * Run jobs with bulk api.
		 */
		protected void runBulkJob(String[] filters, String entityName) throws OperationException
  		{
	        jobId = ConnectionUtil.getStringArg(statement.getFields().getArgument(), "JobId");
	        csvFile = ConnectionUtil.getStringArg(statement.getFields().getArgument(), "CSVFile");	        
			// With polling on and a state iterator present, a download is tried first with no job
			// id; if that read any rows (rowOffset not 0), this call is done.
			StateIterator iter = (StateIterator) ((StateStore) requestContext.getState("StateStore")).get("ITERATOR");
			if (pollingInterval > 0 && iter != null) {
				downloadJobFile("", "", entityName);
				if (rowOffset != 0) return;
			}
            
			// The usual path runs when no job id or CSV file was given.
			if (CoreUtil.isEmpty(jobId) && CoreUtil.isEmpty(csvFile)) {
                StringBuilder apiNames = new StringBuilder();
                appendApiNames(this.statement, fieldList, apiNames, entityName);
                
					Vector<FilterGroup> fgs;
					// Filter groups are built once and kept under "BulkApiFilters"; each call
					// removes the groups it turns into jobs, so later calls go on with the rest.
					if (StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "BulkApiFilters") != null) {
						fgs = (Vector<FilterGroup>) StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "BulkApiFilters");
					} else {
						if (CoreUtil.equalsIgnoreCase(entityName, "ProgramMembers")) {
				            fgs = buildProgramFilters(filters);
				        } else
				        	fgs = buildDateRanges(filters);
						StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "BulkApiFilters",fgs);
					}
				ArrayList<String> jobs;
				// Running job ids are shared the same way under "MarketoJobsList", and new jobs
				// are created only while fewer than four are listed.
				if (StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "MarketoJobsList") != null) {
					jobs = (ArrayList<String>) StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "MarketoJobsList");
				} else {
					jobs = new ArrayList<String>();
					StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "MarketoJobsList", jobs);
				}
				while (fgs.size() > 0 && jobs.size() < 4) {
					pushBulkResponse = false;
					execFilters.clear();
					// The first group's keys and values become request parameters and lowercased
					// execFilters entries, which are saved for applyBulkResult.
					for (int i = 0; i < fgs.get(0).getKeys().size(); i++) {
						execFilters.put(fgs.get(0).getKeys().get(i).toLowerCase(), fgs.get(0).getValues().get(i));
						params.put(fgs.get(0).getKeys().get(i), fgs.get(0).getValues().get(i));
					}
					StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "execModelBulkAPIFilters",execFilters);
					if (pollingInterval > 0) {
						// With polling on, a group with no matching records is dropped without a
						// job, except for program members and activities.
						if (!CoreUtil.equalsIgnoreCase(entityName, "programmembers") && !CoreUtil.equalsIgnoreCase(params.get("tablename"), "activities")) {
							if (!hasUpdatedRecords(entityName)) {
								fgs.removeElementAt(0);
								continue;
							}
						}
					}
					
					String jobId = createJob(apiNames.toString(), entityName);

					// Without polling, the row's date comes from this group's range start, moved
					// one day on, and applyBulkResult adds it to output rows.
					if (pollingInterval <= 0) {
						pushBulkResponse = true;
						initDateRange(entityName);
						if (!CoreUtil.isEmpty(startDate)) {
							DateParser dp = (DateParser) DateHelper.PARSER.parseAt(startDate, ']', 0);
							dp.shiftDays(1);
							startDate = dp.toString();
						}
					}
					
					enqueueJob(jobId);
					jobs.add(jobId);
					fgs.removeElementAt(0);
				}
				
				// Checks each listed job in turn and enqueues again any that is still Created,
				// sleeping pollingInterval seconds between rounds. Timeout defaults to 300
				// seconds, 0 waits without limit, and a timeout is raised when time runs out.
				if (pollingInterval > 0 && jobs.size() > 0) {
					boolean finished = false;
					String currentJobid = null;
					int timeout = CoreUtil.toInt(params.get("Timeout"), 5 * 60);
					long tstart = System.currentTimeMillis();
					while (timeout == 0 || System.currentTimeMillis() - tstart < timeout * 1000) {
						for (String runningJobId : jobs) {
							String jobStatus = getJobStatus(runningJobId, entityName);
							if (CoreUtil.equalsIgnoreCase(jobStatus, "Completed")) {
								finished = true;
								currentJobid = runningJobId;
								break;
							} else if (CoreUtil.equalsIgnoreCase(jobStatus, "Created")) {
								enqueueJob(runningJobId);
							}
						}
						if (finished) break;
						CoreUtil.sleepOn(this, pollingInterval * 1000);
					}
					if (!finished) {
						throw new OperationException("", "Timeout.");
					}
					// Only the first completed job is downloaded and removed; the others stay
					// listed for later calls.
					jobs.remove(currentJobid);
					
					// The file is fetched only when the job reports more than zero records; with
					// no filters, the shared push flag is cleared afterwards.
					if (CoreUtil.toInt(numberOfRecords, -1) > 0) {
						pushBulkResponse = true;
						StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "pushBulkResponse",true);
						downloadJobFile("", currentJobid, entityName);
						if(filters == null || filters.length == 0){
							StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "pushBulkResponse",null);
						}
					}
				}
			} else {
				// For a given job or file, rows always carry job details and the state is marked
				// as a single job; a CSV file is read directly, while a job is downloaded only if
				// it has already completed.
				pushBulkResponse = true;
				StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "pushBulkResponse",true);
				StateStoreUtil.setState(StateStoreUtil.getStateStore(requestContext), "OnlyOneJob","true");
				if (!CoreUtil.isEmpty(csvFile)) {
					downloadJobFile(csvFile, jobId, entityName);
				} else {
					String jobStatus = getJobStatus(jobId, entityName);
					if (CoreUtil.equalsIgnoreCase(jobStatus, "completed")) {
						downloadJobFile("", jobId, entityName);
					}
				}
			}
		}
		
		private boolean hasUpdatedRecords(String entityName) throws OperationException
        {
            initDateRange(entityName);
            String query = null;
            if (CoreUtil.isEmpty(dateField) && CoreUtil.isEmpty(startDate)) {
                dateField = "updatedat";
                endDateField = "updatedatendat";
                DateParser dp = new DateParser();
                startDate = MarketoFilterBuilder.formatDateTime(dp.toString());
                execFilters.put(endDateField, startDate);
                query =  "SELECT " + dateField + " FROM " + statement.getQuery().getEntityName() + " WHERE " + dateField + "<='" + startDate + "'";
            } else {
                query =  "SELECT " + dateField + " FROM " + statement.getQuery().getEntityName() + " WHERE " + dateField + ">='" + startDate + "'";
            }
            requestContext.setProperty("query", QueryHolder.parse(query));
            params.put("PageSize", "1");
            params.put("UseBulkAPI", "false");
            params.put("rows@next", "");
            RequestParams[] rpl = requestContext.executeList(new EntityDispatchCommand(), params);
            
            requestContext.setProperty("query", statement);
            params.put("UseBulkAPI", "true");
            params.put("PageSize", pageSize + "");
            if (rpl.length == 0) {
                dateField = null;
                startDate = null;
                return false;
            }
            // True when the first returned date is at or before the end bound of the current
            // group, or for an updated range when any record is found (a lead's latest update
            // may be after the group). dateField and startDate are cleared on both paths so the
            // next group starts fresh.
            boolean ret = dateField.equals("updatedat") || DateParser.parse(rpl[0].get(dateField)).compareTo(DateParser.parse(execFilters.get(endDateField))) <= 0;
            dateField = null;
            startDate = null;
            return ret;
        }

        private void initDateRange(String entityName)
        {
            // Activities always use activitydate with the created range; other entities use the
            // created range when present, then the updated range, and otherwise leave dateField
            // and startDate as they were.
            if (entityName.equalsIgnoreCase("activities")) {
                dateField = "activitydate";
                endDateField = "createdatendat";
                startDate = execFilters.get("createdatstartat");
            } else {
                if (execFilters.containsKey("createdatstartat")) {
                    dateField = "createdat";
                    endDateField = "createdatendat";
                    startDate = execFilters.get("createdatstartat");
                } else if (execFilters.containsKey("updatedatstartat")) {
                    dateField = "updatedat";
                    endDateField = "updatedatendat";
                    startDate = execFilters.get("updatedatstartat");
                }
            }
        }
		private String createJob(String fieldsList, String entityName) throws OperationException
        {
            String jobId = "";
                        
            params.put("Fields", fieldsList);
            params.put("Format", "CSV");
            params.put("Type", entityName);
            params.put("Action", "Create");
            
            
            try {
                RequestParams[] rpl = requestContext.executeList(new MarketoBulkExport(), params);
                if (rpl.length > 0)
                    jobId = rpl[0].get("JobId");
            } catch (OperationException e) {
                if (CoreUtil.containsText(e.getMessage(), "1003:", true)) {
                    throw new JobLimitException(CoreUtil.messageOf(e));
                } else {
                    throw e;
                }
            }
            return jobId;
        }

        private String enqueueJob(String jobId) throws OperationException
        {
            params.put("JobId", jobId);
            params.put("Action", "Enqueue");
            
            try {
                requestContext.execute(new MarketoBulkExport(), params, this);
            } catch (OperationException e) {
                String msg = CoreUtil.messageOf(e);
                if (CoreUtil.containsText(msg, "Access token invalid or expired", true)) {
                    throw new ApiException("401", "Access token invalid or expired.");
                } else if (!msg.contains("Too many jobs")){
                    throw new OperationException("", msg);
                } else {
                    throw e;
                }
            }
            return jobStatus;
        }
        
        private String getJobStatus(String jobId, String entityName) throws OperationException
        {
            params.put("JobId", jobId);
            params.put("Type", entityName);
            params.put("Action", "GetStatus");
            requestContext.execute(new MarketoBulkExport(), params, this);
            return jobStatus;
        }
        
        private void downloadJobFile(String fileName, String jobId, String entityName) throws OperationException
        {
	        params.put("JobId", jobId);
	        params.put("Type", entityName);
	        params.put("Action", "GetFile");
			params.put("FileFormat",  format);
	        params.put("fileSize", fileSize);
	        if (!CoreUtil.isEmpty(fileName)) {
	            params.put("FileLocation", fileName);
	        }

	        requestContext.execute(new FileRequest(fieldList, this), params);
	        
	        // The expired-token flag is checked only after the whole file request has finished.
	        if (accessTokenExpired)
	            throw new ApiException("401", "Access token invalid or expired.");
	    } 
        
        private Vector<FilterGroup> buildProgramFilters(String[] filters) throws OperationException
        {
            Vector<FilterGroup> ret = new Vector<FilterGroup>();
            FilterGroup fg = null;
            if (filters.length == 0) {
                String programId = fetchProgramId();
                ret.add(new FilterGroup("programId",programId));
            } else {
                for (String filter : filters) {
                    int start = filter.indexOf('[');
                    int end = filter.indexOf(']');
                    String field = CoreUtil.trimKey(filter.substring(0, start));
                    String value = filter.substring(end + 1);
                    if (CoreUtil.equalsIgnoreCase(field, "programId")) {
                        String[] ids = CoreUtil.split(value, ",");
                        // Program id lists are split into groups of ten, so 23 ids give 2 + 1 = 3
                        // groups of 10, 10 and 3.
                        int batches = ids.length / 10 + ( ids.length % 10 == 0 ? 0 : 1 );
                        int startindex = 0;
                        int endindex= 10;
                        //loop through batches
                        for (int i = 0; i < batches; i++) {
                            StringBuilder idList = new StringBuilder();
                            for (int idx = startindex; idx < ids.length && idx < endindex; idx++) {
                                idList.append(ids[idx]).append(",");
                            }
                            startindex=startindex+10;
                            endindex=endindex+10;
                            // Drops the trailing comma.
                            idList.setLength(idList.length() - 1);
                            ret.add(new FilterGroup("programId" , idList.toString()));
                        }
                    } else {
                        ret.add(new FilterGroup(field , value));
                    }
                }
            }
            return ret;
        }
        
        private Vector<FilterGroup> buildDateRanges(String[] filters) throws OperationException
        {
            Vector<FilterGroup> ret = new Vector<FilterGroup>();
            String createDateStart = null;
            String createDateEnd = null;
            String updateDateStart = null;
            String updateDateEnd = null;
            
            // With no filters, the start comes from fetchStartDate.
            if (filters.length == 0) {
                createDateStart = fetchStartDate();
            } else {
                for (String filter : filters) {
                    int start = filter.indexOf('[');
                    int end = filter.indexOf(']');
                    String field = CoreUtil.trimKey(filter.substring(0, start));
                    String value = filter.substring(end + 1);
                    String oper = filter.substring(start + 1, end);
                    if (field.equals("createdat") || field.equals("activitydate")) {
                        if (oper.startsWith(">")) {
                            createDateStart = value;
                        } else if (oper.startsWith("<")) {
                            createDateEnd = value;
                        }
                    } else if (field.equals("updatedat")) {
                        if (oper.startsWith(">")) {
                            updateDateStart = value;
                        } else if (oper.startsWith("<")) {
                            updateDateEnd = value;
                        }
                    } else {
                        ret.add(new FilterGroup(field,CoreUtil.unquote(value)));
                    }
                }
            }

            DateParser sDate = null;
            DateParser eDate = null;
            String dateFilterName = null;
            if (CoreUtil.isEmpty(createDateStart) && CoreUtil.isEmpty(createDateEnd)) {
                if (!CoreUtil.isEmpty(updateDateStart) || !CoreUtil.isEmpty(updateDateEnd)) {
                    dateFilterName = "Updated";
                    if (CoreUtil.isEmpty(updateDateStart))
                        updateDateStart = fetchStartDate();
                    sDate = (DateParser) DateHelper.PARSER.parseAt(updateDateStart, ']', 0);
                    if (!CoreUtil.isEmpty(updateDateEnd)) {
                        eDate = (DateParser) DateHelper.PARSER.parseAt(updateDateEnd, ']', 0);
                    } else if (testMode && !CoreUtil.isEmpty(endDateTime)) {
                        eDate = (DateParser) DateHelper.PARSER.parseAt(DateParser.parse(endDateTime, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz"), ']', 0);
                    } else {
                        // With no end given, the end is tomorrow, or now when daysBetween reports
                        // 31 or more days since the start.
                        eDate = DateParser.now();
                        eDate.addDays(1);
                        if (eDate.daysBetween(sDate, 0) >= 31)
                            eDate = DateParser.now();
                    }
                }
                
            } else {
                dateFilterName = "Created";
                if (CoreUtil.isEmpty(createDateStart))
                    createDateStart = fetchStartDate();
                sDate = (DateParser) DateHelper.PARSER.parseAt(createDateStart, ']', 0);
               
                if (!CoreUtil.isEmpty(createDateEnd)) {
                    eDate = (DateParser) DateHelper.PARSER.parseAt(createDateEnd, ']', 0);
                } else if (testMode && !CoreUtil.isEmpty(endDateTime)) {
                    eDate = (DateParser) DateHelper.PARSER.parseAt(DateParser.parse(endDateTime, false, true).format("yyyy-MM-dd'T'HH:mm:sszzz"), ']', 0);
                } else {
                    eDate = DateParser.now();
                    eDate.addDays(1);
                    if (eDate.daysBetween(sDate, 0) >= 31)
                        eDate = DateParser.now();
                }
            }
            
            int jobCount = 0; 
            // Cuts the range into 31-day windows: a start of day 0 and an end of day 40 give
            // windows day 0 to 31 and day 31 to 40. Keys such as CreatedAtStartAt match, once
            // lowercased, the keys initDateRange reads.
            if (dateFilterName != null) {
                try {
                    while (sDate.compareTo(eDate) < 0) {
                        FilterGroup fg = new FilterGroup();
                        fg.put(dateFilterName + "AtStartAt", sDate.toString());
                        sDate.addDays(31);
                        fg.put(dateFilterName + "AtEndAt", sDate.compareTo(eDate) < 0 ? sDate.toString() : eDate.toString());
                        ret.add(fg);
                        jobCount++;
                    }
                } catch (Exception ex) {
                    
                }
            }
            
            // Without polling, only one window is allowed, because each call creates jobs without
            // waiting for them.
            if (pollingInterval <= 0 && jobCount > 1) 
                throw new OperationException("RESTCore", "Date ranges must be 31 days or less when JobPollingInterval is set to 0.  To create and enqueue multiple bulk jobs, please use the stored procedures directly.");
            
            return ret;
        }
        
        
    	public void appendApiNames(QueryHolder qh, AttributeMetadata am, StringBuilder apiNames, String entityName) throws OperationException
        {
            // Adds each selected column's other:apiname; for activities, the first selected column
            // without one adds "attributes" once instead.
            boolean buildActivitiesAttribs = entityName.equalsIgnoreCase("activities");
            for (int i = 0; i < qh.getFields().getItems().size(); i++) {
                String apiName = am.getColumn(((ColumnExpression)qh.getFields().getItems().get(i)).getName()).get("other:apiname");
                if (!CoreUtil.isEmpty(apiName)) {
                    if (apiNames.length() > 0)
                        apiNames.append(",");
                    apiNames.append(apiName);
                } else if (buildActivitiesAttribs) {
                    if (apiNames.length() > 0)
                        apiNames.append(",");
                    apiNames.append("attributes");
                    buildActivitiesAttribs = false;
                }
            }
        }
        
        private String fetchProgramId() throws OperationException
        {
            RequestParams rp = requestContext.newParams();
            CoreUtil.copyParams(this.params, rp, false);
            rp.put("Entity","Programs");
            rp.put("Resource", "programs.json");
            rp.put("parentobject", "asset");
            rp.remove("QueryParamName");
            rp.remove("QueryParamValue");
            ConfigUtil.applyConfig(connectionContext, rp);
            RequestParams[] rpl = requestContext.executeList(new StatusRequest(), rp);
            if (rpl.length > 0)
                return rpl[0].get("id");
            return null;
        }

        private String fetchStartDate() throws OperationException
        {
            RequestParams rp = requestContext.newParams();
            CoreUtil.copyParams(this.params, rp, false);
            rp.remove("QueryParamName");
            rp.remove("QueryParamValue");
            return fetchActivityDate(rp, fetchPagingToken(rp, ""));
        }
        
        private String fetchActivityDate(RequestParams rp, String token) throws OperationException
        {
            rp.remove("QueryParamName");
            rp.remove("QueryParamValue");
            rp.put("Entity","Activities");
            rp.put("Resource", "activities.json");

            rp.set("QueryParamName", "activityTypeIds");
            rp.set("QueryParamValue", CoreUtil.defaultIfEmpty(rp.get("ActivityTypeId"), "12"));

            rp.set("QueryParamName", "nextPageToken");
            rp.set("QueryParamValue", token);

            ConfigUtil.applyConfig(connectionContext, rp);
            StatusRequest sr = new StatusRequest(); 
            RequestParams[] rpl = requestContext.executeList(sr, rp);
            // A page with no rows but a new token is followed by calling again with that token;
            // only when no token is left does the search fail.
            if (rpl.length == 0 && !CoreUtil.isEmpty(sr.getToken()))
                return fetchActivityDate(rp, sr.getToken());
            if (rpl.length == 0)
                throw new OperationException("MarketoADO", "No activities were found to take the start date from.");
            
            // The first activity's date is moved 10 days earlier to make the start date.
            DateParser dt = (DateParser) DateHelper.PARSER.parseAt(rpl[0].get("activitydate"), ']', 0);
            dt.shiftDays(-(10));
            return dt.toString();
        }
        
        protected void setMinReplicationDate() throws OperationException 
        {
        	// Stores the fetched start date as the config value MIN and flushes the request.
        	requestContext.getConfig().setEnabled(true);
            requestContext.getConfig().setValue("MIN",fetchStartDate());
            requestContext.flush();
        }
        
        protected boolean hasMinReplicationDateFilter() 
        {
        	 // True when any condition is a call to MIN_REPLICATION_DATE, in any letter case.
        	 if (statement.getQuery().getConditions() != null) {
	             for (ColumnExpression expr : statement.getQuery().getConditions()) {
	                 if (expr instanceof FunctionCall && CoreUtil.equalsIgnoreCase(((FunctionCall) expr).getFunctionName(),"MIN_REPLICATION_DATE"))
	                	 return true;
	             }
        	 }
        	 return false;
        }
        
        @Override
        public void readRecord(RequestParams response) throws OperationException
        {
            // In batch mode each response is copied into new parameters, given Success and error
            // fields by mapResultStatus, and kept for flushBatch.
            if (batchState == 1) {
                RequestParams rp = requestContext.newParams();
                rp.putAll(response.getAll());
                
                CoreUtil.copyParams(response, rp, true);
                mapResultStatus(rp);
                batchRequests.add(rp);
            }  else if (totalCount < 0 || rowOffset < totalCount) {
            	++rowOffset;
                applyFilters(response);
                if (!noPaging) {
                	// A token is written only while more rows may follow: in bulk mode as
                	// offset|BULKAPI, otherwise as offset|token|pairs when paging pairs exist or a
                	// next token is present and moreresults is not false.
                	if (rowOffset < totalCount  || totalCount < 0) {
                		if (useBulkApi) {
                			response.put("rows@next", rowOffset + "|" + "BULKAPI");
                		} else if (pagingParams.size() > 0 || (CoreUtil.toBoolean(response.get("moreresults"), true) && !CoreUtil.isEmpty(response.getAt("nextpagetoken", 0)))) {
                			response.put("rows@next", rowOffset + "|" + response.getAt("nextpagetoken", 0) + "|" + joinPairs(pagingParams));
                		}
                	}
                }
            	
                // Bulk rows go through applyBulkResult, which flushes only for unfinished jobs;
                // other rows are flushed right away.
                if (useBulkApi) {
                    applyBulkResult(response);
                } else {
                	requestContext.flush();
                }
            }
        }
        
        protected void applyBulkResult(RequestParams response) throws OperationException
        {
        	jobStatus = response.get("JobStatus");
        	fileSize = response.get("fileSize");
	        format = response.get("Format");
	        numberOfRecords = response.get("NumberOfRecords");
	        
	        // A fresh instance gets execFilters and the push flag back from the state store, as
	        // saved by runBulkJob.
	        if (!pushBulkResponse) {
	        	if (StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "execModelBulkAPIFilters") != null)
	        		execFilters = (Hashtable<String, String>) StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "execModelBulkAPIFilters");
	        	if (StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "pushBulkResponse") != null)
	        		pushBulkResponse = (Boolean) StateStoreUtil.getState(StateStoreUtil.getStateStore(requestContext), "pushBulkResponse");
	        }
	        if (pushBulkResponse) {
	            // Filter values already present in the row are kept; only missing keys are filled
	            // in.
	            Enumeration<String> keys = execFilters.keys();
	            while (keys.hasMoreElements()) {
	                String key = keys.nextElement().toString().toLowerCase();
	                if (response.count(key) == 0) {
	                    response.put(key, execFilters.get(key));
	                }
	            }
	            if (!CoreUtil.isEmpty(startDate)) {
	            	response.put(dateField, startDate);				
	            }
	            if (!CoreUtil.isEmpty(jobId))
	                response.put("jobid", jobId);
	            if (!CoreUtil.isEmpty(jobStatus))
	                response.put("jobstatus", jobStatus);
	            if (!CoreUtil.isEmpty(csvFile))
	                response.put("csvfile", csvFile);

	            
	            // Flushes only when a job status is set and is not Completed.
	            if (!CoreUtil.isEmpty(jobStatus) && !CoreUtil.equalsIgnoreCase(jobStatus, "Completed")) {
	                requestContext.flush();
	            }
	        }
        }
        
        
        public void startReceiver(AdoCommand listener) throws OperationException 
    	{
    		this.listener = listener;
    		try {
    			receiver = new DataReceiver((ConnectionContext) requestContext.getState("connection"), this);
    			receiver.start();
    		} catch (Exception e) {
    			if (e instanceof OperationException)
    				throw (OperationException) e;
    			throw new OperationException("500", CoreUtil.messageOf(e));
    		}
    		
    		if (receiver != null) {
    		   List<Throwable> errors = receiver.getErrors();
    		   if (errors.size() > 0)
    		   {
    			   throw new OperationException("MarketoOpsReceiveData", CoreUtil.messageOf(errors.get(0)));
    		   }
    		}
    	}
        
    	@Override
        public void sendBulkRequest() throws Exception {
            try {
            	ConfigUtil.applyConfig(this.connectionContext, params);
        		requestContext.execute(new StatusRequest(), params, listener);	
            } catch (Exception ex) {
               throw new WrappedException(ex);
            }
        }
    	
    	@Override
        public List<RequestParams> getRecords() throws Exception {
    		return null;
    	}
}
