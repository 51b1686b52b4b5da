/*
 * Turns a parsed SQL statement into request properties on the inherited responseContext, choosing
 * the work by statement action. SELECT appends paired query parameters for batch size, fields and
 * a filter, then starts a receiver whose responses come back through readRecord. INSERT, UPSERT,
 * UPDATE and DELETE either stream rows from a subquery through processBatches or build a single
 * record and submit it to importRunner, then call finishRequest and flushBatch in that order.
 * processRecord writes each record as JSON path and value pairs. readRecord reads SELECT responses
 * at once and queues other responses until batchState is 1.
 */
package ZenleDor;

public class MarketoAdo extends BulkExtractor implements OperationInterface, RequestInterface {
    @Override
    public String fetchProgramId() {
        return null;
    }

    @Override
    public void execute(RequestContext request) throws OperationException {
        // init runs before restorePagingState and before any read of statement, so every branch
        // below sees the state that init prepares.
        init(request);
        restorePagingState();

        if (statement.getAction() == ActionType.SELECT) {
            // Each filter string holds a column name before '[' and a value after ']', so a filter
            // such as id[...]5 yields name id and value 5.
            String[] filters = columnResolver.getFilters(statement.getSelect(), objectName, metadata);
            if (testMode) {
                // Sorting makes the emitted parameter order independent of the order in which
                // filters were written.
                filters = StringUtils.sort(filters);
            }

            // For example, a computed size of 500 is sent as 300, while 200 is sent unchanged.
            int requestBatchSize = computePageSize();
            // Cap the page size at 300 records
            if (requestBatchSize > 300) {
                requestBatchSize = 300;
            }
            // Names and values are appended as pairs, so each QueryParamName append must be
            // followed by its QueryParamValue append to keep them aligned.
            responseContext.appendProperty("QueryParamName", "batchSize");
            responseContext.appendProperty("QueryParamValue", StringUtils.fromInt(requestBatchSize));

            collectFilterOnly(filters);

            String selectFields = columnResolver.getSelectFields(statement.getSelect(), metadata);
            if (selectFields.equals("*")) {
                // A "*" select is expanded into an explicit field list, so the fields parameter
                // never carries "*".
                selectFields = buildSelectFields(null);
            }
            if (testMode) {
                // Test mode sorts the comma-separated field names so the request text is stable.
                selectFields = MarketoRestClient.joinSorted(selectFields, ",");
            }
            responseContext.appendProperty("QueryParamName", "fields");
            responseContext.appendProperty("QueryParamValue", selectFields);

            // Only the first filter becomes a parameter, because addFilterParams reads only
            // columnPairs[0].
            if (filters.length > 0) {
                if (!addFilterParams(responseContext, filters)) {
                    return;
                }
            } else {
                // A SELECT without any filter fails here, naming the table in the message.
                throw new OperationException("MarketoADO",
                    "The " + statement.getTable().getName() + " table requires that a filter be specified.");
            }

            setResponsePaths(responseContext);
            // Rows arrive later through readRecord, which passes SELECT responses straight to the
            // base reader.
            startReceiver(this);
        } else if (statement.getAction() == ActionType.INSERT || statement.getAction() == ActionType.UPSERT) {
            // INSERT and UPSERT share this path; the source query comes from whichever of the two
            // statement parts is present.
            SelectStatement selStmt = null;
            if (statement.getInsert() != null) {
                selStmt = statement.getInsert().getSourceQuery();
            } else {
                selStmt = statement.getUpsert().getSourceQuery();
            }

            // UPSERT is also marked INSERT here; processRecord still checks the action and sends
            // createOrUpdate for it.
            responseContext.setProperty("Operation", "INSERT");
            if (selStmt != null) {
                processBatches(selStmt.toSql(), responseContext);
            } else {
                // Without a source query, the statement's own column list forms one record that is
                // submitted at once.
                processRecordDefault(responseContext, statement.getInsert() != null ? statement.getInsert().getColumns() : statement.getUpsert().getColumns());
                importRunner.submit(new ImportRequest(), responseContext, this);
            }
            finishRequest();
            // flushBatch runs after finishRequest and receives null when the insert had no source
            // query.
            flushBatch(selStmt);
        } else if (statement.getAction() == ActionType.UPDATE) {
            responseContext.setProperty("Operation", "UPDATE");
            if (statement.getUpdate().getSubquery() != null) {
                processBatches(statement.getUpdate().getSubquery().toSql(), responseContext);
            } else {
                processRecordDefault(responseContext, statement.getUpdate().getColumns());
                // WHERE filters are turned into columns of unknown type and added as a second
                // record part, so the matching key travels with the updated values.
                String[] filters = columnResolver.getFilters(statement.getUpdate(), objectName, metadata);
                SqlList record = new SqlList();
                for (String filter : filters) {
                    String columnName = filter.substring(0, filter.indexOf('['));
                    String columnValue = filter.substring(filter.indexOf(']') + 1);
                    record.add(new ColumnRef(columnName, new FieldValue(ValueType.UNKNOWN, columnValue)));
                }
                processRecordDefault(responseContext, record);
                importRunner.submit(new ImportRequest(), responseContext, this);
            }
            finishRequest();
            flushBatch(statement.getUpdate().getSubquery());
        } else if (statement.getAction() == ActionType.DELETE) {
            // Only the resource suffix changes, for example "x.json" becomes "x/delete.json";
            // every ".json" in the value is replaced.
            responseContext.setProperty("Resource", responseContext.getProperty("Resource").replace(".json", "/delete.json"));
            responseContext.setProperty("Operation", "DELETE");
            if (statement.getDelete().getSubquery() != null) {
                processBatches(statement.getDelete().getSubquery().toSql(), responseContext);
            } else {
                String[] filters = columnResolver.getFilters(statement.getDelete(), objectName, metadata);
                SqlList record = new SqlList();
                for (String filter : filters) {
                    String columnName = filter.substring(0, filter.indexOf('['));
                    String columnValue = filter.substring(filter.indexOf(']') + 1);
                    record.add(new ColumnRef(columnName, new FieldValue(ValueType.UNKNOWN, columnValue)));
                }
                processRecordDefault(responseContext, record);
                importRunner.submit(new ImportRequest(), responseContext, this);
            }
            finishRequest();
            flushBatch(statement.getDelete().getSubquery());
        } else {
            // Any other action is rejected before a request is built.
            throw new WrappedException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
        }
    }

