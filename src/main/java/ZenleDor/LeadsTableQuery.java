package ZenleDor;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads and writes the Marketo Leads table.
 *
 * SELECT queries the leads through the REST API, narrowing date filters
 * down to lists of lead ids. INSERT and UPSERT either send the rows
 * through the REST API or import them in bulk, UPDATE and DELETE send
 * the rows through the REST API.
 */

public class LeadsTableQuery extends BulkExtractor implements OperationInterface, RequestInterface {

  /**
   * Hashtable to store Ids of changed leads (to avoid duplicates)
   */

  private Hashtable<String, Integer> leadChangeIds;

  /**
   * Stays -1 until a non-bulk SELECT computes the page size.
   */
  protected int batchSize = -1;
  private StringBuilder leadIdBuffer = new StringBuilder();
  private String filterDateColumn = "";
  private String filterDateValue = "";
  private String tableName;
  private String nextPageToken;

  /**
   * Number of ids collected but not yet sent. It rises as ids are buffered and falls as they are
   * sent.
   */
  private int pendingIdCount;



  /**
   * Maps import batch id to its last reported status.
   */
  private Hashtable<String, String> batchStatuses = new Hashtable<String, String>();
  /**
   * Chooses where import results go: outputRows for CSV argument imports, batchRequests for
   * source-table imports.
   */
  private boolean isCsvImport = false;

  @Override
  public String fetchProgramId() {
    return null;
  }



  /**
   * Main method to process SELECT, INSERT, UPSERT, UPDATE or DELETE based on the Action value.
   */

  @Override
  public void execute(AdoRequest request) throws MarketoException {
    init(request);
    readBulkSettings();
    tableName = statement.getTable().getName();

    // continue a query that is paged through the bulk api
    if (isBulkApiPaging()) {
      // Paging through a bulk job needs none of the REST paging or seen-id state, so it returns
      // before that state is loaded.
      runBulkJob(null, "leads");
      return;
    }

    // fetch leadChangeIds state from state store
    leadChangeIds = 
      (Hashtable<String, Integer>) StateStoreUtil.getState(
          StateStoreUtil.getStateStore(engine), "LeadChangesIDs");
    // The seen-id set is kept in the state store, so it survives across the paged calls of one
    // query.
    if (leadChangeIds == null) {
      leadChangeIds = new Hashtable<String, Integer>();
      StateStoreUtil.setState(
          StateStoreUtil.getStateStore(engine), "LeadChangesIDs", leadChangeIds);
    }

    // initialize paging and hidden filter fields
    if (!StringUtils.isNullOrEmpty(params.get("rows@next"))) {
      // The state is either "offset|apiToken" or the five-part form written in readRecord. Only
      // the five-part form restores the id collection token, the buffered ids and their count; the
      // shorter form resets none of them.
      String[] rowValues = StringUtils.split(params.get("rows@next"), "|");
      rowOffset = StringUtils.parseInt(rowValues[0], 0);
      // An empty API token part means the next page comes from the buffered ids alone, so no
      // nextPageToken query parameter is added.
      if (rowValues[1].length() > 0) {
        params.add("QueryParamName", "nextPageToken");
        params.add("QueryParamValue", rowValues[1]);
      }
      if (rowValues.length == 5) {
        nextPageToken = rowValues[2];
        leadIdBuffer.setLength(0);
        leadIdBuffer.append(rowValues[3]);
        pendingIdCount = StringUtils.parseInt(rowValues[4], 0);
      }
    }

    params.set("Entity", "Leads");
    params.set("Resource", "leads.json");

    if (statement.getAction() == ActionType.SELECT) {

      // a min replication date query is answered on its own
      if (hasMinReplicationDateFilter()) {
        setMinReplicationDate();
        return;
      }

      String[] filters = queryInfo.getFilters(statement.getSelect(), 
          columnAliases, fieldList);
      // A test connection call only checks the connection, so its filters are limited.
      if (testMode) {
        // this is a quick test connection call
        filters = StringUtils.limitForTest(filters);
      }

      if (useBulkApi) {
        // The cached job for this connection is dropped, so a new SELECT starts its own bulk job
        // rather than reusing an older one.
        jobCache.remove(ConnectionUtil.getConnectionKey(engine, params));
        runBulkJob(filters, "leads");
      } else {
        // initialize the batch size
        batchSize = computePageSize();
        params.add("QueryParamName", "batchSize");
        params.add("QueryParamValue", StringUtils.intToString(batchSize));
        collectFilterOnly(filters);

        String fieldNames = queryInfo.getFieldNames(statement.getSelect(), fieldList, testMode);
        if (fieldNames.equals("*")) {
          fieldNames = buildSelectFields(null);
        }
        if (testMode) {
          // this is a test connection call
          fieldNames = MarketoRestClient.joinSorted(fieldNames, ",");
        }
        // finalize the list of columns to return in reply
        params.add("QueryParamName", "fields");
        params.add("QueryParamValue", fieldNames);
        // applyFilters returns false when there are no lead ids to ask for, and then no rows are
        // returned.
        if (!applyFilters(params, filters)) return;

        // start getting data from API
        setResponsePaths(params);
        startReceiver(this);
      }
    } else if (statement.getAction() == ActionType.INSERT ||
        statement.getAction() == ActionType.UPSERT) {

      // check if we process from leads table or a source table
      TableSource fileTableSource;
      if (statement.getInsert() != null) {
        fileTableSource = statement.getInsert().getSource();
      } else {
        fileTableSource = statement.getUpsert().getSource();
      }

      params.set("Operation", "INSERT");

      if (useBulkApi) {

        // import the input records in bulk,
        // wait for the imports to complete
        // and report their results

        if (fileTableSource != null) {
          importFromFile(fileTableSource.getName());
        } else {
          // Without a source table the results go to outputRows. Importing happens only when a
          // CSVFile argument is given.
          isCsvImport = true;
          if (!StringUtils.isNullOrEmpty(
              ConnectionUtil.getArgument(statement.getValues(), "CSVFile"))) {
            importCsvArgument();
          }
        }

        waitForBatches();
        // Set after the imports finish, so that rows read from here on are queued as batch
        // requests.
        batchState = 1;
        if (fileTableSource != null) {
          flushBatch(fileTableSource);
        } else {
          // For CSV imports the affected row count is the number of result rows built from the
          // batch statuses.
          RecordsAffectedWriter.writeAffectedRows(
              engine, outputRows.size());
          RecordsAffectedWriter.writeRows(engine, outputRows);
        }

      } else {

        // no bulk processing flag enabled
        // send the input records through the REST API

        if (fileTableSource != null) {
          processBatches(fileTableSource.getName(), params);
        } else {
          processRecordDefault(params, (statement.getInsert() != null) ? 
              statement.getInsert().getArguments() :
                statement.getUpsert().getArguments());
          engine.execute(new MarketoSendDataOperation(), params, this);
        }
        // Pending requests are sent before the batch results are written, so the final partial
        // batch is reported too.
        flushPending();
        flushBatch(fileTableSource);
      }
    } else if (statement.getAction() == ActionType.UPDATE) {

      // read all input records and associated filter value (column)
      // write in regular REST format

      params.set("Operation", "UPDATE");
      if (statement.getUpdate().getSource() != null) {
        processBatches(statement.getUpdate().getSource().getName(), params);
      } else {
        // Get the input fields passed to the virtual table-valued function
        processRecordDefault(params, statement.getUpdate().getArguments());

        boolean lookupField = false;
        // read all input records from List that have matching filter columns

        String[] fieldList = queryInfo.getFilters(statement.getUpdate(), 
            columnAliases, this.fieldList);

        ArgumentList filters = new ArgumentList<>();

        for (String field : fieldList) {
          // process each column expression
          String column = field.substring(0, field.indexOf('['));
          String value = field.substring(1 + field.indexOf(']'));
          filters.add(new ColumnValue(column,new FieldValue(ValueType.UNKNOWN,value)));
          if (column.equalsIgnoreCase("lookupField")) {
            lookupField = true;
          }
        }

        // then process the filter columns
        if (!processRecordDefault(params, filters)) {
          if (!lookupField) {
            throw new MarketoException("MarketoADO",
                "A valid filter column must be specified when performing " +
                "an UPDATE, such as Id, Email, etc.");
          }
        }
        engine.execute(new MarketoSendDataOperation(), params, this);
      }
      flushPending();
      flushBatch(statement.getUpdate().getSource());
    } else if (statement.getAction() == ActionType.DELETE) {

      // read all input records
      // write in regular REST format

      params.set("Operation", "DELETE");
      if (statement.getDelete().getSource() != null) {
        processBatches(statement.getDelete().getSource().getName(), params);
      } else {

        // Get the input fields passed to the virtual table-valued function
        String[] fieldList = queryInfo.getFilters(statement.getDelete(), 
            columnAliases, this.fieldList);

        ArgumentList filters = new ArgumentList<>();

        for (String field : fieldList) {
          // process each column expression
          String column = field.substring(0, field.indexOf('['));
          String value = field.substring(1 + field.indexOf(']'));
          filters.add(new ColumnValue(column,new FieldValue(ValueType.UNKNOWN,value)));
        }

        // process the filter columns
        processRecordDefault(params, filters);
        engine.execute(new MarketoSendDataOperation(), params, this);
      }
      flushPending();
      flushBatch(statement.getDelete().getSource());
    } else {
      throw new ActionException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
    }
  }




