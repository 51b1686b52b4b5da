/*
 * Checks that LeadId and Cookie are given, sends one INSERT through ImportRequest to the lead's
 * associate.json resource with the cookie as its query parameter, and writes its row only once
 * that dispatch returns.
 */
package ZenleDor;

/**
 * ASSOCIATELEAD: associates a web-tracking Cookie with the lead LeadId. One row, Success=true.
 */
public class AssociateLeadProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String leadId = params.getValue("LeadId");
		String cookie = params.getValue("Cookie");
		if (StringUtils.isBlank(leadId) || StringUtils.isBlank(cookie))
			throw new OperationException("AssociateLead", "LeadId and Cookie are required to perform this operation.");
		requestBuilder.set("Operation", "INSERT");
		requestBuilder.set("Resource", "leads/" + leadId + "/associate.json");
		requestBuilder.add("QueryParamName", "cookie");
		// Only the cookie is encoded; the lead id goes into the resource path as given.
		requestBuilder.add("QueryParamValue", StringUtils.encode(cookie, false));
		context.dispatch(new ImportRequest(), requestBuilder);
		context.setField("Success", "true");
		context.flush();
	}
}