    /**
     * Splits the first column pair into a filter type (text before '[') and filter values (text
     * after ']'), appends both as query parameters, and reports true.
     */
    private boolean addFilterParams(ResponseContext responseContext, String[] columnPairs) throws OperationException {
        String fieldValue, filterType;
        if (columnPairs.length > 0) {
            filterType = columnPairs[0].substring(0, columnPairs[0].indexOf('['));
            fieldValue = columnPairs[0].substring(columnPairs[0].indexOf(']') + 1);
            responseContext.appendProperty("QueryParamName", "filterType");
            responseContext.appendProperty("QueryParamValue", filterType);
            responseContext.appendProperty("QueryParamName", "filterValues");
            responseContext.appendProperty("QueryParamValue", fieldValue);
        }
        return true;
    }

    @Override
    protected boolean processRecord(RequestParams responseContext, ArgumentList<InputField> fields, int batchRecIndex) throws OperationException {
        ColumnExpression column;
        String fieldValue, fieldName, baseName;
        boolean fieldMatchingDedupe = false;
        boolean isReadOnly, isFilterable, isFilterOnly, commaDelimited;
        String[] outValues;
        // DELETE requests carry no action entry; other actions choose createOnly, updateOnly or
        // createOrUpdate.
        if (statement.getAction() != ActionType.DELETE) {
            responseContext.appendProperty("JSONRequestPath", "/json/action");
            if (statement.getAction() == ActionType.INSERT) {
                responseContext.appendProperty("JSONRequestValue", "createOnly");
            } else if (statement.getAction() == ActionType.UPDATE) {
                responseContext.appendProperty("JSONRequestValue", "updateOnly");
            } else {
                responseContext.appendProperty("JSONRequestValue", "createOrUpdate");
            }
        }
        for (int fromIndex = 0; fromIndex < fields.size(); ++fromIndex) {
            column = fields.get(fromIndex);
            fieldName = column.getName();
            int inIndex = batchRecIndex;

            // A "#n" suffix on the column name selects the input record index
            int pos = fieldName.indexOf("#");
            // For example, "email#2" writes to input[2] under the column email instead of
            // input[batchRecIndex].
            if (pos >= 0) {
                inIndex = StringUtils.parseInt(fieldName.substring(pos + 1), 0);
                fieldName = fieldName.substring(0, pos);
            }

            int columnIndex = metadata.getColumnIndex(fieldName);
            // The metadata name, with its first letter lowercased, becomes the key used in every
            // JSON path for this column.
            baseName = lowerFirst(metadata.getColumnName(columnIndex));

            // These columns are resolved in metadata but never written into the JSON body.
            if (StringUtils.equalsIgnoreCase(fieldName, "listid") || StringUtils.equalsIgnoreCase(fieldName, "programid") || StringUtils.equalsIgnoreCase(fieldName, "lookupfield")) {
                continue;
            }

            int dataType = metadata.getColumnType(columnIndex);
            isReadOnly = metadata.isReadOnly(columnIndex);
            isFilterable = StringUtils.toBoolean(metadata.getColumnProperty(columnIndex, "other:filterable"), false);
            isFilterOnly = StringUtils.toBoolean(metadata.getColumnProperty(columnIndex, "other:filterOnly"), false);
            commaDelimited = StringUtils.toBoolean(metadata.getColumnProperty(columnIndex, "other:commaDelimited"), false);

            try {
                fieldValue = column.getValue().asString(null);
            } catch (Exception e) {
                throw new OperationException("", ExceptionUtils.getMessage(e));
            }

            // Only the first filterable column can add a dedupe or filter-only entry; once the
            // flag is set, later filterable columns fall through and are written as input fields.
            if (isFilterable && !fieldMatchingDedupe) {
                if (isFilterOnly) {
                    responseContext.appendProperty("JSONRequestPath", "/json/" + baseName);
                    responseContext.appendProperty("JSONRequestValue", fieldValue);
                    fieldMatchingDedupe = true;
                }

                String dedupeBy = "dedupeBy";
                if (statement.getAction() == ActionType.DELETE) {
                    // DELETE names the same setting deleteBy instead of dedupeBy.
                    dedupeBy = "deleteBy";
                }
                if (StringUtils.toBoolean(metadata.getColumnProperty(columnIndex, "other:isdedupefield"), false)) {
                    responseContext.appendProperty("JSONRequestPath", "/json/" + dedupeBy);
                    responseContext.appendProperty("JSONRequestValue", "dedupeFields");
                    fieldMatchingDedupe = true;
                } else if (metadata.isKey(columnIndex) && !StringUtils.equalsIgnoreCase(metadata.getTableName(columnIndex), "companies")) {
                    responseContext.appendProperty("JSONRequestPath", "/json/" + dedupeBy);
                    responseContext.appendProperty("JSONRequestValue", "idField");
                    fieldMatchingDedupe = true;
                }

                if (isFilterOnly) {
                    continue;
                }
            }

            // Read-only columns are written only if they are filterable.
            if (!isReadOnly || isFilterable) {
                outValues = new String[] { fieldValue };
                if (commaDelimited) {
                    // Comma-delimited columns expand into several inputs: "a,b" starting at index
                    // 0 writes input[0] as a and input[1] as b.
                    outValues = StringUtils.split(fieldValue, ",");
                }

                for (String outValue : outValues) {
                    responseContext.appendProperty("JSONRequestPath", "/json/input[" + inIndex + "]/" + baseName);
                    if (dataType == java.sql.Types.DATE) {
                        // Empty or null dates are sent as an empty string rather than formatted.
                        responseContext.appendProperty("JSONRequestValue", StringUtils.isNullOrEmpty(outValue) ? "" : formatDate(outValue, true));
                    } else if (dataType == java.sql.Types.TIMESTAMP) {
                        responseContext.appendProperty("JSONRequestValue", StringUtils.isNullOrEmpty(outValue) ? "" : formatDate(outValue, false));
                    } else {
                        // A null value is sent as the marker "~~NULL~~" so it stays distinct from
                        // an empty string.
                        responseContext.appendProperty("JSONRequestValue", outValue == null ? "~~NULL~~" : outValue);
                    }
                    ++inIndex;
                }
            }
        }
        return fieldMatchingDedupe;
    }

    @Override
    public void readRecord(ResponseContext responseContext) throws OperationException {
        // SELECT responses are read as rows; other responses are read once batchState is 1 and
        // are queued before that.
        if (statement.getAction() == ActionType.SELECT) {
            super.readRecord(responseContext);
        } else if (batchState == 1) {
            super.readRecord(responseContext);
        } else {
            // Queued responses are kept in pendingResponses rather than read here.
            pendingResponses.add(responseContext);
        }
    }
}
