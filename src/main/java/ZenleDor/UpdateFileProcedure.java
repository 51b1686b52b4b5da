package ZenleDor;

/**
 * UPDATEFILE: replaces the content of the file asset FileId with the file at File. One row: the
 * file asset.
 */
public class UpdateFileProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String fileId = params.getValue("FileId");
		String file = params.getValue("File");
		if (StringUtils.isBlank(fileId) || StringUtils.isBlank(file))
			throw new OperationException("UpdateFile", "FileId and File are required to perform this operation.");
		requestBuilder.set("ParentObject", "asset");
		requestBuilder.set("Resource", "file/" + fileId + "/content.json");
		requestBuilder.add("QueryParamName", "file");
		requestBuilder.add("QueryParamValue", file);
		context.dispatch(new MarketoSendData(), requestBuilder);
	}
}
