package ZenleDor;

/**
 * Handles program membership records. SELECT runs either as a bulk export job or as paged REST
 * GETs. INSERT, UPDATE and DELETE build JSON request bodies and send them to a resource under the
 * program.
 */
public class ProgramMemberOperation extends BulkExtractor implements OperationInterface, RequestInterface
{

    /**
     * Stays -1 until a paged SELECT sets it from computePageSize.
     */
    protected int batchSize = -1;
    /**
     * Set as a side effect when a programid column or filter is seen. INSERT, UPDATE and DELETE
     * reject the statement if it is still empty by then.
     */
    private String programId = null;

    /** Constructor for ProgramMemberOperation */
    public ProgramMemberOperation()
    {
    }

    @Override
    public String getSourceId()
    {
        return null;
    }

    /**
      * @param request request context
      * @throws MarketoException
      */
    @Override
    public void execute(RequestContext request) throws MarketoException
    {
        //save control block and query
        init(request);
        //configure bulk api related properties
        readBulkSettings();

        //check for additional data to retrieve beyond the initial extract
        if (isBulkApiPaging())
        {
            // With bulk paging active, the job runs without filters and returns before the
            // statement action is looked at.
            runBulkJob(null, "ProgramMembers");
            return;
        }
        else
        //start at the correct page when paging, if necessary
        {
            // rows@next is written by readRecord as "<rowOffset>|<nextPageToken>". For example
            // "200|abc" restores offset 200 and sends nextPageToken=abc. An empty token part sends
            // no token parameter.
            if (!StringUtils.isEmpty(response.getValue("rows@next")))
            {
                String[] parts = StringUtils.split(response.getValue("rows@next"), "|");
                rowOffset = StringUtils.toInt(parts[0], 0);
                if (parts[1].length() > 0)
                {
                    response.addValue("QueryParamName", "nextPageToken");
                    response.addValue("QueryParamValue", parts[1]);
                }
            }
        }


        if (statement.getAction() == ActionType.SELECT)
        {
          //build the filters
          String[] filters = queryBuilder.buildFilters(statement.getSelect(), fieldNames, fieldList);

          // Sorting gives the filters a fixed order that does not depend on their order in the
          // query text.
          if (testMode)
          {
            //sort the filters
            filters = StringUtils.sort(filters);
          }


          // The cached entry for this connection and request is dropped so the job is built from
          // the current filters.
          if (useBulkApi)
          {
              //remove any cached results for this connection and request
              jobFilterCache.remove(ConnectionUtil.getConnectionKey(connection, response));

              runBulkJob(filters, "ProgramMembers");
          }
          else
          {
            batchSize = computePageSize();
            response.addValue("QueryParamName", "batchSize");
            response.addValue("QueryParamValue", StringUtils.fromInt(batchSize));

            //register the filters being applied
            collectFilterOnly(filters);

            //get the list of fields to return, if applicable
            String includeList = queryBuilder.buildIncludeList(statement.getSelect(), fieldList, testMode);
            // A select-all is expanded into an explicit list of every column, since the list is
            // sent as the fields parameter.
            if (includeList.equals("*"))
              {
                  //every column is selected
                  includeList = buildSelectFields(null);
              }

              if (testMode)
                {
                    //sort the list of included fields
                    includeList = MarketoRestClient.joinSorted(includeList, ",");
                }
            response.addValue("QueryParamName", "fields");
            response.addValue("QueryParamValue", includeList);

            //add filters onto the query request
            addFilters(response, filters);
            // Resource may already have been set by addFilters to programs/<id>/members.json when
            // a programid filter was present.
            response.setValue("httpMethod", "GET");
            //set up the query and runs the export
            startReceiver(this);
          }
        }
        else
        if (useBulkApi)
        {
            //bulk api cannot perform an update
            throw new ActionException("Invalid Operation. Only SELECT is allowed in case of UseBulkApi=true.");
        }
        else
        if (statement.getAction() == ActionType.INSERT)
        {
            response.setValue("Operation", "INSERT");
            // Batch statements keep the {programId} placeholder, because processRecord reads a
            // program id from each parameter set.
            if (statement.getInsert().getBatch() != null)
            {
                //add set fields
                response.setValue("Resource", "programs/{programId}/members/status.json");
                processBatches(statement.getInsert().getBatch().getParameterSets(), response);
                flushBatch(statement.getInsert().getBatch());
            }
            else
            {
                // Columns come from INSERT...SELECT when there is no plain INSERT.
                fetchPagingToken(response, statement.getInsert() != null ? statement.getInsert().getColumns() : statement.getInsertSelect().getColumns());
                if (StringUtils.isEmpty(programId))
                  throw new MarketoException("MarketoADO", "The ProgramID must be specified.");

                //add set fields
                response.setValue("Resource", "programs/" + programId + "/members/status.json");
                connection.submit(new MarketoSendDataOperation(), response, this);
                completeOperation();
            }
        }
        else
        if (statement.getAction() == ActionType.UPDATE)
        {
            response.setValue("Operation", "UPDATE");
            if (statement.getUpdate().getBatch() != null)
            {
                //add set fields
                response.setValue("Resource", "programs/{programId}/members.json");
                processBatches(statement.getUpdate().getBatch().getParameterSets(), response);
                flushBatch(statement.getUpdate().getBatch());
            }
            else
            {
                //get filters
                fetchPagingToken(response, statement.getUpdate().getColumns());
                // The WHERE filters also go through buildColumns, which is what picks up a
                // ProgramId given in the filter rather than in the SET list.
                String[] filters = queryBuilder.buildFilters(statement.getUpdate(), fieldNames, fieldList);
                //add filters
                fetchPagingToken(response, buildColumns(response, filters));

                // This check runs after both passes, so the id may come from either the set
                // columns or the filters.
                if (StringUtils.isEmpty(programId))
                  throw new MarketoException("MarketoADO", "A valid filter column must be specified when performing an UPDATE, such as ProgramId.");

                //add set fields
                response.setValue("Resource", "programs/" + programId + "/members.json");
                connection.submit(new MarketoSendDataOperation(), response, this);
                completeOperation();
            }
        }
        else
        if (statement.getAction() == ActionType.DELETE)
        {
            response.setValue("Operation", "DELETE");
            if (statement.getDelete().getBatch() != null)
            {
                //add set fields
                response.setValue("Resource", "programs/{programId}/members/delete.json");
                processBatches(statement.getDelete().getBatch().getParameterSets(), response);
                flushBatch(statement.getDelete().getBatch());
            }
            else
            {
                //get filters
                String[] filters = queryBuilder.buildFilters(statement.getDelete(), fieldNames, fieldList);
                //add filters
                fetchPagingToken(response, buildColumns(response, filters));

                if (StringUtils.isEmpty(programId))
                  throw new MarketoException("MarketoADO", "The ProgramID must be specified.");

                //add set fields
                response.setValue("Resource", "programs/" + programId + "/members/delete.json");
                connection.submit(new MarketoSendDataOperation(), response, this);
                completeOperation();
            }
        }
    }