  /***************************** methods to handle SELECT *************************************/



  /**
   * Method to prepare and apply filters for the leads API call
   */

  private boolean applyFilters(RequestParams request, String[] filters) throws MarketoException {
    if (filters.length > 0) {
      String updatedFrom = null;
      String createdFrom = null;
      String updatedTo = null;
      String createdTo = null;
      String lowerDate = null;
      for (String field : filters) {
        // process each column expression
        String column = field.substring(0, field.indexOf('['));
        String value = field.substring(1 + field.indexOf(']'));
        if (column.equalsIgnoreCase("listid")) {
          // shortcut API for retrieving leads that belong to 
          // specified list
          if (filters.length > 1) {
            throw new MarketoException("MarketoADO",
                "Only one filter can be used at a time for the Leads table.");
          }
          // A comma anywhere past the first character means several values were given, and only
          // one value is accepted.
          if (value.indexOf(',') > 0) {
            throw new MarketoException("MarketoADO",
                "Only one ListId value can be specified as a filter.");
          }
          request.set("Resource", "/list/" + value + "/leads.json");
          return true;
        }
        if (column.equalsIgnoreCase("programid")) {
          // shortcut API for retrieving leads that belong to 
          // specified program
          if (filters.length > 1) {
            throw new MarketoException("MarketoADO",
                "Only one filter can be used at a time for the Leads table.");
          }
          if (value.indexOf(',') > 0) {
            throw new MarketoException("MarketoADO",
                "Only one ProgramId value can be specified as a filter.");
          }
          request.set("Resource", "/leads/programs/" + value + ".json");
          return true;
        }
        if (column.equalsIgnoreCase("createdat")) {
          // date filter
          if (value.indexOf(',') > 0) {
            throw new MarketoException("MarketoADO",
                "Only one CreatedAt value can be specified as a filter.");
          }
          String operator = 
            field.substring(field.indexOf('[') + 1, 
                field.indexOf(']'));
          // ">", ">=" and "=" give the lower bound and "!=" is dropped. Any other operator is
          // taken as the upper bound.
          if (operator.equals(">") || 
              operator.equals(">=") ||
              operator.equals("=")) {
            createdFrom = value;
          } else if (operator.equals("!=")) {
            // ignore
          } else {
            createdTo = value;
          }
        } else if (column.equalsIgnoreCase("updatedat")) {
          // date filter
          if (value.indexOf(',') > 0) {
            throw new MarketoException("MarketoADO",
                "Only one UpdatedAt value can be specified as a filter.");
          }
          String operator = 
            field.substring(field.indexOf('[') + 1, 
                field.indexOf(']'));
          if (operator.equals(">") || 
              operator.equals(">=") ||
              operator.equals("=")) {
            updatedFrom = value;    
          } else if (operator.equals("!=")) {
            // ignore
          } else {
            updatedTo = value;    
          }
        } else if (column.equalsIgnoreCase("leadid")) {
          // sub-resource of a single lead
          if (filters.length > 1) {
            throw new MarketoException("MarketoADO",
                "Only one filter can be used at a time for the LeadPrograms table.");
          }
          if (value.indexOf(',') > 0) {
            throw new MarketoException("MarketoADO",
                "Only one LeadId value can be specified as a filter.");
          }
          request.set("Resource", 
              "/leads/" + value + "/" + 
                  engine.getProperty("Resource"));
          return true;
        } else {
          // pass any other filter to the API as filterType/filterValues
          request.add("QueryParamName", "filterType");
          request.add("QueryParamValue", column);
          request.add("QueryParamName", "filterValues");
          request.add("QueryParamValue", value);
        }
      }
      // decide which date value to use in filter, as we can only have one
      if (!StringUtils.isNullOrEmpty(createdFrom) &&
          !StringUtils.isNullOrEmpty(updatedFrom)) {
        DateParser createdDate = (DateParser)DateFormats.STANDARD.parse(createdFrom, 
            ']', 0);
        DateParser updatedDate = (DateParser)DateFormats.STANDARD.parse(updatedFrom, 
            ']', 0);
        // When either date fails to parse, no date column is chosen and the query goes on without
        // an id filter.
        if (createdDate != null && updatedDate != null) {
          if (createdDate.getTime().compareTo(updatedDate.getTime()) < 0) {
            // there is a conflict -- prefer UpdatedAt filter
            filterDateColumn = "UpdatedAt";
            lowerDate = updatedFrom;
            filterDateValue = updatedTo;
          } else {
            filterDateColumn = "CreatedAt";
            lowerDate = createdFrom;
            filterDateValue = createdTo;
          }
        }
      } else if (!StringUtils.isNullOrEmpty(createdTo) &&
          !StringUtils.isNullOrEmpty(updatedTo)) {
        DateParser createdDate = (DateParser)DateFormats.STANDARD.parse(createdTo, 
            ']', 0);
        DateParser updatedDate = (DateParser)DateFormats.STANDARD.parse(updatedTo, 
            ']', 0);
        if (createdDate != null && updatedDate != null) {
          if (createdDate.getTime().compareTo(updatedDate.getTime()) < 0) {
            // there is a conflict -- prefer UpdatedAt filter
            filterDateColumn = "UpdatedAt";
            lowerDate = updatedFrom;
            filterDateValue = updatedTo;
          } else {
            filterDateColumn = "CreatedAt";
            lowerDate = createdFrom;
            filterDateValue = createdTo;
          }
        }
      } else if (!StringUtils.isNullOrEmpty(updatedFrom) ||
          !StringUtils.isNullOrEmpty(updatedTo)) {
        filterDateColumn = "UpdatedAt";
        lowerDate = updatedFrom;
        filterDateValue = updatedTo;
      } else if (!StringUtils.isNullOrEmpty(createdFrom) ||
          !StringUtils.isNullOrEmpty(createdTo)) {
        filterDateColumn = "CreatedAt";
        lowerDate = createdFrom;
        filterDateValue = createdTo;
      }
      if (!StringUtils.isNullOrEmpty(filterDateColumn)) {
        // this is a potentially large volume
        // so filter by individual leads
        return 
          applyIdFilter(
              request, filterDateColumn, 
              lowerDate);
      }
      return true;
    } else {
      // These tables share this query path, but they can only be read through a single lead's
      // sub-resource.
      if (StringUtils.equalsIgnoreCase(tableName, "LeadLists") ||
          StringUtils.equalsIgnoreCase(tableName, "LeadPrograms")) {
        throw new MarketoException("MarketoADO",
            "The " + tableName + " table requires LeadId filter to be specified.");
      }
    }
    // no filters: restrict the query by lead ids
    return applyIdFilter(request, "", "");
  }




