package ZenleDor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * UPDATEEMAILFULLCONTENT: replaces the whole HTML of the email EmailId with the file at File, or
 * else with the text Content. The template procedures do the same for their asset, naming its id
 * input and resource in the constructor. One row with the asset's id.
 */
public class UpdateEmailFullContentProcedure extends BaseOperation implements OperationInterface {
	private final String idName;
	private final String resource;

	public UpdateEmailFullContentProcedure() {
		this("EmailId", "email/%s/fullContent.json");
	}

	protected UpdateEmailFullContentProcedure(String idName, String resource) {
		this.idName = idName;
		this.resource = resource;
	}

	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String id = params.getValue(idName);
		if (StringUtils.isBlank(id))
			throw new OperationException(getClass().getSimpleName(), idName + " is required to perform this operation.");
		addContent(context, requestBuilder);
		requestBuilder.set("ParentObject", "asset");
		requestBuilder.set("Resource", String.format(resource, id));
		context.dispatch(new MarketoSendData(), requestBuilder);
	}

	/** Adds the content part: the file at File, else the text Content (one of them is required). */
	static void addContent(RequestContext context, ResponseContext request) {
		if (StringUtils.isEmpty(context.getParameter("File"))) {
			String content = context.getParameter("Content");
			if (StringUtils.isEmpty(content))
				throw new OperationException("Content", "File or Content is required to perform this operation.");
			context.setProperty("stream:Content", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
		}
		request.add("QueryParamName", "content");
		request.add("QueryParamValue", "content.html");
	}
}
