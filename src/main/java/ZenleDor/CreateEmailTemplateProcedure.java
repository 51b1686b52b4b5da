package ZenleDor;

/**
 * CREATEEMAILTEMPLATE: creates the email template Name in the folder FolderId (of FolderType,
 * Folder by default), with Description, from the file at File or else the text Content. One row:
 * the new template.
 */
public class CreateEmailTemplateProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String name = params.getValue("Name");
		String folderId = params.getValue("FolderId");
		if (StringUtils.isBlank(name) || StringUtils.isBlank(folderId))
			throw new OperationException("CreateEmailTemplate", "Name and FolderId are required to perform this operation.");
		requestBuilder.add("QueryParamName", "name");
		requestBuilder.add("QueryParamValue", name);
		JsonBuilder folder = new JsonBuilder();
		folder.put("/json/id", folderId, JsonValueType.NUMBER);
		folder.put("/json/type", StringUtils.valueOrDefault(params.getValue("FolderType"), "Folder"), JsonValueType.STRING);
		requestBuilder.add("QueryParamName", "folder");
		requestBuilder.add("QueryParamValue", folder.toString());
		if (!StringUtils.isEmpty(params.getValue("Description"))) {
			requestBuilder.add("QueryParamName", "description");
			requestBuilder.add("QueryParamValue", params.getValue("Description"));
		}
		UpdateEmailFullContentProcedure.addContent(context, requestBuilder);
		requestBuilder.set("ParentObject", "asset");
		requestBuilder.set("Resource", "emailTemplates.json");
		context.dispatch(new MarketoSendData(), requestBuilder);
	}
}
