/*
 * Turns an ImportLeads request into settings for a bulk call and dispatches it. execute reads the
 * Action parameter and takes one of three paths. Import sends an INSERT to leads.json, with query
 * parameters added as name and value pairs. GetStatus and the two file actions build a batch
 * resource path from BatchId and run a StatusRequest. Each dispatch passes this object, and
 * processResponse copies ResponseData into FileData before finishing the context. Exceptions from
 * a dispatch are wrapped in ActionException, and an unrecognised action raises MarketoException.
 */
package ZenleDor;

import java.io.ByteArrayInputStream;

/**
 * Operation to import leads and to query the state and result files of an import batch.
 */
public class ImportLeadsHandler extends BaseOperation implements AdoStatement, AdoCommand {

    @Override
    public String getOperationName() {
        return null;
    }

    @Override
    public void execute(AdoRequest request) throws MarketoException {

        init(request);
        // Set the operation constraint.
        String operationName = request.getParameter("operationName");
        constraints.setConstraint(request.getParameter("constraintType"), operationName);

        // If stream provided add it to settings for MarketoSendDataOperation
        if (request.getStream("stream:FileStream") != null)
            params.set("AddStreamtoSettings", "true");

        // UseBulk is set for every action, including the status and file queries, not only Import.
        params.set("UseBulk", "TRUE");

        // Select operation type.
        String action = context.getParameter("Action");
        // Action is read from context rather than request, and the match ignores case, so "import"
        // also selects this branch.
        if (StringUtils.equalsIgnoreCase(action, "Import")) {
            // Send the request to our outgoing function.
                params.set("Operation", "INSERT");
                params.set("Resource", "leads.json");

                if (!StringUtils.isEmpty(context.getParameter("file"))) {
                    // Each name is added right before its value, so the name list and the value
                    // list line up pair by pair.
                    params.add("QueryParamName", "file");
                    params.add("QueryParamValue", context.getParameter("File"));
                }
                // A table import hands its CSV over in memory (FileContent), sent under the File name.
                if (!StringUtils.isEmpty(context.getParameter("FileContent"))) {
                    params.put("File", "");
                    // The CSV text becomes a byte stream stored on the context as stream:Content.
                    context.setProperty("stream:Content", new ByteArrayInputStream(StringUtils.getBytes(context.getParameter("FileContent"))));
                }
                // format is added on every import, even when Format is empty.
                params.add("QueryParamName", "format");
                params.add("QueryParamValue", context.getParameter("Format"));
                if (!StringUtils.isEmpty(context.getParameter("LookupField"))) {
                    params.add("QueryParamName", "lookupField");
                    params.add("QueryParamValue", context.getParameter("LookupField"));
                }
                if (!StringUtils.isEmpty(context.getParameter("ListId"))) {
                    params.add("QueryParamName", "listId");
                    params.add("QueryParamValue", context.getParameter("ListId"));
                }
                if (!StringUtils.isEmpty(context.getParameter("PartitionName"))) {
                    params.add("QueryParamName", "partitionName");
                    params.add("QueryParamValue", context.getParameter("PartitionName"));
                }

                try {
                    context.execute(new MarketoSendDataOperation(), params, this);
                } catch (Exception e) {
                    throw new ActionException(e);
                }
        } else if (StringUtils.equalsIgnoreCase(action, "GetStatus")) {
            String batchId = context.getParameter("BatchId");
            // For example, BatchId 42 gives the resource leads/batch/42.json.
            params.set("Resource", "leads/batch/" + batchId + ".json");
            // Send the request to our incoming function
            try {
                context.execute(new StatusRequest(), params, this);
            } catch (Exception e) {
                throw new ActionException(e);
            }
        } else if (StringUtils.equalsIgnoreCase(action, "GetFailuresFile") || StringUtils.equalsIgnoreCase(action, "GetWarningsFile")) {
            String batchId = context.getParameter("BatchId");
            if (action.equalsIgnoreCase("GetFailuresFile")) {
                params.set("Resource", "leads/batch/" + batchId + "/failures.json");
            } else {
                params.set("Resource", "leads/batch/" + batchId + "/warnings.json");
            }
            // If FilePath is given, its value is passed on as SaveDataFile. Without it,
            // ParseResponse is set to FALSE instead.
            if (!StringUtils.isEmpty(context.getParameter("FilePath"))) {
                params.set("SaveDataFile", context.getParameter("FilePath"));
            } else {
                params.set("ParseResponse", "FALSE");
            }
            try {
                context.execute(new StatusRequest(), params, this);
            } catch (Exception e) {
                throw new ActionException(e);
            }
        } else {
            // Reached when Action is missing or matches none of the four accepted names.
            throw new MarketoException("ImportLeads", "Invalid action value specified.");
        }
    }

    @Override
    public void processResponse(RequestParams response) throws MarketoException {
        // Copy the response data into FileData when present.
        if (!StringUtils.isEmpty(response.get("ResponseData")))
            response.set("FileData", response.get("ResponseData"));
        // This runs after the dispatched request returns, and finish is its last step.
        context.setRepeatElement("json:repeatelementorder");
        context.finish();
    }
}
