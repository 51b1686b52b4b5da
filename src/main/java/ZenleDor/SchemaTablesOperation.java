/*
 * Lists Marketo custom object and activity type tables as result rows, one entity at a time from
 * the comma-separated Entities property. For each entity, execute resets the per-entity state, and
 * processEntity either parses a preset ResponseData text or calls the REST list endpoint. The JSON
 * reader calls back into handleRecord for each record, which either adds a row or stores a failure
 * in lastError. Once an entity finishes, a stored error is thrown and the remaining entities are
 * skipped.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

/** Retrieves the list of custom object and activity type tables from Marketo */
public class SchemaTablesOperation extends MarketoRestClient implements OperationInterface, ResponseListener
{
    /**
     * constants for indicating the table type schema to return
     */
    private static final int TABLES_GENERAL = 0;
    private static final int TABLES_ACTIVITY = 1;

    /** Constructor for SchemaTablesOperation */
    public SchemaTablesOperation()
    {
    }


    /**
     * Selects both the list endpoint and the row layout; execute sets it again for each entity.
     */
    private int tableKind = 0;
    private String currentEntity = "";
    /**
     * Maps reply JSON paths to the column names that handleRecord reads, such as requestsuccess
     * and errorcode.
     */
    private Hashtable jsonPathToColumn = new Hashtable();
    /**
     * A value of -1 means not yet found, so handleRecord looks the index up on the first
     * successful record of each entity and reuses it.
     */
    private int nameColumnIndex = -1;
    private int displayColumnIndex = -1;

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
        //configure the sessions and operation objects
        settings = request;

        textDecoder = new TextDecoder("UTF8", this);
        metadata = new HttpPostRequest(request.getConfig(), ConnectionUtil.getConnectionSettings(request));

        // On a later call, putting the same keys again replaces their values, so the map's content
        // stays the same.
        jsonPathToColumn.put("/json/success", "RequestSuccess");
        jsonPathToColumn.put("/json/nextPageToken", "NextPageToken");
        jsonPathToColumn.put("/json/moreResult", "MoreResults");
        jsonPathToColumn.put("/json/errors/code", "ErrorCode");
        jsonPathToColumn.put("/json/errors/message", "ErrorMessage");


        //get tablekinds enabled via the entities option of the extended properties
        String kindList = StringUtils.valueOrDefault(settings.getProperty("Entities"), "").toLowerCase();
        // Entities are lower-cased before splitting, so a value of "Activities" still matches the
        // activities check below.
        String[] kinds = StringUtils.split(kindList, ",");

        if (kinds == null || kinds.length == 0)
            throw new MarketoException("500", "Entities are required to perform this operation");

        //ResponseData - responsedata is preset on this table to minimize the api calls
        //ResponseDataEntity - used to indicate the entity with a preset responsedata
        Hashtable entities = new Hashtable();

        if (request.getPropertyCount("ResponseData") > 0)
        {
            // ResponseData and ResponseDataEntity are paired by position, so their counts must
            // match; entity names are lower-cased to match the lower-cased Entities list.
            if (request.getPropertyCount("ResponseDataEntity") != request.getPropertyCount("ResponseData"))
                throw new MarketoException("MarketoOpsTablesList", "You must specify a ResponseDataEntity for each ResponseData, and vice versa.");

            for (int c = 0; c < request.getPropertyCount("ResponseDataEntity"); c++)
            {
                entities.put(request.getPropertyAt("ResponseDataEntity", c).toLowerCase(), request.getPropertyAt("ResponseData", c));
            }
        }