  /**
   * Filters Leads table by adding LeadId filter to API calls
   */

  private boolean applyIdFilter(RequestParams request, 
      String dateColumn, String fromDate) throws MarketoException {
    // divide this into a batch small enough for one API call
    // 300 ids are sent at a time, the rest stay buffered

    String[] batch = StringUtils.split(leadIdBuffer.toString(), ",");
    // The buffer is refilled only when fewer than 300 ids are held and either collection can
    // continue or nothing is buffered yet. Once the collection token is used up, the ids still
    // buffered are drained without fetching more.
    if (batch.length < 300 && 
        (!StringUtils.isNullOrEmpty(nextPageToken) || leadIdBuffer.length() == 0)) {

      if (StringUtils.parseBoolean(params.get("UseSOAPForLeadIds"), false)) {
        // get the lead ids through a SOAP call,
        // which needs the SOAP connection properties
        if (StringUtils.isNullOrEmpty(request.get("SOAPEndpoint"))) {
          throw new MarketoException("MarketoADO",
            "The SOAP connection properties must be specified " +
            "when querying the Leads table when UseSOAPForLeadIds=True.");
        }
        // Only a CreatedAt lower bound is passed to the SOAP call. With any other date column, the
        // SOAP call gets no date.
        collectSoapLeadIds(
          dateColumn.equalsIgnoreCase("createdat") ? fromDate : "");     
      } else if (dateColumn.equalsIgnoreCase("updatedat")) {
        // collect the ids of changed leads
        collectChangedLeadIds(fromDate);     
      } else {
        // collect the ids of new leads from the activities
        collectNewLeadIds(fromDate);   
      }
      batch = StringUtils.split(leadIdBuffer.toString(), ",");
    }

    // take up to 300 ids, and no more than a page holds, for this call and keep the rest buffered
    StringBuilder idList = new StringBuilder();
    // The buffer is rebuilt from the ids past those sent. For example, 750 buffered ids send
    // 300 now and keep 450 for the next call.
    leadIdBuffer.setLength(0); // reset

    for (int i = 0; i < batch.length; i++) {
      if (i < Math.min(300, batchSize)) {
        if (idList.length() > 0) idList.append(",");
        idList.append(batch[i]);

        // keep track of how many ids are still pending
        pendingIdCount--;
      } else {
        if (leadIdBuffer.length() > 0) leadIdBuffer.append(",");
        leadIdBuffer.append(batch[i]);
      }
    }
    request.add("QueryParamName", "filterType");
    request.add("QueryParamValue", "id");
    request.add("QueryParamName", "filterValues");
    request.add("QueryParamValue", idList.toString());
    // An empty id list means no lead matches the date range, so the caller ends the query without
    // starting the receiver.
    if (idList.length() == 0) {
      return false;
    }
    return true;
  }

