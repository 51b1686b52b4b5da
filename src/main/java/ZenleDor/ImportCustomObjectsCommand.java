/*
 * Runs the custom-object import actions against a REST-style resource: start an import from a
 * delimited file, fetch a batch's status, or fetch its failures or warnings file. execute picks
 * the action from the Action parameter and fills the shared settings with the resource path and
 * options. It then hands off to context.send with this object as the callback. onResponse is
 * called afterwards, copies downloaded file data into FileData, trims the session values to the
 * action's output fields and finishes the context. Both action and selectedFields are set in
 * execute and read in onResponse, so execute must run first.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportCustomObjectsCommand extends BaseOperation implements OperationInterface, RequestInterface
{
    @Override
    public void execute(RequestContext request) throws OperationException
    {
        // init must run before anything else here, because settings, resources and context are
        // used straight after it.
        init(request);

        String operationName = request.getParam("operationName");
        resources.setConstraint(request.getParam("constraintType"), operationName);

        if (request.getStream("stream:FileStream") != null)
        {
            // Set only when the request carries a file stream.
            settings.put("AddStreamtoSettings", "true");
        }

        settings.put("UseBulk", "TRUE");

        action = parseAction(context.getParam("Action"));
        // Output fields are resolved before the action is validated, so they are looked up even
        // for an unknown action.
        selectedFields = getActionFields(request, action);
    
        if (action == ImportAction.IMPORT) {
            settings.put("Operation", "INSERT");
            settings.put("Resource", "customobjects/" + 
                getTableApiName(request) + "/import.json");
            String file = context.getParam("File");
            String format;
            try {
                // An explicit Format wins over the file's extension. If that lookup throws, the
                // raw Format parameter is used as it is.
                format = StringUtils.trim(StringUtils.firstNonEmpty(context.getParam("Format"), 
                    StringUtils.getExtension(file)));
            } catch (Exception e) {
                format = context.getParam("Format");
            }
            // The check is a substring test made before the dot is stripped, so ".csv" and "csv"
            // both pass, and "xlsx" is rejected with the file name in the message.
            if (!format.contains("csv") && !format.contains("tsv") && 
                !format.contains("ssv")) {
                throw new OperationException("ImportCustomObjects",
                    "The " + file + " is not supported. You should specify a CSV, TSV or SSV delimited text file.");
            }
            // A format taken from an extension such as ".tsv" becomes "tsv" before it is sent as
            // the format query value.
            if (format.startsWith(".")) {
                format = format.substring(1);
            }
            // The file query pair is added only when the context's file parameter is non-empty,
            // while the format pair is always added.
            if (!StringUtils.isEmpty(context.getParam("file"))) {
                settings.putQuery("QueryParamName", "file");
                settings.putQuery("QueryParamValue", file);
            }
            settings.putQuery("QueryParamName", "format");
            settings.putQuery("QueryParamValue", format);
		
            context.send(new MarketoSendDataOperation(), settings, this);
        }
        else if (action == ImportAction.GetStatus)
        {
            // BatchId is inserted into the path as it is, for example batch 42 on table API name x
            // gives customobjects/x/import/42/status.json.
            String batchId = context.getParam("BatchId");
            settings.put("Resource", "customobjects/" + getTableApiName(request) + 
                "/import/" + batchId + "/status.json");
        
            context.send(new StatusRequest(), settings, this);
        }
        else if (action == ImportAction.GetFailuresFile || 
            action == ImportAction.GetWarningsFile)
        {
            String batchId = context.getParam("BatchId");
            if (action == ImportAction.GetFailuresFile)
            {
                settings.put("Resource", "customobjects/" + getTableApiName(request) + 
                    "/import/" + batchId + "/failures.json");
            }
            else
            {
                settings.put("Resource", "customobjects/" + getTableApiName(request) + 
                    "/import/" +  batchId + "/warnings.json");
            }
            
            // With a FilePath the response is saved to that file; without one, response parsing is
            // turned off so the raw data is left in ResponseData for onResponse.
            if (!StringUtils.isEmpty(context.getParam("FilePath")))
            {
                settings.put("SaveDataFile", context.getParam("FilePath"));
            }
            else
            {
                settings.put("ParseResponse", "FALSE");
            }
            
            context.send(new StatusRequest(), settings, this);
        }
        else
        {
            throw new OperationException("ImportCustomObjects", 
                "Invalid action value specified.");
        }
    }
    
    @Override
    public void onResponse(ResponseContext response) throws OperationException
    {
        // For failures and warnings, a non-empty ResponseData is copied into FileData.
        if ((action == ImportAction.GetFailuresFile || 
            action == ImportAction.GetWarningsFile) && 
            !StringUtils.isEmpty(response.get("ResponseData")))
        {
            response.put("FileData", response.get("ResponseData"));
        }
        
        if (action != ImportAction.NONE)
        {
            // Keeps only the action's output fields in the session map. For example, {a=1, b=2,
            // c=3} with selectedFields [a, c] becomes {a=1, c=3}. A selected field that is absent
            // is stored with a null value, and a non-Integer value makes the cast throw.
            HashMap m = context.getSession().getValues();
            Integer[] values = new Integer[selectedFields.length];
            for (int i = 0; i < selectedFields.length; i++)
            {
                values[i] = (Integer)m.get(selectedFields[i]);
            }
            m.clear();
            for (int i = 0; i < values.length; i++)
            {
                m.put(selectedFields[i], values[i]);
            }
        }
        context.finish();
    }
    
    @Override
    public String getOperationName()
    {
        // This command reports no operation name.
        return null;
    }
    
    /**
     * Reads the object API name from the other:objectname property of the table named by the
     * tablename parameter. It throws when the table is not found or the property is empty.
     */
    private static String getTableApiName(RequestContext request) throws OperationException
    {
        String tableName = request.getParam("tablename");
        TableMatch table = ConnectionUtil.findTable(request, tableName, true);
        if (table == null || 
            StringUtils.isEmpty(table.getProperty("other:objectname")))
        {
            throw new OperationException("ImportCustomObjects",
                "Could not find the API name for the " + tableName + " table!");
        }
        return table.getProperty("other:objectname");
    }
    
    private static String[] getActionFields(RequestContext request, ImportAction action) throws OperationException
    {
        // NONE maps to no name, so the field list is then looked up with an empty action name.
        String actionName = "";
        if (action == ImportAction.IMPORT) {
            actionName = "ImportCustomObjectsFromFile";
        } else if (action == ImportAction.GetStatus) {
            actionName = "GetImportCustomObjectsStatus";
        } else if (action == ImportAction.GetFailuresFile) {
            actionName = "GetImportCustomObjectsFailures";
        } else if (action == ImportAction.GetWarningsFile) {
            actionName = "GetImportCustomObjectsWarnings";
        }
        FieldList fields = ConnectionUtil.getFieldList(request, actionName);
        ArrayList<String> list = new ArrayList<String>();
        for (ParameterInfo param : fields.getItems())
        {
            // Only parameters of kind 6 are kept, with their names trimmed, in the order the field
            // list gives them.
            if (param.getKind() == 6)
            {
                list.add(StringUtils.trim(param.getName()));
            }
        }
        return list.toArray(new String[0]);
    }
    
    /**
     * Matching ignores case. Any value that is not one of the four names gives NONE, which execute
     * rejects.
     */
    private static ImportAction parseAction(String value)
    {
        if (StringUtils.equalsIgnoreCase(value, "Import"))
        {
            return ImportAction.IMPORT;
        }
        else if (StringUtils.equalsIgnoreCase(value, "GetStatus"))
        {
            return ImportAction.GetStatus;
        }
        else if (StringUtils.equalsIgnoreCase(value, "GetFailuresFile"))
        {
            return ImportAction.GetFailuresFile;
        }
        else if (StringUtils.equalsIgnoreCase(value, "GetWarningsFile"))
        {
            return ImportAction.GetWarningsFile;
        }
        return ImportAction.NONE;
    }

    private ImportAction action;
    private String[] selectedFields;

    enum ImportAction
    {
        NONE, IMPORT, GetStatus, GetFailuresFile, GetWarningsFile
    }
}
