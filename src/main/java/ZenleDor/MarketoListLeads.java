/*
 * Reads, adds and removes the leads of one list. SELECT pages through the list's leads.json
 * resource, using a page token carried between calls. INSERT takes the list and lead ids from the
 * inserted values, and DELETE takes them from the WHERE filters. listId and leadId are instance
 * fields shared by execute, readListAndLeadIds and processRow, which stamps each result row with
 * the list id. Insert and delete each send one operation request and then finish it.
 */
package ZenleDor;

public class MarketoListLeads extends BulkExtractor implements AdoStatement, AdoCommand {
    /**
     * Stays -1 until a SELECT computes the page size.
     */
    protected int batchSize = -1;
    String listId = "";
    String leadId = "";

    @Override
    public String getDataKey() {
        return null;
    }

    @Override
    public void execute(AdoRequest manager) throws MarketoException {
        this.init(manager);
        // "rows@next" holds "<row offset>|<next page token>"
        if (!StringUtil.isEmpty(this.parameters.get("rows@next"))) {
            String[] rowsAndToken = StringUtil.split(this.parameters.get("rows@next"), "|");
            // Example: "200|tok" resumes at row offset 200 and sends tok as nextPageToken. An
            // empty token part sends no token.
            this.rowOffset = StringUtil.toInt(rowsAndToken[0], 0);
            if (rowsAndToken[1].length() > 0) {
                this.parameters.add("QueryParamName", "nextPageToken");
                this.parameters.add("QueryParamValue", rowsAndToken[1]);
            }
        }

        String[] filters;
        if (this.query.getAction() == ActionType.SELECT) {
            filters = filterBuilder.build(this.query.getSelectWhere(), this.schema, this.fieldList);
            this.batchSize = this.computePageSize();
            this.parameters.add("QueryParamName", "batchSize");
            this.parameters.add("QueryParamValue", StringUtil.fromInt(this.batchSize));
            this.collectFilterOnly(filters);
            // Runs after collectFilterOnly and fills listId, which the resource path below needs.
            this.readListAndLeadIds(filters);
            this.parameters.set("Resource", "lists/" + listId + "/leads.json");
            this.parameters.set("httpMethod", "GET");
            this.context.send(new StatusRequest(), this.parameters, this);
        } else {
            String name;
            if (this.query.getAction() == ActionType.INSERT) {
                this.parameters.set("Operation", "INSERT");

                for(int i = 0; i < this.query.getValues().getItems().size(); ++i) {
                    InputField field = (InputField)this.query.getValues().getItems().get(i);
                    name = field.getName();
                    int idx = this.fieldList.indexOf(name);
                    String column = this.fieldList.nameAt(idx);
                    column = this.lowerFirst(column);
                    String value = null;

                    // Any failure while evaluating the value is rethrown as a MarketoException
                    // carrying the exception's description.
                    try {
                        value = field.getExpression().evaluate(null);
                    } catch (Exception ex) {
                        throw new MarketoException("", StringUtils.describe(ex));
                    }

                    // The listId check comes first, so a column naming the list never sets leadId.
                    if (column.contains("listId")) {
                        listId = value;
                    } else if (column.contains("id")) {
                        leadId = value;
                    }
                }

                // Both ids are required, and the lead id goes out as the id query parameter.
                if (!StringUtil.isEmpty(listId) && !StringUtil.isEmpty(leadId)) {
                    this.parameters.set("Resource", "lists/" + listId + "/leads.json");
                    this.parameters.add("QueryParamName", "id");
                    this.parameters.add("QueryParamValue", leadId);
                    this.context.send(new MarketoSendDataOperation(), this.parameters, this);
                    this.finishOperation();
                } else {
                    throw new MarketoException("MarketoADO", "The ListId and Id must be specified.");
                }
            } else if (this.query.getAction() == ActionType.DELETE) {
                this.parameters.set("Operation", "DELETE");
                filters = filterBuilder.build(this.query.getWhere(), this.schema, this.fieldList);
                this.readListAndLeadIds(filters);
                // readListAndLeadIds has already added any id query parameters, so only the
                // resource path remains to be set.
                if (StringUtil.isEmpty(listId) || StringUtil.isEmpty(leadId)) {
                    throw new MarketoException("MarketoADO", "The ListId and Id must be specified.");
                }

                this.parameters.set("Resource", "lists/" + listId + "/leads.json");
                this.context.send(new MarketoSendDataOperation(), this.parameters, this);
                this.finishOperation();
            }
        }

    }

    @Override
    protected boolean processRecord(RequestParams responseContext, ArgumentList<InputField> queryInput, int counter) throws MarketoException {
        return false;
    }

    @Override
    public void processRow(ResponseContext responseContext) throws MarketoException {
        responseContext.set("listid", listId);
        if (this.query.getAction() == ActionType.SELECT) {
            // A missing moreresults value counts as true, so paging continues whenever a next page
            // token is present. Example: offset 200 and token tok store "200|tok" in rows@next for
            // execute to parse.
            if (StringUtil.toBoolean(responseContext.get("moreresults"), true) && !StringUtil.isEmpty(responseContext.getAt("nextpagetoken", 0))) {
                responseContext.set("rows@next", this.rowOffset + "|" + responseContext.getAt("nextpagetoken", 0));
            }

            super.processRow(responseContext);
        } else {
            // Insert and delete responses are collected instead of going through the parent
            // class's row handling.
            this.results.add(responseContext);
        }

    }

    public void readListAndLeadIds(String[] filters) throws MarketoException {
        for (String s : filters) {
            // ListId[=] is tested first because any ListId filter also contains Id[=].
            if (s.contains("ListId[=]")) {
                listId = s;
            } else if (s.contains("Id[=]")) {
                leadId = s;
            }
        }

        // The prefixes are stripped after the loop, so listId and leadId keep their earlier values
        // when no matching filter exists.
        listId = StringUtil.replace(listId, "ListId[=]", "");
        leadId = StringUtil.replace(leadId, "Id[=]", "");
        // Example: Id[=]5,7 leaves leadId as 5,7 and adds two id query parameters, 5 and 7.
        String[] leadIds = leadId.split(",");
        if (!StringUtil.isEmpty(leadId)) {
            for (String id : leadIds) {
                this.parameters.add("QueryParamName", "id");
                this.parameters.add("QueryParamValue", id);
            }
        }

    }
}