  /**
   * Collects lead ids through the SOAP GetMultipleLeads operation,
   * optionally only leads updated since the given date
   */

  private void collectSoapLeadIds(String fromDate) throws MarketoException {
    RequestParams soapParams = engine.newParams();
    soapParams.setSettings(engine.getSettings());
    soapParams.add("GetLeadIdsForRest", "true");
    soapParams.add("SOAPOperation", "GetMultipleLeads");
    if (!StringUtils.isNullOrEmpty(nextPageToken)) {
      // Passes the offset and the current token in the "offset|token" form, so the SOAP call
      // continues from its last page.
      soapParams.set("rows@next", rowOffset + "|" + nextPageToken);
    }
    if (!StringUtils.isNullOrEmpty(fromDate)) {
      DateParser date = parseDate(fromDate);
      soapParams.add("soapwhere", "OldestUpdatedAt<EQ>" + 
          date.format("yyyy-MM-dd'T'HH:mm:sszzz"));
    }
    // batchState 2 makes readRecord collect the returned ids, and the token of a next page
    batchState = 2;
    nextPageToken = "";
    engine.execute(new MarketoSoapCommand(), soapParams, this);
    batchState = 0;
  }

  /**
   * Collects the ids of leads created since the given date from the
   * NewLead activities (activity type 12), continuing with the stored
   * paging token if there is one.
   */

  private void collectNewLeadIds(String fromDate) throws MarketoException {
    RequestParams query = engine.newParams();
    StringUtils.copyParams(this.params, query, false);
    query.set("Entity", "Activities");
    query.set("Resource", "activities.json");

    if (StringUtils.isNullOrEmpty(nextPageToken)) {
      try {
        if (logger != null) {
          logger.log(4, LogCategory.GENERAL, 
            "Leads.ActivityNewLead: CreatedDate: " + fromDate); 
        }
      } catch (Exception ex) {}
      if (StringUtils.isNullOrEmpty(fromDate)) {
        nextPageToken = fetchPagingToken(query, "");
      } else {
        DateParser startDate = parseDate(fromDate);
        // The start date is shifted back before the paging token is requested, so collection
        // begins earlier than the filter date.
        startDate.shift(-10);
        nextPageToken = fetchPagingToken(query, 
            startDate.format("yyyy-MM-dd'T'HH:mm:sszzz"));
      }
    }

    // At most 300 ids are collected per call. A row limit lowers this to the rows still wanted;
    // for example, totalCount 1000 at rowOffset 900 leaves 100.
    int remaining = 300;    // default # of ids
    if (queryInfo.hasRowLimit()) {
      if (this.totalCount > 0) {
        remaining = Math.min(remaining, totalCount - rowOffset);
      }
    }

    // Pages are fetched until enough ids are pending or the activities run out.
    while (pendingIdCount < remaining && !StringUtils.isNullOrEmpty(nextPageToken)) {
      // The previous page's query parameters are removed first, otherwise each page would resend
      // the older tokens as well.
      query.remove("QueryParamName");
      query.remove("QueryParamValue");
      query.remove("FetchValueOutsideRepeatElement");
      query.add("QueryParamName", "activityTypeIds");
      query.add("QueryParamValue", "12");
      query.add("QueryParamName", "nextPageToken");
      query.add("QueryParamValue", nextPageToken);
      query.add("FetchValueOutsideRepeatElement", "true");
      ConfigUtil.applyConfig(connectionContext, query);
      RequestParams[] tmp = 
        engine.executeAll(new StatusRequest(), query);
      String nextToken = "";
      String moreRec = "";
      for (RequestParams lead : tmp) {
        String leadId = lead.get("leadid");
        if (StringUtils.isNullOrEmpty(leadId)) {
          // records without a lead id carry the paging values
          if (!StringUtils.isNullOrEmpty(lead.get("moreresults"))) {
            moreRec = lead.get("moreresults");
          } else if ((!StringUtils.isNullOrEmpty(
              lead.get("nextpagetoken")))) {
            nextToken = lead.get("nextpagetoken");        
          }
        } else {
          // see if activity was for this leadId
          if (leadId.equals(
            StringUtils.ifEmpty(
                lead.get("primaryattributevalueid"), leadId))) {
            // we have a match -- store this id in buffer
            if (leadIdBuffer.length() > 0) {
              leadIdBuffer.append(",");
            }
            leadIdBuffer.append(leadId);

            // keep track of how many ids are still pending
            pendingIdCount++;
          }
        }
      }
      // Paging goes on only when "more results" is reported, either on the last record or in a
      // separate paging record.
      if (tmp.length > 0 && 
          (StringUtils.parseBoolean(tmp[tmp.length - 1].get("moreresults"), false) || 
              StringUtils.parseBoolean(moreRec, false))) {
        // use secondlast record (should contain new token)
        // unless the token came in a record of its own
        nextPageToken = StringUtils.isNullOrEmpty(nextToken) ? 
            tmp[tmp.length - 2].get("nextpagetoken") : nextToken;

        // stop once the activities are past the max date, 
        // which is not sent to the API
        if (!StringUtils.isNullOrEmpty(filterDateValue)) {
          DateParser maxDate = (DateParser)DateFormats.STANDARD.parse(
              filterDateValue, ']', 0);
          DateParser activityDate = (DateParser)DateFormats.STANDARD.parse(
              tmp[tmp.length - 1].get("activitydate"), 
              ']', 0);
          // The upper date bound is not sent to the API, so the last activity's date is checked
          // here. Emptying the token ends the loop.
          if (maxDate != null && activityDate != null && 
              maxDate.getTime().compareTo(activityDate.getTime()) < 0) {
            nextPageToken = "";
          }
        }
      } else {
        nextPageToken = "";
      }
    }
  }