        //get a list of schemas from Marketo REST Server
        for (String entity : kinds)
        {
            // Reset here so handleRecord looks up the indexes again for the new entity's records,
            // whose columns can differ.
            nameColumnIndex = -1;
            displayColumnIndex = -1;
            currentEntity = entity;

            if (entity.equals("activities"))
                tableKind = TABLES_ACTIVITY;
            else
                tableKind = TABLES_GENERAL;

            attempts = 0;
            processEntity(request, entities);
            // handleRecord stores failures in this field, not in processEntity's local variable,
            // so this check catches reply errors such as a failed request code.
            if (this.lastError != null)
                throw this.lastError;
        }
    }

    protected void processEntity(RequestContext session, Hashtable<String, String> entities) throws MarketoException
    {
        // This local shadows the field and holds only an invoke failure, which is passed to
        // handleError.
        MarketoException lastError = null;

        //build a new json iterator to parse the response
        jsonReader = new JsonReader(settings);

        // The reader works in record mode and calls back into handleRecord on this object.
        jsonReader.setRecordMode(true);
        jsonReader.setHandler(this);
        jsonReader.setIncludeRaw(false);
        jsonReader.setTrimValues(false);
        jsonReader.setMode(JsonReader.MODE_RECORDS);

        // Entries under /json/result/ and under /json/errors are passed as repeating paths
        // alongside the column mapping.
        ArrayList repeatPaths = new ArrayList();
        repeatPaths.add("/json/result/");
        repeatPaths.add("/json/errors");
        jsonReader.setPathMapping(jsonPathToColumn, repeatPaths, true);

        //check if responsedata was specified for this entity
        if (entities.containsKey(currentEntity))
        {
            // A preset reply is parsed directly, so this entity makes no HTTP call.
            jsonReader.setInput(entities.get(currentEntity));
            jsonReader.parse();
        }
        else
        {
            StringBuilder listEndpoint = new StringBuilder();

            //build a valid list schema endpoint
            listEndpoint.append(StringUtils.valueOrDefault(session.getProperty("RESTEndpoint"), ""));
            // The URL must end in "rest" or in "rest" plus one character: for ".../rest" the match
            // is at length-4, and for ".../rest/" at length-5.
            int check = listEndpoint.lastIndexOf("rest");
            if (check != listEndpoint.length() - 4 && check != listEndpoint.length() - 5)
                throw new MarketoException("MarketoOpsTablesList", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");

            // A slash is appended only when missing, so both accepted forms give ".../rest/v1/".
            if (listEndpoint.lastIndexOf("/") != listEndpoint.length() - 1)
                listEndpoint.append("/");

            listEndpoint.append("v1/");

            if (tableKind == TABLES_GENERAL)
                listEndpoint.append("customobjects.json");
            else if (tableKind == TABLES_ACTIVITY)
                listEndpoint.append("activities/types.json");
            else
                throw new MarketoException("MarketoOpsTablesList", currentEntity + " is not a supported table to retrieve a dynamic schema.");

            metadata.setUrl(listEndpoint.toString());

            //set the request encoding, content type and authorization header
            metadata.setCharset("UTF-8");
            metadata.setContentType("application/x-www-form-urlencoded");
            // The token property is sent as a bearer token.
            metadata.addHeader("Authorization", "Bearer " + session.getProperty("token"));
            metadata.setKeepAlive(true);

            //perform the table extraction
            connection = new SoapInvoker(metadata);
            connection.setHandler(this);
            try
            {
                connection.invoke();
                // For activities, the recorded reply text is also stored as one extra row along
                // with the entity name.
                if (tableKind == TABLES_ACTIVITY)
                {
                    session.setColumn("entity", currentEntity);
                    session.setColumn("activityresponsedata", responseRecorder.getText());
                    session.addRow();
                }
            }
            catch (MarketoException e)
            {
                // The failure is kept so that the connection is closed in finally before
                // handleError receives it.
                lastError = e;
            }
            finally
            {
                connection.close();
            }
            handleError(session, lastError);
        }
    }

    /** Creates the schema info. */
    @Override
    public void handleRecord(RequestContext request) throws MarketoException
    {
        // While an error is being handled, each record is kept as errorResponse instead of
        // becoming a row.
        if (hasError)
            errorResponse = request.getRecord();
        else
        {
            ResponseContext response = request.getRecord();

            //try to determine whether some exception happened
            boolean success = StringUtils.toBoolean(response.getValue("requestsuccess"), false);
            if (!success)
            {
                errorCode = StringUtils.valueOrDefault(response.getValue("errorcode"), "");
                //603 is not treated as an error
                if (!errorCode.equals("603"))
                {
                    lastError = new MarketoException("MarketoOpsTablesList", "Marketo Request Failed - " + errorCode + ": " + response.getValue("errormessage"));
                }
            }
            else
            {
                if (nameColumnIndex < 0)
                    nameColumnIndex = response.getIndex("name");

                if (displayColumnIndex < 0)
                {
                    // For activities, the name column is also used as the table name.
                    if (tableKind == TABLES_ACTIVITY)
                        displayColumnIndex = nameColumnIndex;
                    else
                        displayColumnIndex = response.getIndex("displayname");
                }



                //tablename is from displayName / display name
                String tableName = response.getValueByIndex(displayColumnIndex);

                // A record with no table name produces no row.
                if (StringUtils.isEmpty(tableName))
                   return;

                request.setColumn("entity", currentEntity);

                if (tableKind == TABLES_GENERAL)
                {
                    // Spaces become underscores, so a display name of "My Object" gives
                    // CustomObject_My_Object.
                    request.setColumn("tablename", "CustomObject_" + StringUtils.replace(tableName, " ", "_"));
                    request.setColumn("objectname", response.getValueByIndex(nameColumnIndex));
                    StringBuilder searchableFilters = new StringBuilder();
                    // Values are joined into one filter text: two values a and b give "[a] or
                    // [b]", and with none the column is an empty string.
                    if(response.getCount("searchableFields")>0){
						searchableFilters.append("[");
                      for(int i=0; i< response.getCount("searchableFields"); i++){
                        if(i!=0){
                          searchableFilters.append("] or [");
                        }
                        searchableFilters.append(response.getValueAt("searchableFields", i));
                      }
                      searchableFilters.append("]");
                    }
                    request.setColumn("searchableFilters", searchableFilters.toString());
                    request.addRow();
                }
                else if (tableKind == TABLES_ACTIVITY)
                {
                    // Spaces are removed, so "Visit Web Page" gives Activities_VisitWebPage; the
                    // type id and the activities.json resource are stored with the row.
                    request.setColumn("tablename", "Activities_" + StringUtils.replace(tableName, " ", ""));
                    request.setColumn("activitytypeid", response.getValue("id"));
                    request.setColumn("resource", "activities.json");
                    request.addRow();
                }
                else
                {
                    request.setColumn("tablename", tableName);
                    request.setColumn("objectname", response.getValueByIndex(nameColumnIndex));
                    request.addRow();
                }
            }
        }
    }

    /**
     * Record lists are ignored; rows come only from handleRecord.
     */
    @Override
    public void handleRecordList(ArrayList<ResponseContext> records)
    {
    }

}