    /** Create list of columns and values for other operations */
    private SqlList<ColumnExpression> buildColumns(ResponseContext request, String[] conditions) throws MarketoException
    {
      SqlList<ColumnExpression> columnList = new SqlList<ColumnExpression>();

      // A condition without '[' makes substring throw. For "ProgramId[x]1001" the key is
      // "ProgramId" and the data is "1001". Text between the brackets is dropped.
      for (int c = 0; c < conditions.length; c++)
      {
        //parse key and value
        //format is <key>[<value>]
        String key = conditions[c].substring(0, conditions[c].indexOf('['));
        String data = conditions[c].substring(conditions[c].indexOf(']') + 1);

        // When several programid conditions appear, the last one wins.
        if (StringUtils.equalsIgnoreCase(key, "programid"))
          programId = data;

        //pass to the operation that will retrieve the data to return
        columnList.add(new ColumnValue(key, new FieldValue(ValueType.UNKNOWN, data)));
      }
      return columnList;
    }

    /** Add the filters to the query as constraints */
    private void addFilters(ResponseContext request, String[] conditions) throws MarketoException
    {
      // Only the first leadId, reachedSuccess or statusName condition becomes
      // filterType/filterValues. Later ones are ignored. Without one, the default filter is added
      // once.
      if (conditions.length > 0)
      {
        boolean addedFilterType = false;
        for (int c = 0; c < conditions.length; c++)
        {
          //parse key and value
          //format is <key>[<value>]
          String key = conditions[c].substring(0, conditions[c].indexOf('['));
          String data = conditions[c].substring(conditions[c].indexOf(']') + 1);

          if ((key.equalsIgnoreCase("leadid") || key.equalsIgnoreCase("reachedSuccess") || key.equalsIgnoreCase("statusName")) && !addedFilterType)
          {
              //pass to the operation that will retrieve the data to return
            request.addValue("QueryParamName", "filterType");
            request.addValue("QueryParamValue", lowerFirst(key));
            request.addValue("QueryParamName", "filterValues");
            request.addValue("QueryParamValue", data);
            addedFilterType = true;
          }
          else
            if (key.equalsIgnoreCase("programid"))
            {
              // A comma after the first character means a list of ids, which a single resource
              // path cannot carry.
              if (data. indexOf(',') > 0)
                throw new MarketoException("MarketoADO", "Only one ProgramId value can be specified as a filter.");

              //add it as a part of the resource
              request.setValue("Resource", "programs/" + data + "/members.json");
            }
        }
        // A query filtered only by program, or by other columns, still needs a filterType, so the
        // default one is added.
        if (!addedFilterType)
          addDefaultFilter();
      }
      else
      {
        // With no conditions at all, the default filter is still required.
        addDefaultFilter();
      }
    }