  /**
   * Collects the ids of leads changed since the given date from the
   * lead changes, skipping ids that were already seen, continuing with
   * the stored paging token if there is one.
   */

  private void collectChangedLeadIds(String fromDate) throws MarketoException {
    RequestParams query = engine.newParams();
    StringUtils.copyParams(this.params, query, false);
    query.set("Entity", "LeadChanges");
    query.set("Resource", "activities/leadchanges.json");

    if (StringUtils.isNullOrEmpty(nextPageToken)) {
      try {
        if (logger != null) {
          logger.log(4, LogCategory.GENERAL, 
            "Leads.ActivityLeadChanges: UpdatedDate: " + fromDate); 
        }
      } catch (Exception ex) {}
      if (StringUtils.isNullOrEmpty(fromDate)) {
        nextPageToken = fetchPagingToken(query, "");
      } else {
        DateParser startDate = parseDate(fromDate);
        startDate.shift(-10);
        nextPageToken = fetchPagingToken(query,
            startDate.format("yyyy-MM-dd'T'HH:mm:sszzz"));
      }
    }

    // Same cap as for new leads: at most 300 ids, or fewer when a row limit leaves fewer rows to
    // return.
    int remaining = 300;    // default # of ids
    if (queryInfo.hasRowLimit()) {
      if (this.totalCount > 0) {
        remaining = Math.min(remaining, totalCount - rowOffset);
      }
    }

    while (this.pendingIdCount < remaining && !StringUtils.isNullOrEmpty(nextPageToken)) {
      query.remove("QueryParamName");
      query.remove("QueryParamValue");
      query.remove("FetchValueOutsideRepeatElement");
      query.add("QueryParamName", "fields");
      query.add("QueryParamValue", buildSelectFields(null));
      query.add("QueryParamName", "nextPageToken");
      query.add("QueryParamValue", nextPageToken);
      query.add("FetchValueOutsideRepeatElement", "true");

      ConfigUtil.applyConfig(connectionContext, query);
      RequestParams[] tmp = 
        engine.executeAll(new StatusRequest(), query);
      String nextToken = "";
      String moreRec = "";
      for (RequestParams lead : tmp) {
        String leadId = lead.get("leadid");
        if (StringUtils.isNullOrEmpty(leadId)) {
          // records without a lead id carry the paging values
          if (!StringUtils.isNullOrEmpty(lead.get("moreresults"))) {
            moreRec = lead.get("moreresults");
          } else if (!StringUtils.isNullOrEmpty(
              lead.get("nextpagetoken"))) {
            nextToken = lead.get("nextpagetoken");        
          }
        } else {
          // see if this leadId has already been seen...
          if (!leadChangeIds.containsKey(leadId)) {
            leadChangeIds.put(leadId, 0);            

            if (leadIdBuffer.length() > 0) {
              leadIdBuffer.append(",");
            }
            leadIdBuffer.append(leadId);

            // keep track of how many ids are still pending
            pendingIdCount++;
          }
        }
      }

      if (tmp.length > 0 && 
          (StringUtils.parseBoolean(tmp[tmp.length - 1].get("moreresults"), false) || 
              StringUtils.parseBoolean(moreRec, false))) {
        // use secondlast record (should contain new token)
        // unless the token came in a record of its own
        if (StringUtils.isNullOrEmpty(nextToken)) {
          nextToken = tmp[tmp.length - 2].get("nextpagetoken");
        }
        // stop once the changes are past the max date, 
        // which is not sent to the API
        if (!StringUtils.isNullOrEmpty(filterDateValue)) {
          DateParser maxDate = (DateParser)DateFormats.STANDARD.parse(
              filterDateValue, ']', 0);
          DateParser activityDate = (DateParser)DateFormats.STANDARD.parse(
              tmp[tmp.length - 1].get("activitydate"), 
              ']', 0);
          if (maxDate != null && activityDate != null && 
              maxDate.getTime().compareTo(activityDate.getTime()) < 0) {
            nextToken = "";
          }
        }
      } else {
        nextToken = ""; // we are done
        // When the changes are exhausted the seen-id set is cleared, so the next query starts
        // fresh.
        leadChangeIds.clear();
      }
      // The token is assigned only after the date check, so an empty value ends the loop.
      nextPageToken = nextToken;
    }
  }





