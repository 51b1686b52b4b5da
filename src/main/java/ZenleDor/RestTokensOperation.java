/*
 * Runs SQL statements against the folder token resources of a REST API. execute reads the parent
 * folder Id from the WHERE filters; SELECT issues a paged GET on the folder's tokens.json, DELETE
 * sends delete.json requiring name and type, and INSERT or UPSERT send name, value and type.
 * Statements with a source query send one request per returned row, each built by processRecord,
 * and while batchState is 1 readRecord stores every response as a batch result. Otherwise
 * readRecord counts rows, applies filters and sets the rows@next marker for the next page.
 * requiredNames is set per action and checked by hasRequiredNames.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

public class RestTokensOperation extends BulkExtractor implements AdoStatement, AdoCommand {
	/**
	 * Stays -1 until a SELECT computes it; readRecord writes offset markers only while it is
	 * positive.
	 */
	protected int pageSize = -1;
	/**
	 * Not changed in this class; readRecord writes offset markers only while it is true.
	 */
	protected boolean pagingEnabled = true;

	/**
	 * Lower-case parameter names each request must carry: name and type for DELETE, plus value for
	 * INSERT and UPSERT. While it is null, hasRequiredNames accepts anything.
	 */
	private String[] requiredNames;
	/**
	 * Folder Id taken from the Id filter by readFolderFilters and placed into the resource paths.
	 */
	private String parentResourceId;
	/**
	 * Filter strings of the form name[...]value: the text before '[' is parsed as the name and the
	 * text after ']' as the value.
	 */
	private String[] filterParams;
	
	@Override
	public String getIdColumn() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws MarketoException {
		init(context);

		restorePagingState();

		if (statement.getAction() == ActionType.SELECT) {
			// Must run before the resource is built, because it sets parentResourceId and throws
			// when no Id filter is given.
			readFolderFilters("select");

			requestParams.set("Resource", "/folder/" + parentResourceId + "/tokens.json");
			requestParams.set("SubRepeatElement", "/json/result/tokens/");

			pageSize = computePageSize();
			
			// the page size is capped at 200
			if(pageSize > 200) 
				pageSize = 200;

			// maxReturn carries the capped page size; for example a computed 500 is sent as 200.
			requestParams.add("QueryParamName", "maxReturn");
			requestParams.add("QueryParamValue", StringUtils.valueOf(pageSize));

			collectFilterOnly(filterParams);
			// Only the foldertype filter becomes a query parameter here, since the Id is already
			// part of the resource path.
			if (!addQueryParams(requestParams, filterParams))
				return;

			setResponsePaths(requestParams);
			requestParams.set("HttpMethod", "GET");
			startReceiver(this);
		} else if (statement.getAction() != ActionType.INSERT && statement.getAction() != ActionType.UPSERT)  {
			if (statement.getAction() != ActionType.DELETE)
				throw new ActionException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
			
			requiredNames = new String[]{ "name", "type" }; 

			requestParams.set("Operation", "DELETE");
			if (statement.getDeleteStatement().getSelectQuery() != null) {
				try {
					// batchState 1 makes readRecord store each response as a batch result instead
					// of counting rows.
					batchState = 1; // WorkingBatch
					findIdField();
					requestParams.set("ErrorOnReason", "FALSE");
					
					// Each row of the source query becomes one request: its columns become string
					// field values, copied base parameters supply the target and Operation, and
					// processRecord adds the query parameters and the folder resource path.
					RequestParams[] paramsList = connection.getExecutor().executeQuery(statement.getDeleteStatement().getSelectQuery().getQueryText());

					batchRequests.clear();
					for (int i = 0; i < paramsList.length; i++) {
						ArgumentList<InputField> fields = new ArgumentList<InputField>();
						for (String s : paramsList[i].keys()) {
							fields.add(new ColumnValue(s, new FieldValue(s, new Value(ValueType.STRING, paramsList[i].get(s)))));
						}
						RequestParams params = dispatcher.createParams();
						params.setTarget(requestParams.getTarget());
						StringUtils.copyParams(requestParams, params, true);
						processRecord(params, fields, i);
						dispatcher.send(new MarketoSendDataOperation(), params, this);
					}
				} catch (Exception e) {
					// Failures while building or sending the requests are rethrown with an empty
					// code and only the original message.
					throw new MarketoException("", e.getMessage());
				}
				// Runs once, after the request for every row has been sent.
				flushBatch(statement.getDeleteStatement().getSelectQuery());
			} else {
				readFolderFilters("delete");
				requestParams.set("Resource", "/folder/" + parentResourceId + "/tokens/delete.json");
				
				List<String> names = new ArrayList<String>();
				for (String s : filterParams) {
					String lhs = s.substring(0, s.indexOf('['));
					String rhs = s.substring(s.indexOf(']') + 1);

					// Only name, type and foldertype filters become query parameters, with the
					// name kept as written in the filter; the Id filter was already used for the
					// resource path.
					if (StringUtils.equalsIgnoreCase(lhs, "name") || StringUtils.equalsIgnoreCase(lhs, "type") || StringUtils.equalsIgnoreCase(lhs, "foldertype")) {
						requestParams.add("QueryParamName", lhs);
						requestParams.add("QueryParamValue", rhs);
						names.add(lhs);
					}
				}
				
				// All required names must be given
				if (!hasRequiredNames(names))
					throw new MarketoException("RESTTokens", "Name and Type must be specified.");
				
				// A single DELETE request is sent and the statement finished, without per-row
				// batching.
				dispatcher.send(new MarketoSendDataOperation(), requestParams, this);
				finish();
			}
		} else {
			requiredNames = new String[]{ "name", "value", "type" }; 

			QueryNode node = null;
			// Either an insert or an upsert statement is present; its source query, when there is
			// one, supplies the rows to send.
			if (statement.getInsertStatement() != null) {
				node = statement.getInsertStatement().getSourceQuery();
			} else {
				node = statement.getUpsertStatement().getSourceQuery();
			}
			
			requestParams.set("Operation", "INSERT");
			if (node != null) {
				try {
					batchState = 1; // WorkingBatch
					findIdField();
					requestParams.set("ErrorOnReason", "FALSE");
					
					RequestParams[] paramsList = connection.getExecutor().executeQuery(node.getQueryText());

					batchRequests.clear();
					for (int i = 0; i < paramsList.length; i++) {
						ArgumentList<InputField> fields = new ArgumentList<InputField>();
						for (String s : paramsList[i].keys()) {
							fields.add(new ColumnValue(s, new FieldValue(s, new Value(ValueType.STRING, paramsList[i].get(s)))));
						}
						RequestParams params = dispatcher.createParams();
						params.setTarget(requestParams.getTarget());
						StringUtils.copyParams(requestParams, params, true);
						processRecord(params, fields, i);
						dispatcher.send(new MarketoSendDataOperation(), params, this);
					}
				} catch (Exception e) {
					throw new MarketoException("", e.getMessage());
				}
				flushBatch(node);
			} else {
				// The literal VALUES of the statement.
				processRecordDefault(requestParams, statement.getInsert() != null ? statement.getInsert().getValues() : statement.getUpsert().getValues());
				
				// One request is sent for the single row of literal values, then the statement is
				// finished.
				dispatcher.send(new MarketoSendDataOperation(), requestParams, this);
				finish();
			}
		}
	}
	
	/**
	 * Adds the foldertype filter, if present, as a query parameter whose first letter is
	 * lower-cased, so "FolderType" is sent as "folderType"; all other filters are skipped. It
	 * returns true in every case.
	 */
	private boolean addQueryParams(RequestParams response, String[] filterParams) throws MarketoException {
		if (filterParams.length > 0) {
			for (String s : filterParams) {
				String lhs = s.substring(0, s.indexOf('['));
				String rhs = s.substring(s.indexOf(']') + 1);

				if (StringUtils.equalsIgnoreCase(lhs, "foldertype")) {
					response.add("QueryParamName", lowerFirst(lhs));
					response.add("QueryParamValue", rhs);
				}
			}
		}
		
		return true;
	}

	@Override
	protected boolean processRecord(RequestParams targetParams, ArgumentList<InputField> fields, int row) throws MarketoException {
		List<String> names = new ArrayList<String>();
		for (int f = 0; f < fields.size(); f++) {
			InputField field = fields.get(f);
			
			// Drop anything after '#' in the field name
			int n = field.getName().indexOf("#");
			// For example a field named "Name#2" is looked up as column "Name".
			String fieldName = field.getName();
			if (n >= 0)
				fieldName = field.getName().substring(0, n);

			// The stripped name must match a known column; its index gives both the
			// other:filtername attribute and the fallback column name.
			int metaIndex = columns.indexOf(fieldName);
	        String filterName = columns.getColumn(metaIndex).getAttribute("other:filtername");
	        
			String fieldValue = null;
			try {
				fieldValue = field.getValue().toText(null);
			} catch (Exception e) {
				throw new MarketoException("", ExceptionUtils.getMessage(e));
			}
			
			// The parameter name is the filter name, or the column name when the filter name is
			// empty, with its first letter lower-cased.
			String paramName = lowerFirst(StringUtils.ifEmpty(filterName, columns.getName(metaIndex)));
			names.add(StringUtils.toLower(paramName));
			targetParams.add("QueryParamName", paramName);
			targetParams.add("QueryParamValue", fieldValue);

			// An id field points the request at that folder; for example id 42 gives
			// "/folder/42/tokens/delete.json" for DELETE and "/folder/42/tokens.json" otherwise.
			if(StringUtils.equalsIgnoreCase(paramName, "id")) {
				if(StringUtils.equalsIgnoreCase(targetParams.get("Operation"), "DELETE"))
					targetParams.set("Resource", "/folder/" + fieldValue + "/tokens/delete.json");
				else
					targetParams.set("Resource", "/folder/" + fieldValue + "/tokens.json");
			}
		}
		
		// All required names must be given
		if (!hasRequiredNames(names)) {
			// requiredNames has three entries only for INSERT and UPSERT, so the message lists
			// Value as well.
			if (requiredNames.length == 3)
				throw new MarketoException("RESTTokens", "Name, Type and Value must be specified.");
			else
				throw new MarketoException("RESTTokens", "Name and Type must be specified.");
		}

		return true;
	}

	@Override
	public void readRecord(RequestParams row) throws MarketoException {
		// In batch mode each response row is copied into fresh parameters, given a result status,
		// and kept in batchRequests.
		if (batchState == 1) {
			RequestParams result = dispatcher.createParams();
			result.setTarget(row.getTarget());
			StringUtils.copyParams(row, result, true);
			mapResultStatus(result);
			batchRequests.add(result);
		} else {
			// A negative totalCount means no known total, so rows are read without a cap;
			// otherwise rows beyond totalCount are skipped.
			if (totalCount < 0 || this.rowOffset < totalCount) {
				rowOffset++;

				applyFilters(row);

				if (rowOffset < totalCount || totalCount < 0) {
					// A page token is preferred while moreresults is true or absent. Otherwise the
					// offset itself becomes the marker each time rowOffset is a multiple of a SELECT's
					// pageSize, for example "200|200" after row 200 with pageSize 200.
					if (StringUtils.toBoolean(row.get("moreresults"), true) && !StringUtils.isNullOrEmpty(row.getAt("nextpagetoken", 0)))
						row.set("rows@next", rowOffset + "|" + row.getAt("nextpagetoken", 0));
					else if (pagingEnabled && pageSize > 0 && rowOffset % pageSize == 0)
						row.set("rows@next", rowOffset + "|" + rowOffset);
				}

				// SELECT rows are passed on with dispatcher.nextRow, while rows of other actions
				// in this branch are kept in pendingRows.
				if (statement.getAction() == ActionType.SELECT)
					dispatcher.nextRow();
				else if (batchState == 1)
					super.readRecord(row);
				else
					pendingRows.add(row);
			}
		}
	}
	
	/**
	 * True when requiredNames is null or every required name is in the list; the comparison is
	 * case-sensitive against the lower-case required names.
	 */
	private boolean hasRequiredNames(List<String> names) {
		boolean hasNames = true;

		if (requiredNames != null) {
			for (String name : requiredNames) {
				if (!names.contains(name)) {
					hasNames = false;
				}
			}
		}
		
		return hasNames;
	}
	
	/**
	 * Builds filterParams from the SELECT criteria or from the DELETE statement and takes the
	 * value of the Id filter, matched ignoring case, as parentResourceId. If several Id filters
	 * exist, the last one wins; with none it throws.
	 */
	private void readFolderFilters(String action) throws MarketoException {
		boolean error = true;
        
        if(StringUtils.equalsIgnoreCase(action, "select")) {
        	filterParams = filterBuilder.buildFilters(statement.getCriteria(), tableInfo, columns);
        } else if(StringUtils.equalsIgnoreCase(action, "delete")) {
        	filterParams = filterBuilder.buildFilters(statement.getDeleteStatement(), tableInfo, columns);
        }
		
        if (filterParams.length > 0) {
            // In test mode the filters are normalized before they are parsed.
            if (testMode)
                filterParams = StringUtils.normalize(filterParams);

            for (String param : filterParams) {
                String lhs = param.substring(0, param.indexOf('['));
                String rhs = param.substring(param.indexOf(']') + 1);

                if (StringUtils.equalsIgnoreCase(lhs, "Id")) {
                	error = false;
                	parentResourceId = rhs;
                }
            }
        }

        if (error)
            throw new MarketoException("RESTTokens", "ParentResourceId must be specified.");
    }
}