    /** Add the default reachedSuccess filter */
    private void addDefaultFilter() throws MarketoException
    {
        // Filtering reachedSuccess on both false and true matches every member whether or not
        // success was reached.
        response.addValue("QueryParamName", "filterType");
        response.addValue("QueryParamValue", "reachedSuccess");
        response.addValue("QueryParamName", "filterValues");
        response.addValue("QueryParamValue", "false,true");
    }

    /** Add the JSON request paths and values for each column */
    @Override
    protected boolean processRecord(RequestParams response, ArgumentList<InputField> columnExprs, int requestCount) throws MarketoException
    {
        // Always returns false; no record is removed here.
        boolean remove = false;
        String columnName;
        String jsonKey;

        for (int c = 0; c < columnExprs.size(); c++)
        {
          ColumnExpression columnExpr = columnExprs.get(c);
          columnName = columnExpr.getName();
          //each column starts at the given request index
          int requestIndex = requestCount;
          int columnIndex = fieldList.getIndex(columnName);
          jsonKey = lowerFirst(fieldList.getName(columnIndex));
          final int specialIndicator = fieldList.getIndicator(columnIndex);

          String val;
          try
          {
              val = columnExpr.getValue().asString(null);
          }
          catch (Exception e)
          {
              throw new MarketoException("", ExceptionUtils.getMessage(e));
          }

          // programid is never written into the body; it only feeds the resource path.
          if (StringUtils.equalsIgnoreCase(columnName, "programid"))
            programId = val;
          else
          {
            for (String part: new String[]{val})
            {
              // For INSERT, only leadId goes under input[n]. Other fields go at the body's top
              // level and are shared by every record in the request.
              if (statement.getAction() == ActionType.INSERT)
              {
                  if (StringUtils.equalsIgnoreCase(jsonKey, "leadid"))
                    response.addValue("JSONRequestPath", "/json/input[" + requestIndex + "]/" + jsonKey);
                  else
                    response.addValue("JSONRequestPath", "/json/" + jsonKey);
              }
              else
                response.addValue("JSONRequestPath", "/json/input[" + requestIndex + "]/" + jsonKey);


              // The indicators '[' and ']' mark date columns passed to formatDate with true or
              // false. Empty dates are sent as "". A null non-date value is sent as the "~~NULL~~"
              // marker.
              if (specialIndicator == '[')
                response.addValue("JSONRequestValue", StringUtils.isEmpty(part) ? "" : formatDate(part, true));
              else
              if (specialIndicator == ']')
                response.addValue("JSONRequestValue", StringUtils.isEmpty(part) ? "" : formatDate(part, false));
              else
                response.addValue("JSONRequestValue", part == null ? "~~NULL~~" : part);

              requestIndex++;
            }
          }
        }

        return remove;
    }

    @Override
    public void readRecord(ResponseContext response) throws MarketoException
    {
      if (statement.getAction() == ActionType.SELECT)
      {
        //add the paging info back onto the name/value pair for the next
        //request if this is not the last page of data
        if (StringUtils.toBoolean(response.getValue("moreresults"), true) && !StringUtils.isEmpty(response.getValueAt("nextpagetoken", 0)))
        {
          //store them in the response as delimited text, to be parsed on the next request
          response.setValue("rows@next", "" + rowOffset + "|" + response.getValueAt("nextpagetoken", 0));
        }
        super.readRecord(response);
      }
      else
      if (batchState == 1)
      {
        //update other operation status
        mapResultStatus(response);

        //add the response to the list of results
        batchRequests.add(response);
      }
      else
      {
        //else stack records internally and process all of them at once
        pendingRecords.add(response);
      }
    }

}