  /**
   * Method that executes when receiving a row to write
   */

  @Override
  protected boolean processRecord(RequestParams request, ArgumentList<InputField> 
  rowFields, int i) throws MarketoException {

    // set once a lookup field or filter column was sent
    boolean addedLookupField = false;

    // A DELETE request carries no action field, and no lookupField is added for it below.
    if (statement.getAction() != ActionType.DELETE) {
      // tell the API which action to perform
      request.add("JSONRequestPath", "/json/action");
      // INSERT and UPSERT share the INSERT operation and differ only in this action value:
      // createOnly versus createOrUpdate.
      if (statement.getAction() == ActionType.INSERT) {
        request.add("JSONRequestValue", "createOnly");
      } else if (statement.getAction() == ActionType.UPDATE) {
        request.add("JSONRequestValue", "updateOnly");
      } else {
        request.add("JSONRequestValue", 
            "createOrUpdate");
      }
    }

    // copy each value from row into outgoing buffer
    for (int j = 0; j < rowFields.size(); j++) {
      InputField inputField = rowFields.get(j);

      // get virtual column name
      String propertyName = inputField.getName();

      // get input index (caters to multiple values)
      int index = i;
      // A "#n" suffix picks the input element. For example, "Email#3" writes to input[3]/email,
      // while plain names use the row index i.
      if (propertyName.indexOf("#") >= 0) {
        index = StringUtils.parseInt(propertyName.substring(
            1 + propertyName.indexOf("#")),0);
        propertyName = propertyName.substring(0, propertyName.indexOf("#"));
      }

      // look up actual name
      int columnId = this.fieldList.indexOf(propertyName);

      String columnName = lowerFirst(this.fieldList.getName(columnId));
      boolean readOnly = this.fieldList.isReadOnly(columnId);
      int dataType = this.fieldList.getType(columnId);
      String temp = this.fieldList.getAttribute(columnId, "other:filterable");
      boolean isFilter = false;
      if (!StringUtils.isNullOrEmpty(temp)) isFilter = 
        StringUtils.parseBoolean(temp, false);
      temp = this.fieldList.getAttribute(columnId, "other:filterOnly");
      boolean filterOnly = false;
      if (!StringUtils.isNullOrEmpty(temp)) filterOnly = 
        StringUtils.parseBoolean(temp, false);
      temp = this.fieldList.getAttribute(columnId, "other:commaDelimited");
      boolean commaDelimitedValues = false;
      if (!StringUtils.isNullOrEmpty(temp)) commaDelimitedValues = 
        StringUtils.parseBoolean(temp, false);

      String strValue = null;

      try {
        strValue = 
          inputField.getExpression().evaluate(null);
      } catch (Exception ex) {
        throw new MarketoException("", 
            ExceptionUtils.getMessage(ex));
      }

      if (StringUtils.equalsIgnoreCase(propertyName, "lookupfield")) {
        // set the lookupField value
        if (!StringUtils.isNullOrEmpty(strValue)) {
          request.add("JSONRequestPath", "/json/lookupField");
          request.add("JSONRequestValue", 
              lowerFirst(strValue));
        }
        // An empty lookupField value still counts as given, so filter columns after it are not
        // made the lookup field.
        addedLookupField = true;
        continue;
      }

      // ListId and ProgramId only select the API resource and are never sent as lead fields.
      if (StringUtils.equalsIgnoreCase(propertyName, "listid") ||
          StringUtils.equalsIgnoreCase(propertyName, "programid") ) {
        // we don't pass listId to Marketo API - used locally
        continue;
      }

      if (StringUtils.equalsIgnoreCase(propertyName, "partitionname")) {
        if (!StringUtils.isNullOrEmpty(strValue)) {
          request.add("JSONRequestPath", "/json/partitionName");
          request.add("JSONRequestValue", strValue);
        }   
        continue;
      }

      // see if this is a filter column
      // if it is, then this is the primary identifier for lead
      if (isFilter && !addedLookupField) {
        if (filterOnly) {
          request.add("JSONRequestPath", "/json/" + columnName);
          request.add("JSONRequestValue", strValue);
          addedLookupField = true;
        }
        if (statement.getAction() != ActionType.DELETE) {
          request.add("JSONRequestPath", "/json/lookupField");
          request.add("JSONRequestValue", columnName);
          addedLookupField = true;
        }
        if (filterOnly) continue;
      }

      // Read-only columns are written only when they are filter columns (the lead's key). Empty
      // externalCompanyId and cookies values are left out rather than sent as empty.
      if ((readOnly && !isFilter) ||
        (StringUtils.isNullOrEmpty(strValue) && 
            (columnName.equalsIgnoreCase("externalCompanyId") ||
            columnName.equalsIgnoreCase("cookies")))) {
        continue;
      }

      // each value goes into the input element of the column

      String[] strValues = new String[] { strValue };
      // A comma-delimited value fills successive input elements. For example, "a,b" at index 2
      // writes input[2] and input[3].
      if (commaDelimitedValues) {
        // split the string into multiple values if commaDelimitedValues is on
        strValues = StringUtils.split(strValue, ",");
      }

      for (String nextValue: strValues) {
        request.add("JSONRequestPath", 
            "/json/input[" + index + "]/" + columnName);
        if (dataType == java.sql.Types.DATE) {
          request.add("JSONRequestValue", 
              StringUtils.isNullOrEmpty(nextValue) ? "" : 
                formatDate(nextValue, true));
        } else if (dataType == java.sql.Types.TIMESTAMP) {
          request.add("JSONRequestValue", 
              StringUtils.isNullOrEmpty(nextValue) ? "" : 
                formatDate(nextValue, false));
        } else {
          // just pass it right in
          request.add("JSONRequestValue", 
          ((nextValue == null) ? "~~NULL~~" : nextValue));
        }
        index++;
      }
    }
    // Reports whether the request has a lead identifier. The UPDATE path requires one, unless
    // lookupField was given.
    return addedLookupField;
  }




