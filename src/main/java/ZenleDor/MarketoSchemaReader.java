/*
 * Builds the column schema for one Marketo REST table by calling a describe endpoint and turning
 * each returned field into a schema row. initialize reads the request parameters, builds the
 * describe URL, registers the JSON paths to capture and stages any fixed columns. fetchDescribe
 * then either parses canned ResponseData or invokes a connection built from metadata, with this
 * object as handler and listener. Parsed records come back through processRecord, which writes one
 * row per field or hands activity-type records to processActivityTypes. After the fetch,
 * initialize appends filter-only, membership and bulk-extract columns through addColumn, so those
 * rows follow the API-derived ones.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts both as the operation that builds the schema and as the handler that receives parsed
 * describe records, so its fields carry state from initialize into processRecord.
 */
public class MarketoSchemaReader extends MarketoRestClient implements OperationInterface, ResponseListener {

  /**
   * Names taken from the request. keyColumn can also be filled from the response's KeyColumn value
   * or, for programs, from a dedupe field, and it decides IsKey.
   */
  private String schemaName, catalogName, tableName, entityName, keyColumn;
  /**
   * Maps JSON paths in the describe response to the field names the reader exposes, for example
   * /json/success to RequestSuccess. initialize adds more entries per table type before the fetch.
   */
  private Hashtable responsePaths = new Hashtable();
  /**
   * Maps a lowercase API column name to a filter-only flag. A present key marks the column
   * filterable, and a true value also marks it filter-only.
   */
  private Hashtable<String, Boolean> filterOnlyFlags = new Hashtable();
  /**
   * Holds filter-only columns, mapped to their data type, that are appended after the describe
   * rows. processActivityTypes drops ListId when the activity type defines its own.
   */
  private Hashtable<String, String> filterColumnTypes = new Hashtable();
  /**
   * Holds columns staged by stageColumn for activity tables, keyed by normalized name. They are
   * written in columnOrder sequence once the matching activity type arrives.
   */
  private Hashtable<String, ResponseContext> columnDefinitions = new Hashtable();
  private ArrayList<String> columnOrder = new ArrayList();
  /**
   * isOpportunityRoles is derived from TableName in initialize and makes processRecord turn
   * filtering off for role columns.
   */
  private boolean useDefaultColumnSizes = false, useBulkApi = false, isOpportunityRoles = false;
  /**
   * dedupeFields is read once, from the first successful record, and reused for every later field
   * row.
   */
  boolean dedupeLoaded = false;
  String[] dedupeFields;

  /**
   * Column positions in the response record, -1 until resolved. processRecord looks each one up
   * once, while processActivityTypes overwrites them from its saved record.
   */
  private int nameIndex = -1;
  private int dataTypeIndex = -1;
  private int updateableIndex = -1;
  private int lengthIndex = -1;
  private int descriptionIndex = -1;
  private int dedupeIndex = -1;

  public MarketoSchemaReader() {
  }

  @Override
  public String describe() {
    return null;
  }

