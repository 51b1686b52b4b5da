package ZenleDor;

/**
 * Table handler for the entity named by the "entity" table param. SELECT goes through the bulk
 * path or through paged requests built in tableParams. INSERT and UPSERT send batches. UPDATE and
 * DELETE are rejected.
 */
public class MarketoTable extends BulkExtractor implements AdoStatement, AdoCommand
{
	String entityName = "";
	boolean hasUntilDate = false;
	DateParser untilDate = null;
	String activityTypeFilter = null;

	@Override
	public String getOperationName()
	{
		return null;
	}

	/**
	 * Executes the query.
	 * 
	 * @param context
	 *            the request context to use for the query
	 */
	@Override
	public void executeQuery(RequestContext context) throws MarketoException
	{
		String[] filters;

		/** initialize our attributes */
		init(context);

		/** try to read some settings */
		readBulkSettings();

		/** if we are processing a bulk jobs page, use it */
		if (isBulkApiPaging())
		{
			// A bulk jobs page is already in progress, so paging state, filters and entityName are
			// not read again on this path.
			runBulkJob(null, "activities");
			return;
		}

		/** restore any paging state */
		restorePagingState();

		/** get basic settings */
		entityName = tableParams.get("entity");

		/** if this is a select operation, handle it */
		if (query.getAction() == ActionType.SELECT)
		{
			/** if the filter is on a minreplicationdate, handle it specially */
			if (hasMinReplicationDateFilter())
			{
				/** set the min replication date on the query params object */
				setMinReplicationDate();

				/** we're done */
				return;
			}

			/** get the filter columns (if any) */
			filters = filterParser.parse(query.getCriteria(), filterOptions, fieldList);

			/** if running in test mode, filter the query for testing */
			if (testMode)
			{
				filters = TextUtil.normalizeFilters(filters);
			}

			/** if use the bulk api, add the query params */
			if (useBulkApi)
			{
				// Drops any job filter cached for this connection and these table params before
				// the new filters are added.
				jobFilterCache.remove(ConnectionUtil.getConnectionKey(connection, tableParams));

				/** remember activityTypeId for later filtering */
				activityTypeFilter = tableParams.get("ActivityTypeId");

				/** add the query parameters for this request */
				runBulkJob(filters, "activities");
			}

			/** otherwise handle it as a normal full query */
			else
			{
				/** set table paging attributes */
				tableParams.add("QueryParamName", "batchSize");
				// Query params go in as consecutive QueryParamName and QueryParamValue adds, so
				// each name must be followed directly by its value.
				tableParams.add("QueryParamValue", TextUtil.fromInt(computePageSize()));

				/** process normal filters and remove filter only */
				collectFilterOnly(filters);

				/** look through to calculate paging id (using ActivityDate) */
				String fromDate = "";
				// Filters come as "name[op]value", optionally followed by "|...". For
				// ActivityDate, a ">" or ">=" operator gives the start date for the paging token,
				// and "<" or "<=" sets the until date that readRecord uses to stop reading. If
				// several match, the last one wins. Example: "ActivityDate[>]abc|xyz" gives
				// fromDate "abc".
				for (String filterLeft : filters)
				{
					if (filterLeft.toLowerCase().startsWith("activitydate"))
					{
						int bracketPos = filterLeft.indexOf(']');
						String operator = filterLeft.substring(filterLeft.indexOf('[') + 1, bracketPos);
						if (operator.startsWith(">"))
						{
							fromDate = filterLeft.substring(bracketPos + 1);
							// A '|' at position 0 is not treated as a separator, so the value is
							// kept whole.
							if (fromDate.indexOf('|') > 0)
							{
								fromDate = fromDate.substring(0, fromDate.indexOf('|'));
							}
						}
						else if (operator.startsWith("<"))
						{
							String untilDateStr = filterLeft.substring(bracketPos + 1);
							if (untilDateStr.indexOf('|') > 0)
							{
								untilDateStr = untilDateStr.substring(0, untilDateStr.indexOf('|'));
							}
							// An unparsable until date turns the cutoff off instead of failing the
							// query. untilDate keeps its earlier value.
							try
							{
								untilDate = DateParser.parse(untilDateStr);
								hasUntilDate = true;
							}
							catch (Exception e)
							{
								hasUntilDate = false;
							}
						}
					}
				}
				// Must run after the loop so fromDate is known. An empty fromDate is passed when
				// no lower ActivityDate bound was given.
				fetchPagingToken(tableParams, fromDate);

				/** special handling for activity types 42 and 43 (campaignId) */
				if (!TextUtil.isEmpty(tableParams.get("ActivityTypeId")))
				{
					tableParams.add("QueryParamName", "activityTypeIds");
					tableParams.add("QueryParamValue", tableParams.get("ActivityTypeId"));
					// For these two type ids, campaignId is also read from each result as
					// CampaignIdAttr.
					if (tableParams.get("ActivityTypeId").equals("42") || tableParams.get("ActivityTypeId").equals("43"))
					{
						tableParams.add("JSONResponsePath", "/json/result/campaignId");
						tableParams.add("JSONResponseAttrName", "CampaignIdAttr");
					}
				}

				/** add any additional query params (these are filters) */
				if (!addFilterParams(tableParams, filters))
				{
					return;
				}

				/** set the response paths once the filters are done */
				setResponsePaths(tableParams);

				/** now start receiving the results */
				startReceiver(this);
			}
		}
		/** handle INSERT and UPSERT */
		else if ((query.getAction() == ActionType.INSERT || query.getAction() == ActionType.UPSERT))
		{
			/** check data source */
			SelectStatement selectStatement = null;
			// Rows come from the source when present and otherwise from the alternate source, so
			// one of the two must be non-null.
			if (query.getSource() != null)
			{
				selectStatement = query.getSource().getSelect();
			}
			else
			{
				selectStatement = query.getAlternateSource().getSelect();
			}

			/** for any insert or upsert to Activities, use external.json resource */
			if (entityName.equalsIgnoreCase("Activities"))
			{
				// Example: a Resource of "activities.json" becomes "activities/external.json".
				tableParams.set("Resource", tableParams.get("Resource").replace(".json", "/external.json"));
			}

		    /** handle the final insert batch */
			tableParams.set("Operation", "INSERT");
			if (selectStatement != null)
			{
				// flushBatch below receives null when the literal values were sent directly.
				processBatches(selectStatement.getRows(), tableParams);
			}
			else
			{
				// Without a SELECT source, the literal values are sent in a single request.
				fetchPagingToken(tableParams, query.getSource() != null ? query.getSource().getValues() : query.getAlternateSource().getValues());
				connection.execute(new MarketoSendDataOperation(), tableParams, this);
			}

	        /** flush the insert batch if necessary */
			flushBatch(selectStatement);
		}
		/** if this is an update operation */
		else if (query.getAction() == ActionType.UPDATE)
		{
			throw new WrappedException("The " + query.getTable().getName() + " table does not support the UPDATE operation.");
		}
		/** if this is a delete operation */
		else if (query.getAction() == ActionType.DELETE)
		{
			throw new WrappedException("The " + query.getTable().getName() + " table does not support the DELETE operation.");
		}
		/** otherwise throw exception for unsupported operation */
		else
		{
			throw new WrappedException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
		}
	}