  /**
   * Method that executes when receiving a row from Marketo
   */

  @Override
  public void readRecord(RequestParams row) 
  throws MarketoException {
    // batchState selects the handling: 1 queues insert or upsert requests, 2 collects SOAP lead
    // ids, 3 records import batch statuses, 4 records status and results, and any other value
    // means normal data rows.
    if (batchState == 1) {
      // batchState 1 is used with upsert/insert
      // we queue up the request in batchRequests
      RequestParams tmp = engine.newParams();
      tmp.setSettings(row.getSettings());
      StringUtils.copyParams(row, tmp, true);
      prepareRow(tmp);
      batchRequests.add(tmp);
    } else if (batchState == 2) {
      // batchState 2 collects the lead ids returned by the SOAP call
      if (leadIdBuffer.length() > 0) {
        leadIdBuffer.append(",");
      }
      leadIdBuffer.append(row.get("id"));
      pendingIdCount++;

      if (!StringUtils.isNullOrEmpty(row.get("rows@next"))) {
        String[] rowValues = StringUtils.split(row.get("rows@next"), "|");
        nextPageToken = rowValues[1];
      }
    } else if (batchState == 3) {
      // batchState 3 records the status of each import batch
      batchStatuses.put(row.get("batchId"), 
          row.get("status"));
    } else if (batchState == 4) {
      String status = row.get("status");
      batchStatuses.put(row.get("batchId"), status);
      if (StringUtils.equalsIgnoreCase(status, "complete")) {
        recordBatchResults(row);
      } else if (StringUtils.equalsIgnoreCase(status, "failed")) {
        throw new MarketoException("MarketoADO", "Import batch failed: " + row.get("message"));
      }
    } else {
      // A negative totalCount means the count is unknown. Otherwise rows past it are skipped.
      if (totalCount < 0 || rowOffset < totalCount) {
        rowOffset++;
        transformRow(row);
        // A paging state is written only when more rows may follow.
        if (rowOffset < totalCount || totalCount < 0) {
          if (useBulkApi) {
            row.set("rows@next", rowOffset + "|BULKAPI");
          } else if (StringUtils.isNullOrEmpty(nextPageToken) && 
              leadIdBuffer.length() <= 0) {
            if (StringUtils.parseBoolean(row.get("moreresults"), true) && 
                !StringUtils.isNullOrEmpty(row.getAt("nextpagetoken", 0)))
            {
              row.set("rows@next", rowOffset + "|" + 
                  row.getAt("nextpagetoken", 0));
            }
          } else {
            // Writes the five-part paging state
            // "offset|apiToken|idToken|bufferedIds|pendingCount", which lets the next call resume
            // both the API page and the id collection. For example, "300|p2|t9|101,102|2" resumes
            // at row 300 with page token p2, collection token t9 and two ids still buffered.
            row.set("rows@next", rowOffset + "|" + 
                StringUtils.ifEmpty(row.getAt("nextpagetoken", 0), "") + 
                "|" + nextPageToken + 
                "|" + leadIdBuffer.toString() + 
                "|" + pendingIdCount);
          }        
        }
        if (useBulkApi) {
          applyBulkResult(row);
        } else {
          if (statement.getAction() == ActionType.SELECT) {
            // data sent back to engine now...
            engine.sendRow();
          } else {
            if (batchState == 1) {
              super.readRecord(row);
            } else {
              outputRows.add(row);
            }
          }
        }
      }
    }
  }



  /********************** bulk import **************************/



  /**
   * Imports the rows of a source table, or the CSV files it names (UPSERT call)
   */

