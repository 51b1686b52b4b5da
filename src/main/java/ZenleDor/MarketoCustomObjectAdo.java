/*
 * Runs SQL-style SELECT, INSERT, UPSERT, UPDATE and DELETE statements against custom object
 * records by filling requestParams with JSON path/value pairs and handing them to the client.
 * SELECT goes through fetchRecords and applyFilters, which write at most 300 filter values per
 * request and keep the rest in pagingParams, so execute loops until a page moves rowOffset or no
 * values are left. The write actions set an Operation, build records through processRecord (via
 * processBatches or processRecordDefault), and then call finishBatch and flushBatch. readRecord
 * routes each response by action and by batchState, queuing requests in pendingRequests while a
 * batch has not started.
 */
package ZenleDor;

/**
 * <p>Produce a full range (insert, update, delete, select) matrix on custom
 * object data in Marketo.</p>
 */
public class MarketoCustomObjectAdo extends BulkExtractor
  implements AdoStatement, AdoCommand {

  @Override
  public String fetchProgramId() {
    return null;
  }

  @Override
  public void execute(AdoRequest request)
    throws MarketoException {

    init(request);
    // Paging state is restored after init, so pagingParams can already hold leftover filter values
    // when fetchRecords checks it.
    restorePagingState();

    if (query.getAction() == ActionType.SELECT) {
      // Kept so the loop can tell whether a fetch produced rows; for example, an offset of 0 that
      // is still 0 while leftover values remain triggers another fetch.
      int oldRowOffset = rowOffset;

      fetchRecords();

      // Keep fetching while the row offset has not moved and paging
      // filters are still left.
      while (rowOffset == oldRowOffset && pagingParams.size() > 0) {
        // Runs init again before each further fetch, because fetchRecords only adds to
        // requestParams and never clears it.
        init(request);
        fetchRecords();
      }
    }
    else if (query.getAction() == ActionType.INSERT
        || query.getAction() == ActionType.UPSERT) {

      // Null here means the statement supplies its values directly rather than through a source
      // query.
      QueryNode inputRecords = null;

      if (query.getInsert() != null) {
        inputRecords = query.getInsert().getSourceQuery();
      }
      else {
        inputRecords = query.getUpsert().getSourceQuery();
      }

      // Upserts are sent as INSERT as well; processRecord separates them by writing createOrUpdate
      // instead of createOnly.
      requestParams.setParam("Operation", "INSERT");

      if (inputRecords != null) {
        processBatches(inputRecords.getRecords(), this.requestParams);
      }
      else {
        ArgumentList<InputField> argList =
            query.getInsert() != null ? query.getInsert().getColumns() : query.getUpsert().getColumns();
        // Without a source query, a single record is built from the statement's columns and sent
        // at once.
        processRecordDefault(requestParams, argList);
        client.send(new MarketoSendDataOperation(),
            requestParams, this);
      }

      finishBatch();
      // inputRecords may be null here, on the single-record path.
      flushBatch(inputRecords);
    }
    else if (query.getAction() == ActionType.UPDATE) {

      requestParams.setParam("Operation", "UPDATE");

      if (query.getUpdate().getSourceQuery() != null) {
        processBatches(query.getUpdate().getSourceQuery().getRecords(), this.requestParams);
      }
      else {
        processRecordDefault(requestParams, query.getUpdate().getColumns());
        // Each filter comes back as a string of the form name[...]value.
        String[] filterList = filterParser
            .getFilters(query.getUpdate(),
                connectionInfo, fieldList);

        // Pass each filter on as a column value.
        ArgumentList<InputField> args =
            new ArgumentList<InputField>();
        for (String filterStr : filterList) {
          // For "Id[=]5", the text before the first '[' gives "Id" and the text after the first
          // ']' gives "5"; a filter with no '[' makes substring throw.
          String colName = filterStr.substring(0, filterStr.indexOf('['));
          String value = filterStr.substring(filterStr.indexOf(']') + 1);
          ColumnValue arg = new ColumnValue(colName,
            new FieldValue(ValueType.UNKNOWN, value));
          args.add(arg);
        }

        // The filter values are appended after the column values, inside the same record.
        processRecordDefault(requestParams, args);

        client.send(new MarketoSendDataOperation(),
            requestParams, this);
      }

      finishBatch();
      flushBatch(query.getUpdate().getSourceQuery());
    }
    else if (query.getAction() == ActionType.DELETE) {
      // Every ".json" in the resource is replaced, so "x.json" becomes "x/delete.json".
      requestParams.setParam("Resource",
          requestParams.getParam("Resource")
          .replace(".json", "/delete.json"));

      requestParams.setParam("Operation", "DELETE");

      if (query.getDelete().getSourceQuery() != null) {
        processBatches(query.getDelete().getSourceQuery().getRecords(), this.requestParams);
      }
      else {
        // A DELETE without a source query sends only its filter values; no columns are written.
        String[] filterList = filterParser.getFilters(query.getDelete(),
            connectionInfo, fieldList);

        // Pass each filter on as a column value.
        ArgumentList<InputField> args = new ArgumentList<InputField>();
        for (String filterStr : filterList) {
          String colName = filterStr.substring(0, filterStr.indexOf('['));
          String value = filterStr.substring(filterStr.indexOf(']') + 1);
          ColumnValue arg = new ColumnValue(colName,
            new FieldValue(ValueType.UNKNOWN, value));
          args.add(arg);
        }

        processRecordDefault(requestParams, args);

        client.send(new MarketoSendDataOperation(),
            requestParams, this);
      }

      finishBatch();
      flushBatch(query.getDelete().getSourceQuery());
    }
    else {
      throw new ActionException(
          "Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
    }

  }

  /**
   * <p>Build the custom object query string and fetch from Marketo.</p>
   *
   * @throws MarketoException
   */
  private void fetchRecords()
    throws MarketoException {

    String[] filterList;

    if (pagingParams.size() > 0) {
      // A later page uses the leftover values saved in pagingParams instead of parsing the SELECT
      // filters again.
      filterList = toPairStrings(pagingParams);
    }
    else {
      filterList = filterParser.getSelectFilters(query.getSelect(),
        connectionInfo, fieldList, false);
    }

    if (testMode) {
      // In test mode, sorting makes the filter order, and so the request, repeatable.
      filterList = StringTools.sort(filterList);
    }

    requestParams.addParam("QueryParamName", "batchSize");
    requestParams.addParam("QueryParamValue", StringTools.valueOf(computePageSize()));

    collectFilterOnly(filterList);

    String fields = filterParser.getSelectFields(query.getSelect(), fieldList, testMode);

    // Make sure at least 1 filter is specified
    if (filterList.length < 1
      && !StringTools.isNullOrEmpty(client.getProperty("searchableFilters"))) {
      // Thrown only when no filter was given and the client defines the searchableFilters
      // property.
      throw new MarketoException(
        "MarketoADO",
        "At least the filters " + client.getProperty("searchableFilters")
          + " should be specified in order to query from the Custom Object table. "
          + "Only the '=' and 'IN' operators are supported when filtering.");
    }

    if (fields.equals("*")) {
      fields = buildSelectFields(null);
    }

    requestParams.addParam("JSONRequestPath",
      "/json/fields");
    // The comma-separated field list becomes a JSON array string; "a,b" becomes ["a","b"].
    requestParams.addParam("JSONRequestValue",
      "[\""
        + StringTools.replace(fields, ",", "\",\"")
        + "\"]");

    if (!applyFilters(requestParams, filterList)) {
      return;
    }

    // Response paths are set only after all request values are in place, just before the receiver
    // starts.
    setResponsePaths(requestParams);

    startReceiver(this);
  }

  /**
   * <p>Iterate over the passed filter list and apply each one to the
   * request parameters object, also keeping track of the latest values
   * used so they may be referenced later for paging.</p>
   *
   * @param requestParams The parameters that are being built.
   * @param filterList The list of filters in {@code name[...]value} format.
   * @throws MarketoException
   */
  private boolean applyFilters(RequestParams requestParams,
    String[] filterList)
    throws MarketoException {

    boolean moreRecords = false;

    if (filterList.length > 0) {
      // The category of the first filter fixes filterType; later filters of another category are
      // skipped.
      String filterType = "";
      String filterColumn = "";

      for (String filter : filterList) {
        String name = filter.substring(0, filter.indexOf('['));
        String value = filter.substring(filter.indexOf(']') + 1);
        // Everything up to and including the first ']', such as "Id[=]", keys this filter in
        // pagingParams.
        String filterId = filter.substring(0, filter.indexOf(']') + 1);

        if (filterParser.getFilterList().size() > 0) {
          pagingParams.put(filterId, value);
        }

        int fieldIndex = fieldList.indexOf(name);

        // An id field maps to idField. A dedupe field maps to dedupeFields only when there is more
        // than one filter, and a filterable field uses its own name; any other field maps to an
        // empty category.
        if (fieldList.isIdField(fieldIndex)) {
          filterColumn = "idField";
        }
        else if (StringTools.toBoolean(
          fieldList.getAttribute(fieldIndex, "other:isdedupefield"),
          false)
          && filterList.length > 1) {
          filterColumn = "dedupeFields";
        }
        else if (StringTools.toBoolean(
          fieldList.getAttribute(fieldIndex, "other:filterable"),
          false)) {
          filterColumn = name;
        }
        else {
          filterColumn = "";
        }

        // An empty category leaves filterType empty, so the next filter writes another filterType
        // entry.
        if (filterType.length() == 0) {
          filterType = filterColumn;
          requestParams.addParam("JSONRequestPath",
            "/json/filterType");
          requestParams.addParam("JSONRequestValue",
            filterType);
        }
        else if (!filterType.equals(filterColumn)) {
          continue;
        }

        int i = 0;
        String[] values = StringTools.split(value, ",");
        StringBuilder leftOverFilters = new StringBuilder();

        for (i = 0; i < values.length; i++) {
          // Indices 0 to 299 are written as input entries. With 305 values, values 300 to 304 are
          // joined as "v300,v301,...,v304" (a comma goes before each one after the first) and
          // moreRecords is set.
          if (i < 300) {
            requestParams.addParam("JSONRequestPath",
              "/json/input[" + i + "]/" + name);
            requestParams.addParam("JSONRequestValue",
              values[i]);
          }
          else {
            if (i > 300) {
              leftOverFilters.append(",");
            }

            leftOverFilters.append(values[i]);

            moreRecords = true;
          }
        }

        // Store the new filter list for paging
        if (pagingParams.size() > 0) {
          // The stored value becomes the leftover list, so the next page continues from value 300;
          // when nothing is left over, the original value is kept.
          pagingParams.put(filterId,
            (leftOverFilters.length() > 0
              ? leftOverFilters.toString()
              : value));
        }
      }

      // If no filter column was found, return and display a message
      // concerning the issue.
      if (filterType.length() == 0) {
        throw new MarketoException(
          "MarketoADO",
          "A filter must be specified to select CustomObjects.  "
            + "The filter must contain the Key, DedupeField, "
            + "or a Filterable column.");
      }

      // If no values are left over, clear the current paging params.
      if (!moreRecords) {
        // Clearing pagingParams ends the paging loop in execute.
        pagingParams.clear();
      }
    }

    return true;

  }

  /**
   * {@inheritDoc}
   *
   * <ul>
   * <li>Writes the action, the dedupe or delete mode and the values of the
   * record into the request parameters.</li>
   * </ul>
   */
  @Override
  protected boolean processRecord(RequestParams params,
    ArgumentList<InputField> argList, int currentIndex)
    throws MarketoException {

    // hasDedupeField records that a dedupe or delete mode has been chosen; isNonIdDedupeField
    // records that the choice was dedupeFields rather than idField.
    boolean hasDedupeField = false;
    boolean isNonIdDedupeField = false;

    // DELETE requests carry no action; the three other write actions map to createOnly, updateOnly
    // or createOrUpdate.
    if (query.getAction() != ActionType.DELETE) {
      params.addParam("JSONRequestPath", "/json/action");

      if (query.getAction() == ActionType.INSERT) {
        params.addParam("JSONRequestValue", "createOnly");
      }
      else if (query.getAction() == ActionType.UPDATE) {
        params.addParam("JSONRequestValue", "updateOnly");
      }
      else {
        params.addParam("JSONRequestValue", "createOrUpdate");
      }
    }

    for (int i = 0; i < argList.size(); i++) {
      InputField arg = argList.get(i);
      String fieldName = arg.getName();
      int fieldIndex = currentIndex;
      int semiPos = fieldName.indexOf("#");

      // "Name#3" gives the field "Name" and record index 3; an unparsable suffix gives index 0.
      if (semiPos >= 0) {
        fieldIndex = StringTools.parseInt(fieldName.substring(semiPos + 1), 0);
        fieldName = fieldName.substring(0, semiPos);
      }

      int marketoIndex = fieldList.indexOf(fieldName);
      String marketoName = fieldList.getColumnName(marketoIndex);

      marketoName = lowerFirst(marketoName);

      // listId, programId and lookupField are not sent as record values.
      if (StringTools.equalsIgnoreCase(fieldName, "listid")
          || StringTools.equalsIgnoreCase(fieldName, "programid")
          || StringTools.equalsIgnoreCase(fieldName, "lookupfield")) {
        continue;
      }

      int marketoType = fieldList.getType(marketoIndex);

      boolean isPrimary = fieldList.isPrimaryKey(marketoIndex);
      boolean isFilterable = StringTools.toBoolean(
          fieldList.getAttribute(marketoIndex, "other:filterable"),
          false);
      boolean isFilterOnly = StringTools.toBoolean(
          fieldList.getAttribute(marketoIndex, "other:filterOnly"),
          false);
      boolean isCommaDelimited = StringTools.toBoolean(
          fieldList.getAttribute(marketoIndex, "other:commaDelimited"),
          false);

      String fieldVal = null;

      try {
        fieldVal = arg.getValue().asString(null);
      }
      catch (Exception e) {
        throw new MarketoException("", ErrorMessages.fromException(e));
      }

      // A filterable field is skipped here only once idField has already been chosen as the mode.
      if (!isFilterable || (hasDedupeField && !isNonIdDedupeField)) {
        // Continue with existing check for filter below.
      }
      else {
        if (isFilterOnly) {
          // Filter-only fields are written as top-level JSON values, and the continue below keeps
          // them out of the input records.
          params.addParam("JSONRequestPath", "/json/" + marketoName);
          params.addParam("JSONRequestValue", fieldVal);
          hasDedupeField = true;
        }

        if (query.getAction() == ActionType.DELETE) {
          // idField is used only for an id field when no mode is set yet; any other filterable
          // field switches the delete to dedupeFields.
          if (!hasDedupeField && fieldList.isIdField(marketoIndex)) {
            params.addParam("JSONRequestPath", "/json/deleteBy");
            params.addParam("JSONRequestValue", "idField");
          }
          else {
            params.addParam("JSONRequestPath", "/json/deleteBy");
            params.addParam("JSONRequestValue", "dedupeFields");
            isNonIdDedupeField = true;
          }

          hasDedupeField = true;
        }
        else if (StringTools.toBoolean(
          fieldList.getAttribute(marketoIndex, "other:isdedupefield"),
          false)) {
          params.addParam("JSONRequestPath", "/json/dedupeBy");
          params.addParam("JSONRequestValue", "dedupeFields");

          hasDedupeField = true;
          isNonIdDedupeField = true;
        }
        else if (!hasDedupeField && fieldList.isIdField(marketoIndex)) {
          params.addParam("JSONRequestPath", "/json/dedupeBy");
          params.addParam("JSONRequestValue", "idField");
          hasDedupeField = true;
        }

        if (isFilterOnly) {
          continue;
        }
      }

      // A field's value is written unless the field is a primary key that is not filterable.
      if (!isPrimary || isFilterable) {
        String[] fieldVals = new String[]{fieldVal};

        if (isCommaDelimited) {
          // A comma-delimited "a,b" written at index n fills input[n] with a and input[n+1] with
          // b, because fieldIndex advances for each value.
          fieldVals = StringTools.split(fieldVal, ",");
        }

        for (String value : fieldVals) {
          params.addParam("JSONRequestPath", "/json/input" + "[" + fieldIndex + "]/"
              + marketoName);

          if (marketoType == '[') {
            params.addParam("JSONRequestValue",
              StringTools.isNullOrEmpty(value)
                ? ""
                : formatDate(value, true));
          }
          else if (marketoType == ']') {
            params.addParam("JSONRequestValue",
              StringTools.isNullOrEmpty(value)
                ? ""
                : formatDate(value, false));
          }
          else {
            // A null value is sent as the "~~NULL~~" marker rather than as an empty string.
            params.addParam("JSONRequestValue",
              value == null
                ? "~~NULL~~"
                : value);
          }

          fieldIndex++;
        }
      }
    }

    // Tells the caller whether a dedupe or delete mode was written for this record.
    return hasDedupeField;
  }

  /**
   * <p>For SELECT the record is read as a row; otherwise the
   * request is processed once the batch has started, or queued.</p>
   *
   * @throws MarketoException
   */
  @Override
  public void readRecord(
    RequestParams params)
      throws MarketoException {

    // SELECT responses are always read at once. Write responses are read only when batchState is 1
    // and are queued in pendingRequests otherwise.
    if (query.getAction() == ActionType.SELECT) {
      super.readRecord(params);
    }
    else if (batchState == 1) {
      super.readRecord(params);
    }
    else {
      pendingRequests.add(params);
    }
  }
}