	/**
	 * Adds the filters to the request params object as QueryParamName and QueryParamValue pairs.
	 * 
	 * @param requestParams
	 *            The request params to add the filters to.
	 * @param filters
	 *            The filters to add to the request.
	 */
	private boolean addFilterParams(RequestParams requestParams, String[] filters) throws MarketoException
	{
		// Each filter is "name[op]value". For LeadChanges, filters other than fields are split on
		// commas, and every value repeats the parameter name. For example, "leadIds[=]1,2" adds
		// leadIds=1 and leadIds=2. A fields filter passes its value whole, and the Leads select
		// fields are used when none is given. Other entities pass one value per filter.
		String propText;
		boolean hasFields = false;

		/** add parameter filters if any were specified */
		if (filters.length > 0)
		{
			if (entityName.equalsIgnoreCase("LeadChanges"))
			{
				for (String pText : filters)
				{
					propText = pText.substring(0, pText.indexOf('['));
					if (TextUtil.startsWith(pText, "fields", true))
					{
						hasFields = true;
						requestParams.add("QueryParamName", lowerFirst(propText));
						requestParams.add("QueryParamValue", pText.substring(pText.indexOf(']') + 1));
					}
					else
					{
						for (String filterValue : TextUtil.split(pText.substring(pText.indexOf(']') + 1), ","))
						{
							requestParams.add("QueryParamName", lowerFirst(propText));
							requestParams.add("QueryParamValue", filterValue);
						}
					}
				}
				if (!hasFields)
				{
					requestParams.add("QueryParamName", "fields");
					requestParams.add("QueryParamValue", buildSelectFields("Leads"));
				}
			}
			else
			{
				/** for each filter, add name/value pair for them */
				for (String pText : filters)
				{
					/** get the property part of the name/value pair */
					propText = pText.substring(0, pText.indexOf('['));

					/** get the value part of the name/value pair */
					String valueText = pText.substring(pText.indexOf(']') + 1);

					/** verify ListID specified correctly */
					if (TextUtil.equalsIgnoreCase(propText, "listid") && valueText.indexOf(',') > 0)
					{
						// Example: "ListId[=]1,2" is rejected here.
						throw new MarketoException("MarketoADO", "Only one ListId value can be specified as a filter.");
					}

					/** since leadId can be a single value or a list, handle it */
					else if (TextUtil.equalsIgnoreCase(propText, "leadId"))
					{
						// Renamed before lowerFirst, so the parameter sent is "leadIds".
						propText = "leadIds";
					}

					/** skip date filters */
					else if (TextUtil.equalsIgnoreCase(propText, "ActivityDate"))
					{
						// ActivityDate bounds were already used for the paging token and the until
						// date, so they are not sent as query params.
						continue;
					}

					/** add the single property name/value pair */
					requestParams.add("QueryParamName", lowerFirst(propText));
					requestParams.add("QueryParamValue", valueText);
				}
			}
		}
		else if (entityName.equalsIgnoreCase("LeadChanges"))
		{
			// With no filters at all, LeadChanges still needs the fields param.
			requestParams.add("QueryParamName", "fields");
			requestParams.add("QueryParamValue", buildSelectFields("Leads"));
		}
		return true;
	}

