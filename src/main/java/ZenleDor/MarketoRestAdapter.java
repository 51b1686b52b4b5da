/*
 * Runs SQL-style statements against a REST API, with execute dispatching on the statement's
 * action. A SELECT turns its WHERE filters into query parameters and resource path rewrites
 * through applyFilterParams, then starts the receiver with a GET. INSERT, UPSERT, UPDATE and
 * DELETE either send one request per row of a temp-table subquery, or send requests built from
 * literal values or filtered ids and then call finishRequests. In the subquery case batchState is
 * set to 1, so readRecord keeps each response in batchRequests for flushBatch. processRecord turns
 * one row of column values into query parameters and a JSON request body, and readRecord handles
 * rows as they arrive.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class MarketoRestAdapter extends BulkExtractor implements AdoStatement, AdoCommand
{

    /**
     * Page size for SELECT. It stays -1 until execute sets it, and readRecord only adds
     * offset-based paging while it is above zero.
     */
    protected int maxReturn = -1;

    /**
     * Cleared by applyFilterParams when a filter switches the request to a single-item or lookup
     * resource. readRecord then marks a next page only from a server page token.
     */
    protected boolean paginate = true;

    @Override
   public void execute(AdoRequest value) throws MarketoException

    {

        init(value);
        restorePagingState();


        if (statement.getAction() == ActionType.SELECT) {
            String[] filters = converter.getFilters(statement.getSelect(), columnMap, fieldList);

            if (super.testMode) {
                filters = StringUtils.adjustFilters(filters);
            }


            // Records, under the lowercased column name, each column typed TIMESTAMP or with
            // subtype datetime. It is rebuilt on every SELECT.
            dateFormatFields = new Hashtable();
            for (int n = 0; n < fieldList.getCount(); n++) {
                if (fieldList.getType(n) == java.sql.Types.TIMESTAMP || (StringUtils.valueOrDefault(fieldList.getProperty(n, "other:subType"), "").toLowerCase().equals("datetime"))) {
                    dateFormatFields.put(fieldList.getName(n).toLowerCase(), 0);
                }
            }


            maxReturn = computePageSize();


            // The page size is capped at 200: a computed size of 500 is sent as maxReturn=200,
            // while 50 is sent unchanged.
            if (maxReturn > 200) {
                maxReturn = 200;
            }


            params.add("QueryParamName", "maxReturn");
            params.add("QueryParamValue", StringUtils.valueOf(maxReturn));

            collectFilterOnly(filters);


            // The smartlistrulefilters table rejects a query with no filter and asks for rules
            // with includeRules=true.
            if (StringUtils.equalsIgnoreCase(statement.getSelect().getTableName(), "smartlistrulefilters")) {
                if (filters.length <= 0) {
                    throw new ActionException("At least one of SmartListId, SmartCampaignId or ProgramId must be specified");
                }

                params.add("QueryParamName", "includeRules");
                params.add("QueryParamValue", "true");
            }

            if (!applyFilterParams(params, filters)) {
                return;
            }


            setResponsePaths(params);
            params.set("HttpMethod", "GET");



            startReceiver(this);

        //INSERT or UPSERT
        } else if ((statement.getAction() == ActionType.INSERT) || (statement.getAction() == ActionType.UPSERT)) {
            // INSERT and UPSERT share one path: the subquery or values come from whichever
            // statement part is present, and both send Operation INSERT.
            QueryNode sourceQuery = null;

            if (statement.getInsert() != null) {
                sourceQuery = statement.getInsert().getSubQuery();
            } else {
                sourceQuery = statement.getUpsert().getSubQuery();
            }

            params.set("Operation", "INSERT");

            if (sourceQuery != null) {
                try {
                    // batchState 1 makes readRecord copy each response into batchRequests instead
                    // of treating it as a row. The list is cleared below so responses from an
                    // earlier statement are not flushed with these.
                    batchState = 1;

                    findIdField();
                    params.set("ErrorOnReason", "FALSE");

                    // one request per row of the source table
                    RequestParams[] sps = connection.getTempTables().getRows(sourceQuery.getQueryText());
                    batchRequests.clear();

                    // Each temp-table row becomes its own request. Every column is wrapped as a
                    // string value, the shared parameters set above are copied in, and
                    // processRecord adds the row's query parameters and JSON body.
                    for (int n = 0; n < sps.length ; n++) {
                        RequestParams sp = sps[n];
                        ArgumentList values = new ArgumentList();


                        for (String v : sp.getNames())

                        {
                            values.add(new ColumnValue(v, new FieldValue(v, new Value(ValueType.STRING, sp.get(v)))));
                        }

                        RequestParams pl = requester.newParams();

                        //add common parameters
                        pl.setDefinition(params.getDefinition());
                        StringUtils.copyParams(params, pl, true);

                        processRecord(pl, values, n);
                        requester.send(new MarketoSendDataOperation(), pl, this);
                    }
                } catch (Exception ex) {
                    // A failure on any row stops the remaining rows and is rethrown as a
                    // MarketoException carrying only the message, so flushBatch is not reached.
                    throw new MarketoException("", ex.getMessage());
                }


                flushBatch(sourceQuery);

            } else
            {
                // Without a subquery the literal values go straight into the shared parameters and
                // a single request is sent.
                addRecordValues(params, (statement.getInsert() != null ? statement.getInsert().getValues() : statement.getUpsert().getValues()));


              requester.send(new MarketoSendDataOperation(), params, this);
                finishRequests();


            }

            //Update
        } else if (statement.getAction() == ActionType.UPDATE) {

            params.set("Operation", "UPDATE");


            if (statement.getUpdate().getSubQuery() != null)
            {
                try {
                    batchState = 1;

                    findIdField();
                    params.set("ErrorOnReason", "FALSE");
                    RequestParams[] sps = connection.getTempTables().getRows(statement.getUpdate().getSubQuery().getQueryText());
                    batchRequests.clear();
                    for (int pv = 0; pv < sps.length; pv++) {
                        RequestParams sp = sps[pv];
                        String key = "";
                        ArgumentList values = new ArgumentList();
                        // The key column's value goes into the resource path; if several key
                        // columns appear, the last one wins. Every other column goes into the
                        // body.
                        for (String v : sp.getNames()) {
                            if (fieldList.isKeyColumn(v)) {
                                key = sp.get(v);
                            } else {
                                values.add(new ColumnValue(v, new FieldValue(v, new Value(ValueType.STRING, sp.get(v)))));
                            }
                        }

                        RequestParams pl = requester.newParams();

                        //add common parameters
                        pl.setDefinition(params.getDefinition());
                        StringUtils.copyParams(params, pl, true);

                        // A row without a key value stops the batch, and the catch below rewraps
                        // this error keeping only its message.
                        if (StringUtils.isNullOrEmpty(key)) {
                            throw new MarketoException("RESTAssets", "The table key must be specified when deleting a row.");
                        }

                        // The key replaces the plural suffix: with Resource programs.json and key
                        // 7 the request goes to program/7.json.
                        pl.set("Resource", params.get("Resource").replace("s.json", "/" + key + ".json"));
                        processRecord(pl, values, pv);
                        requester.send(new MarketoSendDataOperation(), pl, this);
                    }
                } catch (Exception ex) {
                    throw new MarketoException("", ex.getMessage());
                }


                flushBatch(statement.getUpdate().getSubQuery());
            } else
            {
                addRecordValues(params, statement.getUpdate().getValues());

                // Only an id filter is used here. Its value may be a comma-separated list, and a
                // later id filter replaces an earlier one.
                String[] filters = converter.getFilters(statement.getUpdate(), columnMap, fieldList);
                String idList = "";
                for (String filter : filters) {
                    String filterName = filter.substring(0, filter.indexOf('['));
                    String filterValue = filter.substring(filter.indexOf(']') + 1);
                    if (filterName.equalsIgnoreCase("id")) {
                        idList = filterValue;
                    }

                }

                String resource = params.get("Resource");
                // With the plural s.json suffix each id gets its own path, rebuilt from the saved
                // resource so earlier ids do not pile up. For example, ids 3,5 on programs.json
                // give program/3.json, then program/5.json. Otherwise the same parameters are sent
                // once per id.
                boolean pluralResource = StringUtils.contains(resource, "s.json", true);

                String[] ids = StringUtils.split(idList, ",");


                // one request per id
                MarketoException failure = null;
                for (int dx = 0; dx < ids.length; dx++) {
                    if (pluralResource) {
                        params.set("Resource", resource.replace("s.json", "/" + ids[dx] + ".json"));
                    }

                    // A failing id does not stop the remaining ids; the first failure fails the
                    // statement once they are done.
                    try {
                        requester.send(new MarketoSendDataOperation(), params, this);
                    } catch (MarketoException e) {
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }

                // finishRequests is called even when an id failed, before the first failure is
                // rethrown.
                finishRequests();
                if (failure != null) {
                    throw failure;
                }

            }

            //DELETE
        } else if (statement.getAction() == ActionType.DELETE) {

            params.set("Operation", "DELETE");

            if (statement.getDelete().getSubQuery() != null)
            {
                try {
                    batchState = 1;

                    findIdField();

                    params.set("ErrorOnReason", "FALSE");

                    RequestParams[] sps = connection.getTempTables().getRows(statement.getDelete().getSubQuery().getQueryText());

                    batchRequests.clear();

                    String idx = "";

                    for (int pv = 0; pv < sps.length; pv++) {
                        RequestParams sp = sps[pv];
                        String key = "";


                        ArgumentList values = new ArgumentList();
                        for (String v : sp.getNames()) {
                            if (fieldList.isKeyColumn(v)) {
                                key = sp.get(v);
                            } else {
                                values.add(new ColumnValue(v, new FieldValue(v, new Value(ValueType.STRING, sp.get(v)))));
                            }
                        }


                        RequestParams mp = requester.newParams();
                        //add common parameters

                        mp.setDefinition(params.getDefinition());
                        StringUtils.copyParams(params, mp, true);

                        if (StringUtils.isNullOrEmpty(key)) {
                            throw new MarketoException("RESTAssets", "The table key must be specified when deleting a row.");
                        }

                        // Delete rows go to the key's delete path: programs.json with key 9
                        // becomes program/9/delete.json.
                        mp.set("Resource", params.get("Resource").replace("s.json", "/" + key + "/delete.json"));
                        processRecord(mp, values, pv);

                        requester.send(new MarketoSendDataOperation(), mp, this);
                    }
                } catch (Exception ex) {
                    throw new MarketoException("", ex.getMessage());
                }


                flushBatch(statement.getDelete().getSubQuery());
            } else
            {
                String[] filters = converter.getFilters(statement.getDelete(), columnMap, fieldList);
                String idList = "";
                for (String filter : filters) {
                    String filterName = filter.substring(0, filter.indexOf('['));
                    String filterValue = filter.substring(filter.indexOf(']') + 1);

                    // A Name filter is turned into ids by querying the table. Single quotes are
                    // doubled, so the names a and O'Brien give Name in ('a','O''Brien'), and each
                    // returned Id is appended followed by a comma.
                    if (filterName.equalsIgnoreCase("name")) {
                        // look up the ids of the named rows
                        String nameList = "";
                        for (String iv : StringUtils.tokenize(filterValue, true, ",")) {
                            nameList += "'" + iv.replace("'", "''") + "',";
                        }
                        // Drops the comma after the last quoted name.
                        nameList = nameList.substring(0, nameList.length() - 1);
                        RequestParams[] rows = StateStoreUtil.query("Select Id from [" + params.get("tablename") + (("] where Name" + " in (")) + nameList + (")"), connection);

                        for (int dx = 0; dx < rows.length; dx++) {
                            idList += rows[dx].get("Id") + ",";
                        }
                    }
                    // An Id filter replaces any ids gathered so far, including ones found from a
                    // Name filter before it.
                    if (filterName.equalsIgnoreCase("id")) {
                        idList = filterValue;
                    }

                }

                String resource = params.get("Resource");
                boolean pluralResource = StringUtils.contains(resource, "s.json", true);

                String[] ids = StringUtils.tokenize(idList, true, ",");


                // one request per id
                MarketoException failure = null;
                for (int dx = 0; dx < ids.length; dx++) {
                    if (pluralResource) {
                        // Each id's delete path is built from the saved resource: ids 3,5 on
                        // programs.json go to program/3/delete.json and program/5/delete.json.
                        params.set("Resource", resource.replace("s.json", "/" + ids[dx] + "/delete.json"));
                    }

                    try {
                        requester.send(new MarketoSendDataOperation(), params, this);
                    } catch (MarketoException e) {
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }

                finishRequests();
                if (failure != null) {
                    throw failure;
                }


            }

        } else {
            throw new ActionException("Only SELECT, INSERT, UPDATE, UPSERT, and DELETE are valid actions.");
        }
    }

    @Override

    public String fetchProgramId() {
        // No program id is supplied by this adapter.
        return null;
    }


   /**
    * Walks the filters in order, writing each one either as a query parameter, named with a
    * lowercased first letter, or as a resource path rewrite. Several branches return at once, so
    * filters after them are not applied, and neither is a pending RootFolderId.
    */
   private boolean applyFilterParams(RequestParams params, String[] filters) throws MarketoException  //this is order specific
   {

        if (filters.length > 0) {
            // These flags say whether the table has Id, RootFolderId and RootFolderType columns,
            // which decides how a RootFolderType filter is sent.
            boolean hasIdColumn = converter.getColumns().contains("Id");
            boolean rootFolderId = converter.getColumns().contains("RootFolderId");
            boolean rootFolderTypeField = converter.getColumns().contains("RootFolderType");

            String rootFolderIdValue = null;
            String rootFolderTypeValue = null;

            for (String pv : filters)

            {
                // Each filter is cut into a name before the first '[' and a value after the first
                // ']', so a filter of the form Id[...]42 gives Id and 42.
                String filterName = pv.substring(0, pv.indexOf('['));
                String filterValue = pv.substring(pv.indexOf(']') + 1);


                //////////////////ROOTFOLDER FOLDER
                if (StringUtils.equalsIgnoreCase(filterName, "RootFolderId")) {
                    // RootFolderId is only remembered here and is sent at the end inside the root
                    // JSON object.
                    rootFolderIdValue = filterValue;
                } else {
                    if (StringUtils.equalsIgnoreCase(filterName, "RootFolderType")) {
                        rootFolderTypeValue = filterValue;

                        // With an Id column the filter is sent as a type query parameter, and
                        // clearing rootFolderTypeField lets a later single id filter return at
                        // once. When the table has both root folder columns, the filter is used
                        // only in the root object.
                        if (hasIdColumn) {
                            filterName = "type";
                            rootFolderTypeField = false;
                        } else if (rootFolderId && rootFolderTypeField) {
                            continue;
                        }
                    }
                    ////////////////// END ROOTFOLDER FOLDER//////////////////

                    params.add("QueryParamName", lowerFirst(filterName));
                    params.add("QueryParamValue", filterValue);

                    // A type filter on a folder resource ends filter processing.
                    if (StringUtils.equalsIgnoreCase(filterName, "type") && StringUtils.contains(params.get("Resource"), "folder/", true)) {
                        return true;
                    }

                    // A Name filter allows one value and switches to the byName lookup with paging
                    // off, so programs.json becomes program/byName.json.
                    if (filterName.equalsIgnoreCase("name")) {
                        if (filterValue.indexOf(',') > 0) {
                            throw new MarketoException("MarketoADO", "Only one Name value can be specified as a filter.");
                        }


                        params.set("Resource", params.get("Resource").replace("s.json", "/byName.json"));
                        paginate = false;
                        return true;
                    } ///end Name search

                    if (!filterName.equalsIgnoreCase("id") && !filterName.equalsIgnoreCase("landingpageid")) {
                        // A filter whose name starts with tag switches the resource to its byTag
                        // form, but unlike the branches below it does not stop processing.
                        if (filterName.toLowerCase().startsWith("tag") && (StringUtils.valueOrDefault(params.get("Resource"), "").toLowerCase().endsWith("byTag.json") == false)) {
                            params.set("Resource", params.get("Resource").replace("s.json", "/byTag.json"));
                            paginate = false;
                        } else {
                            // Smart campaign, program, smart list and segmentation filters each
                            // rewrite the resource around their value and stop. For example,
                            // smartlistid 12 on smartLists.json gives smartList/12.json, and
                            // segmentationid 4 on segmentation.json gives
                            // segmentation/4/segments.json.
                            if (filterName.equalsIgnoreCase("smartcampaignid")) {

                                params.set("Resource", params.get("Resource").replace("smartLists.json", "/smartCampaign/" + filterValue + "/smartList.json"));
                                paginate = false;
                                return true;
                            }
                            // The program rewrite applies only when the resource is exactly
                            // smartLists.json, compared without case.
                            if ((filterName.equalsIgnoreCase("programid")) && (StringUtils.equalsIgnoreCase(StringUtils.valueOrDefault(params.get("Resource"), ""), "smartLists.json"))) {

                                params.set("Resource", params.get("Resource").replace("smartLists.json", "/program/" + filterValue + "/smartList.json"));
                                paginate = false;
                                return true;
                            }
                            if (filterName.equalsIgnoreCase("smartlistid")) {

                                params.set("Resource", params.get("Resource").replace("s.json", "/" + filterValue + ".json"));
                                paginate = false;
                                return true;
                            }
                            if (filterName.equalsIgnoreCase("segmentationid")) {

                                params.set("Resource", params.get("Resource").replace(".json", "/" + filterValue + "/segments.json"));
                                paginate = false;
                                return true;
                            } ///end segmentation
                        }
                    } else {
                        //single id check
                        paginate = false;

                        // Several values are accepted only for an Id filter, which stays as the
                        // comma-list query parameter already added above. Several landing page ids
                        // are rejected.
                        if (filterValue.indexOf(',') > 0) {
                            if (filterName.equalsIgnoreCase("id")) {
                                return true;
                            }
                            throw new MarketoException("MarketoADO", "Only one Id value can be specified as a filter.");
                        }

                        // Content resources are nested under the entity and the id, so id 8 with
                        // content.json gives /<Entity>/8/content.json. Other resources take the id
                        // in place of the plural suffix.
                        if (StringUtils.inArray(new String[]{"fullContent.json","content.json"},params.get("Resource"))) {
                            params.set("Resource", "/" + params.get("Entity") + "/" + filterValue + "/" + params.get("Resource"));
                        } else {
                            params.set("Resource", params.get("Resource").replace("s.json", "/" + filterValue + ".json"));

                            // Processing continues only while rootFolderTypeField is still true,
                            // meaning the table has a RootFolderType column not already sent as
                            // type. Otherwise the single id lookup is final.
                            if (!(rootFolderTypeField)) {
                                return true;
                            }
                        }
                    } ///end ID search
                }
            }

            // the root folder filter is sent as a JSON object
            if (rootFolderIdValue != null) {
                // The type defaults to Folder. The id goes in as a JSON number and the type as a
                // string, unformatted, and the encoded object is sent as the root query parameter.
                if (rootFolderTypeValue == null) {
                    rootFolderTypeValue = "Folder";
                }

                JsonBuilder jb = new JsonBuilder();
                jb.setFormatted(false);
                jb.put("/json/id", rootFolderIdValue, JsonValueType.NUMBER);
                jb.put("/json/type", rootFolderTypeValue, JsonValueType.STRING);

                params.add("QueryParamName", "root");
                params.add("QueryParamValue", StringUtils.encodeValue(jb.toString()));

            }

        }



        return true;
    }  //end apply filters


    /**
     * Builds the request for one row. A column with an xpath goes into the JSON body; any other
     * column becomes a query parameter. The first filterable column that qualifies sets how
     * records are matched, and the return value says whether such a match key was added.
     */
    @Override
   protected boolean processRecord(RequestParams params, ArgumentList<InputField> mv, int index) throws MarketoException

    {

        JsonBuilder jsonx = new JsonBuilder();
        jsonx.setFormatted(false);

        Hashtable rootParams = new Hashtable();
        boolean addedKey = false;


        //add body Parameters
        for (int dx = 0; dx < mv.size(); dx++) {
            InputField iv = mv.get(dx);
            String curval = iv.getName();

            // A '#' suffix on the input name is dropped before the column lookup, so name#2 maps
            // to the column name.
            int hashPos = curval.indexOf("#");

            if (hashPos >= 0) {
                curval = curval.substring(0, hashPos);
            }

            int column = fieldList.indexOf(curval);
            String fieldName = lowerFirst(fieldList.getName(column));

            // listid, programid and lookupfield are never written by this method.
            if ((StringUtils.equalsIgnoreCase(curval, "listid")) || (StringUtils.equalsIgnoreCase(curval, "programid")) || (StringUtils.equalsIgnoreCase(curval, "lookupfield"))) {
                continue;
            }

            ///main params prep

            int type = fieldList.getType(column);
            boolean readOnly = fieldList.isReadOnly(column);
            boolean filter = StringUtils.toBoolean(fieldList.getProperty(column, "other:filterable"), false);
            boolean filterOnly = StringUtils.toBoolean(fieldList.getProperty(column, "other:filterOnly"), false);
            boolean commaDelimited = StringUtils.toBoolean(fieldList.getProperty(column, "other:commaDelimited"), false);

            String value = null;
            try {

                // The boolean and integer parses only check the value, and the text is still sent
                // as given. A value that fails them is rethrown as a MarketoException.
                value = iv.getValue().asString(null);
                // the parse calls only validate the value
                if (type == java.sql.Types.BOOLEAN) {
                    StringUtils.toBoolean(value, false);
                } else if (type == java.sql.Types.INTEGER) {
                    StringUtils.toInt(value);
                }
            } catch (Exception exception) {
                throw new MarketoException("", ExceptionUtils.getMessage(exception));
            }

            // Only the first filterable column that qualifies sets the key, as
            // JSONRequestPath/JSONRequestValue pairs. A filterOnly column adds its own value at
            // /json/<field>, and a DELETE adds deleteBy dedupeFields. Other actions add dedupeBy
            // dedupeFields for a dedupe field, or idField for the id column. A column that matches
            // none of these leaves the key open for the next filterable column.
            if ((filter) && (addedKey == false)) {
                if (filterOnly) {

                    params.add("JSONRequestPath", "/json/" + fieldName);
                    params.add("JSONRequestValue", value);


                    addedKey = true;
                }


                if (statement.getAction() == ActionType.DELETE) {

                    params.add("JSONRequestPath", "/json/deleteBy");
                    params.add("JSONRequestValue", "dedupeFields");
                    addedKey = true;


                } else {
  //is there a DedupeField flag?
                    if (StringUtils.toBoolean(fieldList.getProperty(column, "other:isdedupefield"), false)) {

                        params.add("JSONRequestPath", "/json/dedupeBy");
                        params.add("JSONRequestValue", "dedupeFields");

                        addedKey = true;

                    } else if (fieldList.isIdColumn(column)) {
                        //OK, so we do have an ID field, but we haven't found any dedupeFields

                        params.add("JSONRequestPath", "/json/dedupeBy");
                        params.add("JSONRequestValue", "idField");
                        addedKey = true;
                    }

                }

                //////////////////////////end addedKey////
                if (filterOnly) {
                    continue;
                }
            }

            // Writable columns are written, and so are filterable ones even when read-only.
            // commaDelimited splits a value such as a,b into two items.
            if ((readOnly == false) || (filter)) {
                //lets allow comma delimited fields


                String[] values = {value};  //not a comma delimited list
                if (commaDelimited) {
                    values = StringUtils.split(value, ",");
                }
                String xpath = StringUtils.valueOrDefault(fieldList.getColumn(column).getProperty("other:xpath"), "");


                // An xpath such as /program/name gives the root element program and the inner path
                // /name, unless insertElementName replaces the inner path. The root is kept in
                // rootParams so it can become a query parameter below.
                if (StringUtils.isNullOrEmpty(xpath) == false) {
                    String rootElement = "";

                    if (xpath.indexOf('/') == 0) {
                        xpath = xpath.substring(1);
                    }


                    int slash = xpath.indexOf('/');
                    rootElement = xpath.substring(0, slash);
                    xpath = "/" + StringUtils.valueOrDefault(fieldList.getColumn(column).getProperty("other:insertElementName"), xpath.substring(slash + 1));

                    rootParams.put("/json/" + rootElement, lowerFirst(rootElement));



                    int valueType = JsonValueType.STRING;

                    boolean isDateTime = false;

                    // Integer columns go into the JSON as numbers, datetime subtypes are
                    // reformatted by formatDateTime, and everything else is a string. An empty
                    // item is written as JSON null.
                    if ((type == java.sql.Types.INTEGER) || (StringUtils.valueOrDefault(fieldList.getColumn(column).getProperty("other:subType"), "").toLowerCase().equals("integer"))) {
                        valueType = JsonValueType.NUMBER;
                    } else if (StringUtils.valueOrDefault(fieldList.getColumn(column).getProperty("other:subType"), "").toLowerCase().equals("datetime")) {
                        isDateTime = true;
                    }



                    // Array columns write each item at its own index, as program[0]/name and
                    // program[1]/name. Other columns write only the first item.
                    if (StringUtils.toBoolean(fieldList.getColumn(column).getProperty("IsArray"), false)) {
                        for (int pv =0; pv < values.length; pv++) {
                            String path = "/json/" + rootElement + "[" + pv + "]" + xpath;
                            if (StringUtils.isNullOrEmpty(values[pv])) {
                                jsonx.put(path, null, JsonValueType.NULL);
                            } else {
                                String itemValue = values[pv];
                                if (isDateTime) {
                                    itemValue = formatDateTime(itemValue, true);
                                }
                                jsonx.put(path, itemValue, valueType);
                            }
                        }
                    } else
                    {
                        if (values.length > 0) {
                            String path = "/json/" + rootElement + xpath;
                            if (StringUtils.isNullOrEmpty(values[0])) {
                                jsonx.put(path, null, JsonValueType.NULL);
                            } else {
                                String itemValue = values[0];
                                if (isDateTime) {
                                    itemValue = formatDateTime(itemValue, true);
                                }
                                jsonx.put(path, itemValue, valueType);
                            }
                        }
                    }



                }
                else  //No Xpath
                {

                    // Without an xpath the column becomes a query parameter holding the first
                    // value, or an empty string when the split yields nothing.
                    params.add("QueryParamName", fieldName);
  //handles no value
                    params.add("QueryParamValue", values.length > 0 ? values[0] : "");

                }

            }

        }




        // read the built JSON back to turn its root elements into query parameters
        JsonReader jr = new JsonReader(requester);
        // Each root element of the built JSON becomes a query parameter named by the element with
        // a lowercased first letter. In test mode every root is added in the order of rootParams'
        // values, empty ones included. Otherwise only roots with a non-empty value are added, in
        // the table's enumeration order.
        jr.setAutoDetectTypes(true);
        jr.setIncludeAttributes(false);
        jr.setIncludeEmpty(false);

        jr.setColumnPaths(rootParams);
        jr.setRowPath(null, "/json", true);
        jr.parse(jsonx.toString());
        ArrayList rows = jr.getRows();

        if (rows.size() > 0) {
            if (testMode) {
                String[] paramNames = MapUtils.toValueArray(rootParams, false);
                for (int n =0; n < paramNames.length; n++) {
                    params.add("QueryParamName", paramNames[n]);
                    params.add("QueryParamValue", ((RequestParams) rows.get(0)).get(paramNames[n]));

                }

            }

            else {
                Enumeration keys = rootParams.keys();

                while (keys.hasMoreElements()) {
                    String paramName = (String) rootParams.get(keys.nextElement());
                    if (StringUtils.isNullOrEmpty(((RequestParams) rows.get(0)).get(paramName)) == false) {

                        params.add("QueryParamName", paramName);
                        params.add("QueryParamValue", ((RequestParams) rows.get(0)).get(paramName));
                    }
                }
            }


        }

        return addedKey;

    }





    /**
     * In batch mode each response is copied, given a result status by mapResultStatus and kept in
     * batchRequests. Otherwise a row is handled while the total is unknown (below zero) or not yet
     * reached, and rows past a known total are ignored. A handled row is counted, filtered by
     * applyFilters and marked for the next page. It is then emitted for a SELECT or collected in
     * results for other actions.
     */
    @Override

    public void readRecord(RequestParams row) throws MarketoException {


        if (batchState == 1) {

            RequestParams mp = requester.newParams();

            //Copies response to a new RequestParams
            mp.setDefinition(row.getDefinition());
            StringUtils.copyParams(row, mp, true);
            mapResultStatus(mp);
  //add to results
            batchRequests.add(mp);
        } else
        if ((totalCount < 0) || (rowOffset < totalCount))
        {
            rowOffset++;


            applyFilters(row);


            //utilize the paging token next page option
            if ((rowOffset < totalCount) || (totalCount < 0)) {
                // A server page token takes priority and gives offset|token. Offset paging applies
                // only while paginate is set and a SELECT gave the page size: with a page size of
                // 200, rows@next appears after rows 200, 400 and so on, as 200|200, 400|400.
                if ((StringUtils.toBoolean(row.get("moreresults"), true)) && (StringUtils.isNullOrEmpty(row.getAt("nextpagetoken", 0)) == false)) {
                    row.set("rows@next", rowOffset + "|" + row.getAt("nextpagetoken", 0));

                } else if ((paginate) && (maxReturn > 0) && ((rowOffset % maxReturn) == 0)) {
                    //show the next set of records
                    row.set("rows@next", rowOffset + "|" + rowOffset);
                }
            }


            if (statement.getAction() == ActionType.SELECT) {
                requester.emitRow();
            }
            else if (batchState == 1) {
                super.readRecord(row);
            } else
            {
                results.add(row);
            }

        }
    }

}
