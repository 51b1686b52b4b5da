/*
 * Uploads a file through the asset files.json resource. execute reads the file, name and optional
 * settings from the context, turns them into paired query parameters and sends them. processRow
 * reports the new id of each response row that has one.
 */
package ZenleDor;

public class MarketoFileInsert extends BaseExtractor implements AdoStatement, AdoCommand {
    @Override
    public String getDataKey() {
        return "";
    }

    @Override
    public void execute(AdoRequest request) throws MarketoException {
        this.prepare(request);
        // prepare runs first, so these entries replace any same-named values it set.
        this.parameters.put("ParentObject", "asset");
        this.parameters.put("Resource", "files.json");
        String file = this.context.getParameter("File");
        String name = this.context.getParameter("Name");
        String description = this.context.getParameter("Description");
        String folderId = this.context.getParameter("FolderId");
        String folderType = this.context.getParameter("FolderType");
        String insertOnly = this.context.getParameter("insertOnly");
        // Each QueryParamName is followed by its QueryParamValue, so the two lists stay aligned by
        // position. File and name are always added, even when null.
        this.parameters.add("QueryParamName", "file");
        this.parameters.add("QueryParamValue", file);
        this.parameters.add("QueryParamName", "name");
        this.parameters.add("QueryParamValue", name);
        if (!StringUtil.isEmpty(description)) {
            this.parameters.add("QueryParamName", "description");
            this.parameters.add("QueryParamValue", description);
        }

        this.parameters.set("doNotUseVectorItem", "false");
        if (folderId != null) {
            // A folder id without a type defaults the type to Folder. The root value is
            // unformatted JSON, with the id written as a number and the type as a string.
            if (folderType == null) {
                folderType = "Folder";
            }

            JsonBuilder root = new JsonBuilder();
            root.setFormatted(false);
            root.put("/json/id", folderId, JsonValueType.NUMBER);
            root.put("/json/type", folderType, JsonValueType.STRING);
            this.parameters.add("QueryParamName", "root");
            this.parameters.add("QueryParamValue", root.toString());
        }

        if (!StringUtil.isEmpty(insertOnly)) {
            this.parameters.add("QueryParamName", "insertOnly");
            this.parameters.add("QueryParamValue", insertOnly);
        }

        this.context.send(new MarketoSendData(), this.parameters, this);
    }

    @Override
    public void processRow(ResponseContext row) throws MarketoException {
        // A response row without an id produces no output row.
        if (!StringUtil.isEmpty(row.get("id"))) {
            this.context.setOutput("Id", row.get("id"));
            this.context.commitRow();
        }

    }
}