  private void importFromFile(String fileName)
  throws MarketoException {
    // setting batchState to 3 just disables normal processing
    batchState = 3;

    findIdField();

    ColumnSource source = null;

    try {
      if (!StringUtils.isNullOrEmpty(fileName)) {
        source = context.getCatalog().open(new TableReference(fileName));
      }
    } catch (Exception ex) {
      throw new ActionException(
        ExceptionUtils.getMessage(ex));
    }

    ColumnMapper mapper = new ColumnMapper(
        source, statement, context);

    // upsert allows for CSV files to be specified indirectly via CSVFile
    // parameter -- in which case each file is imported
    String tmpFile = null;
    // When the source names CSV files, each file is imported as it is and the rows are not rebuilt
    // into CSV.
    if (StringUtils.contains(mapper.columns, 
        "CSVFile", true)) {
      while (source.advance()) {
        // use this as temporary filename to upload
        for (String arg : mapper.columns) {
          if (StringUtils.equalsIgnoreCase(arg, "CSVFile")) {
            tmpFile = source.getString(source.getColumnIndex(arg));
          } else {
            // other arguments are passed to the API as they are
            params.set(arg, source.getString(
                source.getColumnIndex(arg)));
          }
        }
        params.set("Action", "Import");
        params.set("File", tmpFile);
        params.set("Format", StringUtils.getFormat(tmpFile));
        engine.execute(new ImportLeadsHandler(), params, this);
      }
      // Returns here, so the file-based import skips the row-by-row CSV upload below.
      return;
    }

    // for each record
    // read col value from source for each field
    // call import operation

    String tmpDir = ConnectionUtil.getTempDirectory("ProviderMarketo");
    String tmpFileName = tmpDir + "\\ImportLeadsThroughAPI.csv";
    StringBuilder sbHeaders = new StringBuilder();
    appendCsvRow(mapper.columns, sbHeaders);
    // Each upload holds at most 10,000,000 bytes, and every upload starts with the header row.
    UploadBuffer stgBuf = new UploadBuffer(10000000);
    stgBuf.append(sbHeaders.toString());
    if (source != null) {
      StringBuilder sbRow = new StringBuilder();
      while (source.advance()) {
        sbRow.setLength(0);
        for (String arg : mapper.columns) {
          // a value is quoted, its quotes doubled, so commas and line breaks stay in its cell
          if (!source.isNull(source.getColumnIndex(arg))) {
            sbRow.append('"').append(source.getString(
                source.getColumnIndex(arg)).replace("\"", "\"\"")).append('"');
          }
          sbRow.append(',');
        }
        // Drops the trailing comma before ending the row.
        sbRow.setLength(sbRow.length() - 1);
        sbRow.append("\n");
        byte[] utf = StringUtils.getBytes(sbRow.toString());
        // send the buffer before it exceeds 10000000 bytes
        if (stgBuf.size() + utf.length >= 10000000) {
          // send buffered data
          params.set("Action", "Import");
          params.set("File", tmpFileName);
          params.set("FileContent", stgBuf.getContent());
          params.set("Format", "CSV");

          engine.execute(new ImportLeadsHandler(), params, this);

          // reset buffer for next batch
          stgBuf.clear();
          stgBuf.append(sbHeaders.toString());
        }
        stgBuf.append(sbRow.toString());
      }

      // The remainder is always sent, even when it holds only the header row.
      params.set("Action", "Import");
      params.set("File", tmpFileName);
      params.set("FileContent", stgBuf.getContent());
      params.set("Format", "CSV");

      engine.execute(new ImportLeadsHandler(), params, this);
    }
  }


  /**
   * Imports a CSV file given through the input arguments (UPSERT call)
   */

  private void importCsvArgument() throws MarketoException { 
    batchState = 3;

    findIdField();

    ArgumentList<InputField> inputFields = this.statement.getValues();

    params.set("Action", "Import");
    for (InputField field: inputFields) {
      if (StringUtils.equalsIgnoreCase(field.getName(), "CSVFile")) {
        String tmpFile = ConnectionUtil.getArgument(inputFields, "CSVFile");
        params.set("File", tmpFile);
        params.set("Format", StringUtils.getFormat(tmpFile));
      } else {
        // we pass the parameter as is
        params.set(field.getName(),
            field.getField().getValue().toString());
      }
    }
    engine.execute(new ImportLeadsHandler(), params, this);
  }



  /**
   * Waits for the import batches to complete
   * NOTE: the status of each batch is requested every pollingInterval seconds
   * until it is 'complete'
   */

  private void waitForBatches() throws MarketoException {
    // While batchState is 4, each status reply updates batchStatuses and adds result rows once a
    // batch is complete.
    batchState = 4;

    String batchId = null;

    for (Enumeration<String> keys = batchStatuses.keys(); keys.hasMoreElements();) {
      batchId = keys.nextElement();
      // A "complete" status ends the wait for a batch, and a "failed" one fails the statement
      // (readRecord). It is polled again every pollingInterval seconds.
      while (!StringUtils.equalsIgnoreCase(batchStatuses.get(batchId), "complete")) {
        StringUtils.sleep(this, pollingInterval * 1000);
        params.set("Action", "GetStatus");
        params.set("BatchId", batchId);
        engine.execute(new ImportLeadsHandler(), params, this);
      }
    }    
  }


  /**
   * Records the results of a completed import batch
   */

  private void recordBatchResults(RequestParams status) throws MarketoException {
    // one result row for each processed and each failed lead
    int count = StringUtils.parseInt(status.get("numOfLeadsProcessed"), 0);
    // One success row is added for each processed lead, all carrying the batch id as their Id.
    for (int i = 0; i < count; i++) {
      RequestParams rp = RequestParamsFactory.newParams();
      rp.set("Id", status.get("batchid"));
      rp.set("BatchId", status.get("batchid"));
      rp.set("ErrorMessage", null);
      rp.set("ErrorStatusCode", null);
      rp.set("Success", "True");
      rp.set("ErrorDescription", null);

      // CSV imports report through outputRows and source-table imports through batchRequests,
      // matching how execute writes each result.
      if (isCsvImport) {
        outputRows.add(rp);
      } else {
        batchRequests.add(rp);
      }
    }
    count = StringUtils.parseInt(status.get("numOfRowsFailed"), 0);
    for (int i = 0; i < count; i++) {
      RequestParams rp = RequestParamsFactory.newParams();
      rp.set("Id", status.get("batchid"));
      rp.set("BatchId", status.get("batchid"));
      rp.set("ErrorMessage", status.get("message"));
      rp.set("ErrorStatusCode", null);
      rp.set("Success", "False");
      rp.set("ErrorDescription", null);

      if (isCsvImport) {
        outputRows.add(rp);
      } else {
        batchRequests.add(rp);
      }
    }    
  }

  

  // helper function to write out appropriately formatted CSV row to string builder   
  private void appendCsvRow(String[] cols, StringBuilder sb) {  
    for (String arg : cols) {
      sb.append(arg).append(",");
    }
    // Expects at least one column. The trailing comma is replaced by the newline, so ["a","b"]
    // gives "a,b\n".
    sb.setLength(sb.length() - 1);
    sb.append("\n");
  }

}
