/*
 * Runs a parsed statement against a lead endpoint by filling request parameters and handing them
 * to the inherited executor and batching machinery. SELECT turns the selected columns into query
 * parameter pairs plus a batch size. INSERT, UPSERT, UPDATE and DELETE either stream rows from a
 * nested select through processBatches or build one record from literal values, then finish and
 * flush. processRecord turns one row into JSON path and value pairs and picks a dedupe instruction
 * from field attributes. readRecord queues the request params of write statements except while
 * batchState is 1.
 */
package ZenleDor;

public class MarketoLeadOperation  extends BulkExtractor implements AdoStatement, AdoCommand{

	@Override
	public String getOperationName() {
		return null;
	}

	@Override
	public void execute(AdoRequest request) throws MarketoException {
		init(request);
		
		restorePagingState();

		if ( statement.getType() == ActionType.SELECT) {
			RequestParams params = requestParams;
			String[] selectedFields = expander.expandColumns(statement.getFields(), schema, fieldList);
			
			selectedFields = testMode ? StringUtils.normalizeAll(selectedFields) : selectedFields;
			
			params.addParam("QueryParamName", "batchSize");
			params.addParam("QueryParamValue",StringUtils.intToString(computePageSize()));
			collectFilterOnly(selectedFields);
			if (!addQueryParams(params, selectedFields)) {
				return;
			}
			setResponsePaths(params);
			startReceiver(this);
		} else if (statement.getType() == ActionType.INSERT || statement.getType() == ActionType.UPSERT) {
			QueryNode node = null;
			if (statement.getInsert() != null) {
				node = statement.getInsert().getSelectNode();
			} else {
				node = statement.getUpsert().getSelectNode();
			}
			requestParams.setParam("Operation", "INSERT");
			// With a nested select, rows come from running its SQL. Otherwise a paging token is
			// fetched for the target name and one send operation runs with the literal values.
			if (node != null) {
				this.processBatches(node.toSql(), requestParams);
			} else {
				fetchPagingToken(requestParams, statement.getInsert() != null ? statement.getInsert().getName() : statement.getUpsert().getName());
				executor.execute(new MarketoSendDataOperation(), requestParams, this);
			}
			this.finish();
			flushBatch(node);
		} else if (statement.getType() == ActionType.UPDATE) {
			requestParams.setParam("Operation", "UPDATE");
			if (statement.getUpdate().getSelectNode() != null) {
				this.processBatches(statement.getUpdate().getSelectNode().toSql(), requestParams);
			} else {
				fetchPagingToken(requestParams, statement.getUpdate().getName());
				String[] updateValues = expander.expandColumns(statement.getUpdate(), schema, fieldList);
				ArgumentList<InputField> arguments = new ArgumentList<InputField>();
				// Each expanded value has the form name[...]expression: the text before the first
				// '[' is the field name, and the text after the first ']' is the expression. For
				// example, "Email[0]abc" gives field Email and expression abc.
				for (String value: updateValues) {
					String fieldname = value.substring(0, value.indexOf('['));
					String expression = value.substring(value.indexOf(']') + 1);
					arguments.add(new ColumnValue(fieldname, new FieldValue(ValueType.UNKNOWN, expression)));
				}
				this.processRecordDefault(requestParams, arguments);
				executor.execute(new MarketoSendDataOperation(), requestParams, this);
			}
			this.finish();
			flushBatch(statement.getUpdate().getSelectNode());
		} else if (statement.getType() == ActionType.DELETE) {
			requestParams.setParam("Operation", "DELETE");
			if (statement.getDelete().getSelectNode() != null) {
				this.processBatches(statement.getDelete().getSelectNode().toSql(), requestParams);
			} else {
				// Unlike UPDATE, no paging token is fetched before the send.
				String[] deleteValues = expander.expandColumns(statement.getDelete(), schema, fieldList);
				ArgumentList<InputField> arguments = new ArgumentList<InputField>();
				for (String value: deleteValues) {
					String fieldname = value.substring(0, value.indexOf('['));
					String expression = value.substring(value.indexOf(']') + 1);
					arguments.add(new ColumnValue(fieldname, new FieldValue(ValueType.UNKNOWN, expression)));
				}
				this.processRecordDefault(requestParams, arguments);
				executor.execute(new MarketoSendDataOperation(), requestParams, this);
			}
			this.finish();
			flushBatch(statement.getDelete().getSelectNode());
		} else {
			throw new ActionException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
		}
	}
	