	@Override
	protected boolean processRecord(RequestParams params, ArgumentList<InputField> record, int recordCount) throws MarketoException
	{
		// Builds JSON request entries for one input record. Returns true once a column that is
		// both filterable and filter-only has been written as a top-level /json/ value. Only the
		// first such column takes that path.
		String columnName;
		String mktoFieldName;
		String colValue;
		boolean wroteFilterOnly = false;
		String attrName;
		boolean isFilterable;
		boolean isCommaDelimited;
		boolean isArray;
		boolean isFilterOnly;
		String[] valueList;
		String xPath;
		// recordCount is the input index. Each column restarts from this value, and each value
		// written moves it up by one.
		int jsonCounter = recordCount;
		int arrayCounter = 0;

		/** process each column embedded in the record object */
		for (int i = 0; i < record.size(); i++)
		{
			/** start with original jsonCounter value for each column */
			recordCount = jsonCounter;

			/** get the string name of the input field/column */
			InputField inputField = record.get(i);
			columnName = inputField.getName();

			/** if the column name contains a # then it's not the first record */
			int nPos = columnName.indexOf("#");
			// A "#n" suffix sets the input index directly, e.g. "email#3" writes to
			// /json/input[3]. A non-numeric suffix gives index 0.
			if (nPos >= 0)
			{
				/** set jsonCounter to this value */
				recordCount = TextUtil.toInt(columnName.substring(nPos + 1), 0);

				/** remove the pound and # part of the name to get actual column name */
				columnName = columnName.substring(0, nPos);
			}

			/** get the metadata of the column */
			int columnIndex = fieldList.indexOf(columnName);
			mktoFieldName = lowerFirst(fieldList.getName(columnIndex));

			/** omit programId, listId, and lookupField from processing by default */
			if (TextUtil.equalsIgnoreCase(columnName, "listid") || TextUtil.equalsIgnoreCase(columnName, "programid") || TextUtil.equalsIgnoreCase(columnName, "lookupfield"))
			{
				// These columns are skipped after the metadata index lookup but before any value
				// is written.
				continue;
			}

			/** get metadata from the metadata collection */
			int dataType = fieldList.getType(columnIndex);
			isArray = fieldList.isArray(columnIndex);
			isFilterable = TextUtil.toBoolean(fieldList.getProperty(columnIndex, "other:filterable"), false);
			isFilterOnly = TextUtil.toBoolean(fieldList.getProperty(columnIndex, "other:filterOnly"), false);
			isCommaDelimited = TextUtil.toBoolean(fieldList.getProperty(columnIndex, "other:commaDelimited"), false);

			try
			{
				colValue = inputField.getValue().asString(null);
			}
			catch (Exception e)
			{
				throw new MarketoException("", CoreException.describe(e));
			}

			/** if the column is filterable and the wroteFilterOnly flag isn't already set */
			if (isFilterable && !wroteFilterOnly && isFilterOnly)
			{
				params.add("JSONRequestPath", "/json/" + mktoFieldName);
				params.add("JSONRequestValue", colValue);
				wroteFilterOnly = true;
			}

			/** if not an array or if it is and also filterable, process more */
			else if (!isArray || isFilterable)
			{
				/** set up the value list (for now just one item) */
				valueList = new String[1];
				valueList[0] = colValue;

				/** if it uses commaDelimited metadata, split it into components */
				if (isCommaDelimited)
				{
					// Example: "a,b" at index 0 writes input[0]/field = a and input[1]/field = b.
					valueList = TextUtil.split(colValue, ",");
				}

				/** get xpath and attrName header embedded */
				xPath = TextUtil.defaultIfNull(fieldList.getColumn(columnIndex).getProperty("other:xpath"), "");
				if (!TextUtil.isEmpty(xPath))
				{
					// An other:xpath property replaces the field name in the JSON path.
					mktoFieldName = xPath;
				}
				attrName = TextUtil.defaultIfNull(fieldList.getColumn(columnIndex).getProperty("other:attribName"), "");

				/** add this column as individual JSONRequestPath elements */
				for (String valueLeft : valueList)
				{
					if (!TextUtil.isEmpty(attrName))
					{
						// Attribute columns become name/value pairs. arrayCounter is the attribute
						// slot; it is shared by all attribute columns in this call and is not
						// reset per record.
						params.add("JSONRequestPath", "/json/input[" + recordCount + "]/attributes[" + arrayCounter + "]/name");
						params.add("JSONRequestValue", attrName);
						params.add("JSONRequestPath", "/json/input[" + recordCount + "]/attributes[" + arrayCounter + "]/value");
					}
					else
					{
						params.add("JSONRequestPath", "/json/input[" + recordCount + "]/" + mktoFieldName);
					}
					if (dataType == java.sql.Types.DATE)
					{
						// Empty date and timestamp values are sent as "" without formatting.
						params.add("JSONRequestValue", TextUtil.isEmpty(valueLeft) ? "" : formatDateValue(valueLeft, true));
					}
					else if (dataType == java.sql.Types.TIMESTAMP)
					{
						params.add("JSONRequestValue", TextUtil.isEmpty(valueLeft) ? "" : formatDateValue(valueLeft, false));
					}
					else
					{
						// A null non-date value is sent as the marker "~~NULL~~".
						params.add("JSONRequestValue", (valueLeft == null) ? "~~NULL~~" : valueLeft);
					}

					/** ActivityDate values need the activity type id alongside them */
					if (mktoFieldName.equalsIgnoreCase("ActivityDate"))
					{
						// Uses the activitytypeid table param, which is the same for every record.
						params.add("JSONRequestPath", "/json/input[" + recordCount + "]/activityTypeId");
						params.add("JSONRequestValue", tableParams.get("activitytypeid"));
					}
					recordCount++;
				}
				if (!TextUtil.isEmpty(attrName))
				{
					arrayCounter++;
				}
			}
		}

		/** let caller know whether we found a filter or not */
		return wroteFilterOnly;
	}

	/**
	 * Processes a record read from the response.
	 */
	@Override
	public void readRecord(RequestParams responseContext) throws MarketoException
	{
		/** nothing more to do once the end of the data is reached */
		if (eof)
		{
			return;
		}

		/** if until date set, compare it while reading records */
		if (hasUntilDate)
		{
			// The first record past untilDate sets eof and is dropped, like every later one.
			DateParser recordDate = (DateParser) TypeConverters.DEFAULT.convert(responseContext.get("activitydate"), ']', 0);
			if (untilDate != null && recordDate != null && untilDate.getTime().compareTo(recordDate.getTime()) < 0)
			{
				eof = true;
				return;
			}
		}

		/** compare each record's activityTypeIds with the required filter */
		if (activityTypeFilter != null)
		{
			String activityTypeId = responseContext.get("activitytypeid");
			// Records without an activitytypeid are not filtered.
			if (activityTypeId != null)
			{
				if (!activityTypeFilter.equals(activityTypeId))
				{
					// Flags the row as skipped and does not pass it to super.readRecord.
					responseContext.set("SkipRow", "true");
					return;
				}
			}
		}

		/** otherwise send row normally */
		super.readRecord(responseContext);
	}
}