  @Override
  public void initialize(AdoRequest request) throws MarketoException {
    // addColumn and stageColumn write to settings, so it must be assigned before any column is
    // added below.
    settings = request;
    // The ConnectionSettings stored under the connection key supply the catalog name and the
    // access key.
    ConnectionSettings config = (ConnectionSettings)request.getValue("connection");
    catalogName = config.getCatalogName();
    textDecoder = new TextDecoder("UTF8", this);
    // fetchDescribe later sets the URL, charset and headers on this request.
    metadata = new HttpPostRequest(request.getInputs(), config.getAccessKey());
    String urlDiscriminator = "rest";

    // Schema defaults to rest and is lowercased. It is written as BaseSchemaName on every row.
    schemaName = (StringUtils.defaultIfEmpty(request.getParameter("Schema"), "rest")).toLowerCase();
    tableName = StringUtils.defaultIfEmpty(request.getParameter("TableName"), "");
    entityName = StringUtils.defaultIfEmpty(request.getParameter("Entity"), "");
    String objectName = StringUtils.defaultIfEmpty(request.getParameter("ObjectName"), "");
    useBulkApi = StringUtils.toBoolean(request.getParameter("UseBulkAPI"), false);
    useDefaultColumnSizes = StringUtils.toBoolean(request.getParameter("UseDefaultColumnSizes"), false);
    isOpportunityRoles = StringUtils.containsIgnoreCase(tableName, "OpportunityRoles");

    // These paths are captured for every table: the success flag, paging values, and the error
    // code and message. processRecord reads them back by lowercase name, e.g. requestsuccess.
    responsePaths.put("/json/success", "RequestSuccess");
    responsePaths.put("/json/nextPageToken", "NextPageToken");
    responsePaths.put("/json/moreResult", "MoreResults");
    responsePaths.put("/json/errors/code", "ErrorCode");
    responsePaths.put("/json/errors/message", "ErrorMessage");
    // The reader delivers parsed records to this object, with lenient parsing, untrimmed values
    // and strict typing off.
    jsonReader = new JsonReader(settings);
    jsonReader.setLenient(true);
    jsonReader.setHandler(this);
    jsonReader.setTrimValues(false);
    jsonReader.setStrictTypes(false);

    StringBuilder url = new StringBuilder();
    url.append(StringUtils.defaultIfEmpty(request.getParameter("RESTEndpoint"), ""));
    int loc = url.lastIndexOf(urlDiscriminator);
    if (loc != url.length() - 4 && loc != url.length() - 5) {
      throw new MarketoException("MarketoOpsTableColumns", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
    }
    // Ensure the URL ends with a /
    if (url.lastIndexOf("/") != url.length() - 1) {
      url.append("/");
    }
    url.append("v1/"); // Insert the API version
    url.append(entityName.toLowerCase()).append("/"); // Append the entity name

    // Append the object name if specified
    if (!StringUtils.isEmpty(objectName)) {
      url.append(objectName).append("/");
    }
    // Insert the function describe endpoint
    if (StringUtils.containsIgnoreCase(entityName, "activities")) {
      url.append("types.json");
    } else if (StringUtils.containsIgnoreCase(entityName, "leads")) {
      url.append("describe2.json");
    } else {
      url.append("describe.json");
    }

    // This is the default data path, used for activity types. Object tables read their field rows
    // under /json/result/fields instead.
    String path = "/json/result/";
    String tl = tableName.toLowerCase();
    // Leads key on id. Without the bulk API, four filter-only columns are queued for output after
    // the describe rows.
    if (tl.equals("leads")) {
      keyColumn = "id";
      // Stage the filter only columns for leads
      if(!useBulkApi) {
        filterColumnTypes.put("ListId", "int");
        filterColumnTypes.put("ProgramId", "int");
        filterColumnTypes.put("LookupField", "string");
        filterColumnTypes.put("PartitionName", "string");
      }
    }

    // The listed tables, and any table of the customobjects entity, use the fields-based describe.
    // Any other table is allowed only when the entity is activities; otherwise initialize throws.
    if (!tl.equals("leads")
            && !tl.equals("opportunities")
            && !entityName.toLowerCase().equals("customobjects")
            && !tl.equals("salespersons")
            && !tl.equals("namedaccounts")
            && !tl.equals("companies")
            && !tl.equals("opportunityroles")
            && !tl.equals("programmembers")) {
      if (entityName.toLowerCase().equals("activities")) {
        // This requires additional work because activities are dynamic
        responsePaths.put("/json/result/name", "TableName");
        responsePaths.put("/json/result/primaryAttribute/name", "PrimaryColumn");
        responsePaths.put("/json/result/primaryAttribute/dataType", "PrimaryDataType");
        responsePaths.put("/json/result/attributes/name", "Name");
        responsePaths.put("/json/result/attributes/dataType", "DataType");

        // Create the columns we know we need
        stageColumn(tableName, "ActivityId", "true", "false", "false", "The unique Id of the activity.", "string", "128",
                "marketoGUID", "marketoGUID", null); // Add a column for the key column.
        // These staged rows wait in columnDefinitions and are written only when
        // processActivityTypes meets the activity type whose name matches tableName. Any staged
        // column that the type defines itself is dropped first.
        stageColumn(tableName, "LeadId", "false", "true", "false", "The unique Id of the lead associated with the activity.",
                "int", null, "leadId", null, "true");
        stageColumn(tableName, "ActivityDate", "false", "true", "true", "The date and time the lead was added to the list. Can be used "
                + "as a filter to specify the starting date and time to retrieve all activities on or after the specified date.", "datetime", null, "activityDate", null, "true");
        stageColumn(tableName, "CampaignId", null, null, "true", "Id of the associated Smart Campaign, if applicable.", "int", null, "campaignId", null, "false");
        // ListId stays filter-only unless the activity type has its own ListId column.
        filterColumnTypes.put("ListId", "int");
      } else {
        throw new MarketoException("MarketoOpsTableColumns", tableName + " is not a supported table to retrieve a dynamic schema.");
      }
    } else {
      // Object describes list their columns under fields, so each field becomes one record for
      // processRecord.
      path = "/json/result/fields";
      // Hook additional data paths to determine the key column and dedupe fields for the object
      responsePaths.put("/json/result/idField", "KeyColumn");
      responsePaths.put("/json/result/searchableFields", "FilterableColumns");
      responsePaths.put("/json/result/dedupeFields", "DedupeFields");
      // Hook additional data paths to support resolving relationships between objects
      responsePaths.put("/json/result/relationships/field", "RelationshipField");
      responsePaths.put("/json/result/relationships/type", "RelationshipType");
      responsePaths.put("/json/result/relationships/relatedTo/name", "RelatedObjectName");
      responsePaths.put("/json/result/relationships/relatedTo/field", "RelatedObjectField");

      if (tl.equals("programmembers")) {
        // Both columns are filterable but not filter-only, because their flag is false, so they
        // still carry data.
        filterOnlyFlags.put("programid", false);
        filterOnlyFlags.put("leadid", false);
        // This row is added before the fetch, so the Id row comes before the rows from the
        // describe response.
        addColumn(tableName, "Id", "false", "false", "true", "The Id of the Program Member", "true", "int", "false", "false", "true", null, "false", "false", "false", "id");
      }
    }

    attempts = 0;
    fetchDescribe(request, url.toString(), path);
    // processRecord stores a failed response in lastError instead of throwing, so the error
    // surfaces here after the fetch.
    if (lastError != null) {
      throw lastError;
    }

    // Add descriptors for "filter only" columns that aren't part of the schema
    if (filterColumnTypes.size() > 0) {
      // With the __httptestfile parameter, keys come from getSortedKeysOrValues instead of raw
      // Hashtable enumeration, whose order is unspecified.
      if (!StringUtils.isEmpty(request.getParameter("__httptestfile"))) {
        for (String columnName : getSortedKeysOrValues(filterColumnTypes, true)) {
          addColumn(tableName, columnName, "false", "false", "false", "This is filter only column that will not contain data.", "true", filterColumnTypes.get(columnName), "true", "true", null, null, null, null, null);
        }
      } else {
        for (Enumeration i = filterColumnTypes.keys(); i.hasMoreElements(); ) {
          String columnName = (String) i.nextElement();
          addColumn(tableName, columnName, "false", "false", "false", "This is filter only column that will not contain data.", "true", filterColumnTypes.get(columnName), "true", "true", null, null, null, null, null);
        }
      }
    }

    // Add the membership columns for leads
    if (!useBulkApi
            && tl.equals("leads")) {
      // Nine membership fields, whose types are in the parallel columnTypes array. The two arrays
      // must keep the same length and order.
      String[] columns = {"acquiredBy", "isExhausted", "membershipDate", "nurtureCadence", "progressionStatus", "reachedSuccess", "reachedSuccessDate", "stream", "updatedAt"};
      String[] columnTypes = {"string", "boolean", "datetime", "string", "string", "boolean", "datetime", "string", "datetime"};
      for (int i = 0; i < columns.length; i++) {
        // Example: acquiredBy becomes the column MembershipAcquiredBy, with xpath
        // membership/acquiredBy.
        String columnName = "Membership" + StringUtils.capitalize(columns[i].substring(0, 1)) + columns[i].substring(1);
        addColumn(tableName, columnName, "false", "false", "true", "This is a generated column, that is only available when filtering by ProgramId.",
                "true", columnTypes[i], "false", "false", "true", "membership/"+columns[i], "false", null, null);
      }
    }

    // Add additional objects+columns for each table for bulk extract
    if (useBulkApi && (tl.equals("leads") || tl.contains("activities"))) {
      // Add job definition columns
      String[] columns = {"JobId", "JobStatus", "CSVFile", "CreatedAtStartAt", "CreatedAtEndAt"};
      // This array runs parallel to columns: only CSVFile and the two CreatedAt filter columns are
      // pseudo columns.
      String[] pseudoColumns = {"false", "false", "true", "true", "true"};
      String[] descriptions = {"The Id of the export job.", "The status of the export job.", "The path of the downloaded CSV file.", "This is a filter column for the bulk extract API.", "This is a filter column for the bulk extract API."};
      for (int i = 0; i < columns.length; i++) {
        // Every job column is a string that is filterable, selectable and marked as a bulk API
        // column.
        addColumn(tableName, columns[i], "false", null, null, descriptions[i], null, "string", "true", "false", null, null, "true", "true", pseudoColumns[i]);
      }

      // Add columns used to filter by list membership to bulk api staging tables
      addListColumns(request, tl);
    }
  }

  /**
   * Registers the paths to read, then gets the describe JSON either by parsing the ResponseData
   * parameter in place or by invoking a connection with this object as listener.
   */
  private void fetchDescribe(AdoRequest request, String url, String path) throws MarketoException {
    MarketoException handledException = null;
    ArrayList paths = new ArrayList();
    paths.add(path); // Response data path(s) to read values from during the buffer read process
    // Error blocks are read too, so processRecord can build lastError from the code and message.
    paths.add("/json/errors");
    jsonReader.readPaths(responsePaths, paths, true);
    // A non-empty ResponseData parameter replaces the network call, so no URL or token is used.
    if (!StringUtils.isEmpty(request.getParameter("ResponseData"))) {
      jsonReader.parse(request.getParameter("ResponseData"));
      jsonReader.read();
    } else {
      metadata.setUrl(url);
      metadata.setCharset("UTF-8");
      metadata.setContentType("application/x-www-form-urlencoded");
      // The token comes from the token request parameter and is sent as a Bearer authorization
      // header.
      metadata.setHeader("Authorization", "Bearer " + request.getParameter("token"));
      metadata.setFollowRedirects(true);
      connection = new SoapInvoker(metadata);
      connection.setListener(this);
      // A failure from invoke is held rather than thrown, so close always runs first. handleError
      // then receives it, or null on success.
      try {
        connection.invoke();
      } catch (MarketoException ex) {
        handledException = ex;
      } finally {
        connection.close();
      }
      handleError(request, handledException);
    }
  }

  /**
   * In bulk mode only leads get list filters; activity tables get none here.
   */
  private void addListColumns(AdoRequest request, String tl) throws MarketoException {
    if (tl.equals("leads")) {
      // Add the static list and smart list filter columns
      String[] columns = {"StaticListName", "StaticListId", "SmartListName", "SmartListId"};
      for (int i = 0; i < columns.length; i++) {
        // Each column is filterable and filter-only, and its type is datetime only when its name
        // ends in at.
        addColumn(tl, columns[i], "false", "false", null, "This is a filter column for the bulk extract API.", null, columns[i].toLowerCase().endsWith("at") ? "datetime" : "string", "true", "true", null, null, null, null, null);
      }
    }
  }

  /**
   * Processes a single record.  Response is the schema definition record row that will
   * be returned to the driver.
   *
   * @param request
   */
  @Override
  public void processRecord(AdoRequest request) throws MarketoException {
    // When hasError is set, the record is kept as errorResponse instead of being turned into a
    // schema row.
    if (hasError) {
      this.errorResponse = request.getResponse(); // Use as the output record
    } else {
      ResponseContext response = request.getResponse();
      // If the success flag is not true, lastError is recorded and no row is written. A missing
      // error code becomes 99999 with a generic message.
      if (!StringUtils.toBoolean(response.getString("requestsuccess"), false)) {
        errorCode = StringUtils.defaultIfEmpty(response.getString("errorcode"), "");
        String errorMessage = response.getString("errormessage");
        if (StringUtils.isEmpty(errorCode)) {
          errorCode = "99999";
          errorMessage = "Unknown error, invalid response data likely.";
        }
        lastError = new MarketoException("MarketoOpsReceiveData", "Marketo Request Failed - " + errorCode + ": " + errorMessage);
      } else {

        // Activity describes list types rather than fields, so they take a separate path.
        if (StringUtils.containsIgnoreCase(entityName, "activities")) {
          processActivityTypes(request);
        } else {

          // Indexes are resolved on the first field record and reused for later records, which
          // share its layout.
          if (nameIndex < 0) {
            nameIndex = response.columnIndex("name");
          }
          if (updateableIndex < 0) {
            updateableIndex = response.columnIndex("updateable");
          }
          if (dataTypeIndex < 0) {
            dataTypeIndex = response.columnIndex("datatype");
          }

          if (lengthIndex < 0) {
            lengthIndex = response.columnIndex("length");
          }

          if (descriptionIndex < 0) {
            descriptionIndex = response.columnIndex("description");
          }

          if (dedupeIndex < 0) {
            dedupeIndex = response.columnIndex("dedupefields");
          }

          // Load the list of dedupe columns the first time through
          if (!dedupeLoaded) {
            // The dedupe list is copied on the first record only. A count of 0 gives an empty
            // array, which the later length checks allow.
            int cnt = response.count(dedupeIndex);
            dedupeFields = new String[cnt];
            for (int i = 0; i < cnt; i++) {
              dedupeFields[i] = response.getString(dedupeIndex, i);
            }
            dedupeLoaded = true;
          }

          String DataType;
          String Name = response.getString(nameIndex);
          // The key column is taken from the response only when it is not already set; for leads
          // it is already id.
          if(StringUtils.isEmpty(keyColumn)) {
            keyColumn = StringUtils.defaultIfEmpty(response.getString("keycolumn"), "");
          }
          String isReadOnly;
          // Dedupe fields stay writable even if the API marks them not updateable. Otherwise
          // IsReadOnly is the inverse of updateable and defaults to read-only when the value is
          // missing. Example: updateable true gives IsReadOnly false.
          if(dedupeFields.length > 0  && StringUtils.arrayContains(dedupeFields, Name)) {
            isReadOnly = "false"; // allow updates to field if it's part of the dedupe list
          } else {
            isReadOnly = (StringUtils.toBoolean(response.getString(updateableIndex), false)) ? "false" : "true";
          }
          // For programs, each dedupe field becomes keyColumn when it is reached, before IsKey is
          // computed, so it is flagged as a key.
          if(StringUtils.containsIgnoreCase(entityName, "programs")) {
            if(dedupeFields.length > 0 && StringUtils.arrayContains(dedupeFields, Name)) {
              keyColumn = Name; // set the key column for Program objects to the dedupe field.
            }
          }
          // Records without a name write nothing.
          if (!StringUtils.isEmpty(Name)) {
            if (StringUtils.containsIgnoreCase(entityName, "namedaccounts") && Name.equalsIgnoreCase("CrmGuid")) {
              return; // skip the CrmGuid column for named accounts.
            }
            // Column names get an upper-case first letter, so firstName becomes FirstName.
            // other:apiname keeps the API spelling.
            request.setField("ColumnName", Character.toUpperCase(Name.charAt(0)) + Name.substring(1));
            request.setField("TableName", tableName);
            request.setField("IsKey", (Name.equalsIgnoreCase(keyColumn)) ? "true" : "false");
            request.setField("Required", "false");
            request.setField("IsReadOnly", isReadOnly);
            request.setField("IsNullable", "true");
            request.setField("BaseCatalogName", catalogName);
            request.setField("BaseSchemaName", schemaName);
            request.setField("Description", StringUtils.defaultIfEmpty(response.getString(descriptionIndex), "This is a generated column, no description is available."));
            request.setField("@isschema", "true");
            request.setField("other:apiname", Name);
            // mapDataType reads lengthIndex on this same response, so a reference field with no
            // length maps to integer.
            DataType = mapDataType(response.getString(dataTypeIndex).toLowerCase(), request);
            request.setField("DataTypeName", DataType);
            // The API length becomes ColumnSize unless UseDefaultColumnSizes is on or the length
            // is empty.
            if (!useDefaultColumnSizes && !StringUtils.isEmpty(response.getString(lengthIndex))) {
              request.setField("ColumnSize", response.getString(lengthIndex));  // Use the API Length value for the ColumnSize
            }
            // A string key column gets ColumnSize 255 whatever the API length is.
            if (StringUtils.containsIgnoreCase(request.getResponse().getString("IsKey"), "true")
                    && StringUtils.containsIgnoreCase(request.getResponse().getString("DataTypeName"), "string")) {
              request.setField("ColumnSize", "255"); // Assign string key columns a size of 255
            }

            // Set server side filtering flags
            if (filterOnlyFlags.containsKey(Name.toLowerCase())) {
              request.setField("other:filterable", "true");
              if (filterOnlyFlags.get(Name.toLowerCase())) {
                request.setField("other:filteronly", "true");
              }
            }

            // Identify fields that are involved in relationships and record the referenced object and field.
            for (int i = 0; i < response.count("relationshipfield"); i++) {
              String relFld = response.getString("relationshipfield", i);
              if (Name.equalsIgnoreCase(relFld)) {
                request.setField("other:relationshiptype", response.getString("relationshiptype", i));
                String relatedObject = response.getString("relatedobjectname", i);
                String relatedField = StringUtils.replace(response.getString("relatedobjectfield", i), " ", "");
                // Example: related object 'Custom My Car_c' with field 'car Id' gives
                // CustomObject_My_Car.carId, while 'Lead' with 'Email Address' gives Leads.Email.
                if(StringUtils.startsWithIgnoreCase(relatedObject, "custom ", true)) {
                  relatedObject = relatedObject.substring(7);
                }
                if(StringUtils.endsWithIgnoreCase(relatedObject, "_c", true)) {
                  relatedObject = "CustomObject_" + StringUtils.replace(relatedObject.substring(0, relatedObject.length() - 2), " ", "_");
                } else if(StringUtils.containsIgnoreCase(relatedObject, "lead")) {
                  relatedObject = "Leads";
                  if(StringUtils.containsIgnoreCase(relatedField, "emailaddress")) {
                    relatedField = "Email"; // map the email address field to email for leads
                  }
                }
                request.setField("references", relatedObject + "." + relatedField); // combine the fields
              }
            }

            // Determine if filtering is allowed on the target field, if so, flag the column with a filter indicator
            for (int i = 0; i < response.count("filterablecolumns"); i++) {
              String col = response.getString("filterablecolumns", i);
              if (Name.equalsIgnoreCase(col)) {
                request.setField("other:filterable", "true");
              }
            }

            // Role columns on the opportunityroles table are not filterable.
            if (isOpportunityRoles && StringUtils.containsIgnoreCase(Name, "role")) {
              request.setField("other:filterable", "false");
            }

            // Mark dedupe fields
            for (int i = 0; i < response.count("dedupefields"); i++) {
              String col = response.getString("dedupefields", i);
              if (Name.equalsIgnoreCase(col)) {
                request.setField("other:isdedupefield", "true");
              }
            }
            // Commits the row. The early return for CrmGuid skips this step, so that column never
            // appears for named accounts.
            request.commit();
          }
        }
      }
    }
  }

  /**
   * Runs only for the activity type whose name matches tableName. It writes the surviving staged
   * columns first, then the primary attribute and its value column, then each attribute; records
   * for other types write nothing.
   */
  private void processActivityTypes(AdoRequest request) throws MarketoException {
    // Example: type name 'Add to List' gives activities_addtolist, which is compared with
    // tableName lowercased. A missing name gives just activities_.
    String tbl = "activities_" + StringUtils.replace(StringUtils.defaultIfEmpty(request.getResponse().getString("tablename"), ""), " ", "").toLowerCase();
    // Determine if the table matches the specified table
    if (tableName.toLowerCase().equals(tbl)) {
      // Save a copy of the activity type record so its attributes can be read
      ResponseContext tmpCtxt = request.newRecord();
      tmpCtxt.setPending(true);
      tmpCtxt.getString(request.getResponse().getEndpoint());
      StringUtils.copyRecord(request.getResponse(), tmpCtxt, false); // copy the response into the saved record.
      // Spaces are stripped from the primary attribute name, so 'List Id' becomes ListId.
      String primaryColumn = StringUtils.replace(tmpCtxt.getString("primarycolumn"), " ", "");
      // Indexes are re-read from the copy, overwriting the values cached for field records.
      nameIndex = tmpCtxt.columnIndex("name");
      dataTypeIndex = tmpCtxt.columnIndex("datatype");
      dedupeIndex = tmpCtxt.columnIndex("dedupefields");

      // Drop staged columns that the activity type defines itself
      if(!StringUtils.isEmpty(primaryColumn)) {
        if(primaryColumn.equalsIgnoreCase("ListId")) { // remove ListId filter if there is another ListId column
          filterColumnTypes.remove("ListId");
        }
        // Staged columns are removed by lowercase name, so the type's own definition is written in
        // place of the staged one.
        if (columnDefinitions.containsKey(primaryColumn.toLowerCase())) {
          columnDefinitions.remove(primaryColumn.toLowerCase());
          columnOrder.remove(primaryColumn.toLowerCase());
        }
      }
      // The same removal is done for each attribute, after stripping spaces from its name.
      for (int i = 0; i < tmpCtxt.count(nameIndex); i++) {
        String colName = StringUtils.replace(tmpCtxt.getString(nameIndex, i), " ", "");
        if(colName.equalsIgnoreCase("ListId")) { // remove ListId filter if there is another ListId column
          filterColumnTypes.remove("ListId");
        }
        if (columnDefinitions.containsKey(colName.toLowerCase())) {
          columnDefinitions.remove(colName.toLowerCase());
          columnOrder.remove(colName.toLowerCase());
        }
      }

      // Remaining staged columns are written in staging order, e.g. ActivityId, LeadId,
      // ActivityDate, CampaignId when none is overridden.
      for (String key : columnOrder) {
        ResponseContext rc = columnDefinitions.get(key);
        StringUtils.copyRecord(rc, request.getResponse(), false); // copy the staged column into the target record.
        request.commit();
      }
      // Now the header and value records.
      ResponseContext primaryCtxt = request.newRecord();
      primaryCtxt.setPending(true);
      primaryCtxt.getString(request.getResponse().getEndpoint());
      // Without a primary attribute, neither the primary column nor the value column is written.
      if (!StringUtils.isEmpty(primaryColumn)) {
        String Name = primaryColumn;
        String DataType = StringUtils.defaultIfEmpty(tmpCtxt.getString("primarydatatype"), "string");
        // Report DeleteInMarketo on the deleteleadfromsfdc activity as a string
        if (tbl.equals("activities_deleteleadfromsfdc") && DataType.equals("boolean") && Name.toLowerCase().equals("deleteinmarketo")) {
          DataType = "string";
        }
        // The column takes the primary attribute's name but reads its data from
        // primaryAttributeValueId.
        primaryCtxt.put("ColumnName", Name);
        primaryCtxt.put("TableName", tableName);
        primaryCtxt.put("IsKey", "false");
        primaryCtxt.put("Required", "false");
        primaryCtxt.put("IsReadOnly", "false");
        primaryCtxt.put("IsNullable", "true");
        primaryCtxt.put("Description", "This is a generated column, no description is available.");
        primaryCtxt.put("@isschema", "true");
        primaryCtxt.put("DataTypeName", DataType);
        request.setField("BaseCatalogName", catalogName);
        request.setField("BaseSchemaName", schemaName);
        primaryCtxt.put("other:apiname", "primaryAttributeValueId");
        primaryCtxt.put("other:filterable", "false");
        primaryCtxt.put("other:filteronly", "false");
        primaryCtxt.put("other:xpath", "primaryAttributeValueId");
        StringUtils.copyRecord(primaryCtxt, request.getResponse(), false);
        request.commit();

        // Finally, the value field if a primary field exists
        ResponseContext valueCtxt = request.newRecord();
        valueCtxt.setPending(true);
        valueCtxt.getString(request.getResponse().getEndpoint());
        // Example: primary column ListId gives a string column ListIdValue, read from
        // primaryAttributeValue.
        valueCtxt.put("ColumnName", primaryColumn + "Value");
        valueCtxt.put("TableName", tableName);
        valueCtxt.put("IsKey", "false");
        valueCtxt.put("Required", "true");
        valueCtxt.put("IsReadOnly", "false");
        valueCtxt.put("IsNullable", "true");
        valueCtxt.put("Description", "This is a generated column, no description is available.");
        valueCtxt.put("@isschema", "true");
        request.setField("BaseCatalogName", catalogName);
        request.setField("BaseSchemaName", schemaName);
        valueCtxt.put("DataTypeName", "string");
        valueCtxt.put("other:apiname", "primaryAttributeValue");
        valueCtxt.put("other:filterable", "false");
        valueCtxt.put("other:filteronly", "false");
        valueCtxt.put("other:xpath", "primaryAttributeValue");
        StringUtils.copyRecord(valueCtxt, request.getResponse(), false);
        request.commit();
      }

      // Finally, write the remaining columns for the table to the schema.
      nameIndex = tmpCtxt.columnIndex("name");
      dataTypeIndex = tmpCtxt.columnIndex("datatype");
      // Each attribute becomes a column named without spaces, while other:attribName keeps the
      // original name. A missing data type defaults to string.
      for (int i = 0; i < tmpCtxt.count(nameIndex); i++) {
        String attribName = tmpCtxt.getString(nameIndex, i);
        String Name = StringUtils.replace(attribName, " ", "");
        ResponseContext columnCtxt = request.newRecord();
        columnCtxt.setPending(true);
        columnCtxt.getString(request.getResponse().getEndpoint());
        columnCtxt.put("ColumnName", Name);
        columnCtxt.put("TableName", tableName);
        columnCtxt.put("IsKey", "false");
        columnCtxt.put("Required", "false");
        columnCtxt.put("IsReadOnly", "false");
        columnCtxt.put("IsNullable", "true");
        columnCtxt.put("Description", "This is a generated column, no description is available.");
        columnCtxt.put("@isschema", "true");
        request.setField("BaseCatalogName", catalogName);
        request.setField("BaseSchemaName", schemaName);
        columnCtxt.put("DataTypeName", StringUtils.defaultIfEmpty(tmpCtxt.getString(dataTypeIndex, i), "string"));
        columnCtxt.put("other:filterable", "false");
        columnCtxt.put("other:filteronly", "false");
        columnCtxt.put("other:attribName", attribName);
        StringUtils.copyRecord(columnCtxt, request.getResponse(), false);
        request.commit();
      }
    }
  }

  @Override
  public void onBatchComplete(ArrayList<ResponseContext> arrayList) {
  }

  /**
   * Shorthand overload that writes the row without an other:apiname.
   */
  private void addColumn(String tableName, String columnName, String isKey, String required, String isReadOnly,
                         String description, String isSchema, String dataType, String filterable, String filterOnly, String nullable,
                         String xPath, String selectable, String bulkApiColumn, String pseudoColumn) throws MarketoException {
    addColumn(tableName, columnName, isKey, required, isReadOnly, description, isSchema, dataType, filterable, filterOnly, nullable, xPath, selectable, bulkApiColumn, pseudoColumn, null);
  }

  /**
   * Adds a column to the schema table
   *
   * @param tableName  The name of the table.
   * @param columnName The name of the table column.
   * @param isKey      The key column flag.
   * @param required   Indicates that the column is required.
   * @param isReadOnly Indicates that the column is readonly.
   * @param description A description for the column.
   * @param isSchema The schema flag of the column.
   * @param dataType The stream data type.
   * @param filterable Filterable flag.
   * @param filterOnly Filter only flag.
   * @param nullable Nullable flag.
   * @param xPath XPATH definition.
   * @param selectable Selectable flag.
   * @throws MarketoException
   */
  private void addColumn(String tableName, String columnName, String isKey, String required, String isReadOnly,
                         String description, String isSchema, String dataType, String filterable, String filterOnly, String nullable,
                         String xPath, String selectable, String bulkApiColumn, String pseudoColumn, String apiName) throws MarketoException {
    // Writes one schema row on settings. An optional argument that is null or empty is not set by
    // this call. isSchema is written to @isschema and description to Description.
    settings.setField("BaseCatalogName", catalogName);
    settings.setField("BaseSchemaName", schemaName);
    settings.setField("TableName", tableName);
    settings.setField("ColumnName", columnName);
    settings.setField("DataTypeName", dataType);
    if (!StringUtils.isEmpty(isKey)) {
      settings.setField("IsKey", isKey);
    }
    if (!StringUtils.isEmpty(required)) {
      settings.setField("Required", required);
    }
    if (!StringUtils.isEmpty(isReadOnly)) {
      settings.setField("IsReadOnly", isReadOnly);
    }
    if (!StringUtils.isEmpty(description)) {
      settings.setField("Description", description);
    }
    if (!StringUtils.isEmpty(isSchema)) {
      settings.setField("@isschema", isSchema);
    }
    if (!StringUtils.isEmpty(filterable)) {
      settings.setField("other:filterable", filterable);
    }
    if (!StringUtils.isEmpty(filterOnly)) {
      settings.setField("other:filteronly", filterOnly);
    }
    if (!StringUtils.isEmpty(nullable)) {
      settings.setField("IsNullable", nullable);
    }
    if (!StringUtils.isEmpty(xPath)) {
      settings.setField("other:xpath", xPath);
    }
    if (!StringUtils.isEmpty(selectable)) {
      settings.setField("other:selectable", selectable);
    }
    if (!StringUtils.isEmpty(bulkApiColumn)) {
      settings.setField("other:BulkAPIColumn", bulkApiColumn);
    }
    if (!StringUtils.isEmpty(pseudoColumn)) {
      settings.setField("IsPseudoColumn", pseudoColumn);
    }
    if (!StringUtils.isEmpty(apiName)) {
      settings.setField("other:apiname", apiName);
    }
    // Each call commits exactly one row, so the order of calls fixes the order of rows.
    settings.commit();
  }

  /**
   * Maps API types to schema types: percent and float to double, currency to decimal, integer and
   * score to integer, and reference to integer only when the current record has no length. Any
   * other value maps to string.
   */
  private String mapDataType(String apiType, AdoRequest request) throws MarketoException {
    String dataType;
    if (apiType.equals("percent") || apiType.equals("float")) {
      dataType = "double";
    } else if (apiType.equals("currency")) {
      dataType = "decimal";
    } else if (apiType.equals("integer") || apiType.equals("score")) {
      dataType = "integer";
    } else if (apiType.equals("boolean")) {
      dataType = "boolean";
    } else if (apiType.equals("date")) {
      dataType = "date";
    } else if (apiType.equals("datetime")) {
      dataType = "datetime";
    } else if (apiType.equals("reference") && StringUtils.isEmpty(request.getResponse().getString(lengthIndex))) {
      dataType = "integer"; // references without a length are integers
    } else {
      dataType = "string"; // types that aren't explicitly handled are string types
    }
    return dataType;
  }

  /**
   * Stages a column definition that is written with the columns of the matching activity type.
   *
   * @param tableName
   * @param columnName
   * @param isKey
   * @param required
   * @param isReadOnly
   * @param description
   * @param dataType
   * @param columnSize
   * @param apiName
   * @param xPath
   * @param filterable
   */
  private void stageColumn(String tableName, String columnName, String isKey, String required, String isReadOnly, String description, String dataType, String columnSize, String apiName, String xPath, String filterable) throws MarketoException {
    // The record is held pending rather than committed, so it is written only if
    // processActivityTypes copies it out.
    ResponseContext tmp = settings.newRecord();
    tmp.setPending(true);
    tmp.put("BaseSchemaName", schemaName);
    tmp.put("BaseCatalogName", catalogName);
    tmp.put("ColumnName", columnName);
    tmp.put("TableName", tableName);
    tmp.put("IsReadOnly", isReadOnly);
    tmp.put("Description", description);
    tmp.put("@isschema", "true");
    tmp.put("DataTypeName", dataType);
    tmp.put("other:apiname", apiName);
    if (!StringUtils.isEmpty(isKey)) {
      tmp.put("IsKey", isKey);
    }
    if (!StringUtils.isEmpty(columnSize)) {
      tmp.put("ColumnSize", columnSize);
    }
    if (!StringUtils.isEmpty(required)) {
      tmp.put("Required", required);
    }
    if (!StringUtils.isEmpty(xPath)) {
      tmp.put("other:xpath", xPath);
    }
    if (!StringUtils.isEmpty(filterable)) {
      tmp.put("other:filterable", filterable);
    }
    // The key also goes into columnOrder, which fixes the order in which staged rows are written.
    columnDefinitions.put(StringUtils.normalizeKey(columnName), tmp);
    columnOrder.add(StringUtils.normalizeKey(columnName));
  }
}