	/**
	 * Each column string holds a name before '[' and a comma list after ']'. Each list item adds
	 * one QueryParamName/QueryParamValue pair, with the name passed through lowerFirst; for
	 * example, "Id[0]1,2" adds two pairs with the values 1 and 2.
	 */
	private boolean addQueryParams(RequestParams params, String[] columns) throws MarketoException {
		if (columns.length > 0) {
		for (String column : columns) {
				String columnName = column.substring(0, column.indexOf('['));
				String selectedColumns = column.substring(column.indexOf(']') + 1);
				for (String field : StringUtils.split(selectedColumns, ",")) {
					params.addParam("QueryParamName", lowerFirst(columnName));
					params.addParam("QueryParamValue", field);
				}
			}
		}
		return true;
	}
	
	@Override
	protected boolean processRecord(RequestParams params, ArgumentList<InputField> row, int currentRow) throws MarketoException {
		boolean addedDedupeField = false;
		for (int i = 0; i < row.size(); i++) {
			InputField inputField = row.get(i);
			String fieldname = inputField.getName();
			int pos = currentRow;
			int index;
			if ((index = fieldname.indexOf("#")) >= 0) {
				pos = StringUtils.parseIntOrDefault(fieldname.substring(index + 1), 0);
				fieldname = fieldname.substring(0, index);
			}
			int fieldIndex = fieldList.indexOfField(fieldname);
			String paramName = lowerFirst(fieldList.getFieldName(fieldIndex));
			if (StringUtils.equalsIgnoreCase(fieldname, "listid") || StringUtils.equalsIgnoreCase(fieldname, "programid")|| StringUtils.equalsIgnoreCase(fieldname, "lookupfield")) {
				continue;
			}
			int dataType = fieldList.getType(fieldIndex);
			boolean required = fieldList.isRequired(fieldIndex);
			boolean filterable = StringUtils.toBoolean(fieldList.getAttribute(fieldIndex, "other:filterable"), false);
			boolean filterOnly = StringUtils.toBoolean(fieldList.getAttribute(fieldIndex, "other:filterOnly"), false);
			boolean multiValue = StringUtils.toBoolean(fieldList.getAttribute(fieldIndex, "other:commaDelimited"), false);
			String fieldValue = null;
			try {
				fieldValue = inputField.getValue().format(null);
			} catch (Exception e) {
				throw new MarketoException("", StringUtils.describe(e));
			}
			// Only the first filterable field adds dedupe entries. A filter-only field adds its
			// own value under its name and is not sent as input. DELETE then requests deleteBy
			// dedupeFields, while other statements choose dedupeBy from the dedupe-field attribute
			// or the id field.
			if (filterable && !addedDedupeField) {
				if (filterOnly) {
					params.addParam("JSONRequestPath", "/json/" + paramName);
		            params.addParam("JSONRequestValue", fieldValue);
		            addedDedupeField = true;
				}
				if (statement.getType() == ActionType.DELETE) {
					params.addParam("JSONRequestPath", "/json/deleteBy");
		            params.addParam("JSONRequestValue", "dedupeFields");
		            addedDedupeField = true;
				} else if (StringUtils.toBoolean(fieldList.getAttribute(fieldIndex, "other:isdedupefield"), false)) {
					params.addParam("JSONRequestPath", "/json/dedupeBy");
		            params.addParam("JSONRequestValue", "dedupeFields");
		            addedDedupeField = true;
				} else if (fieldList.isIdField(fieldIndex)) {
		            params.addParam("JSONRequestPath", "/json/dedupeBy");
		            params.addParam("JSONRequestValue", "idField");
		            addedDedupeField = true;
				}
				if (filterOnly) {
					continue;
				}
			}
			if (required && !filterable) {
				continue;
			}
			String[] fieldValues = new String[] { fieldValue };
			if (multiValue) {
				fieldValues = StringUtils.split(fieldValue, ",");
			}
			// Each value takes the next position, so "Tags#2" with the multi-valued "a,b" writes
			// /json/input[2]/tags and /json/input[3]/tags. Empty dates become empty strings, and
			// null values become the ~~NULL~~ marker.
			for (String value: fieldValues) {
	            params.addParam("JSONRequestPath", "/json/input[" + pos + "]/"  + paramName);
	            if (dataType == java.sql.Types.DATE) {
	            	params.addParam("JSONRequestValue", StringUtils.isEmpty(value) ? "" : formatDate(value, true));
	            } else if (dataType == java.sql.Types.TIMESTAMP) {
	            	params.addParam("JSONRequestValue", StringUtils.isEmpty(value) ? "" : formatDate(value, false));
	            } else {
		            params.addParam("JSONRequestValue", value == null ? "~~NULL~~" : value);
	            }
				pos++;
			}
		}
		return addedDedupeField;
	}

	@Override
	public void readRecord(RequestParams params) throws MarketoException {
		// SELECT reads, and reads while batchState is 1, go to the inherited handler; all others
		// are queued for later.
		if (statement.getType() == ActionType.SELECT || batchState == 1) {
			super.readRecord(params);
		} else {
			requestQueue.add(params);
		}
	}

}
