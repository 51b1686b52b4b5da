/*
 * Builds a merge call for the winning lead from the request parameters and sends it through the
 * context's dispatch as an INSERT. After the dispatch returns, it emits the single result row.
 */
package ZenleDor;

/**
 * MERGELEAD: merges the leads LosingLeadIds (a comma list) into WinningLeadId, also in the CRM
 * when MergeInCRM is true. One row, Success=true.
 */
public class MergeLeadProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String winner = params.getValue("WinningLeadId");
		String losers = params.getValue("LosingLeadIds");
		if (StringUtils.isBlank(winner) || StringUtils.isBlank(losers))
			throw new OperationException("MergeLead", "WinningLeadId and LosingLeadIds are required to perform this operation.");
		requestBuilder.set("Operation", "INSERT");
		requestBuilder.set("Resource", "leads/" + winner + "/merge.json");
		requestBuilder.add("QueryParamName", "leadIds");
		// Spaces are stripped before encoding, so "1, 2" is sent as the list 1,2.
		requestBuilder.add("QueryParamValue", StringUtils.encode(losers.replace(" ", ""), false));
		// mergeInCRM is added to the query only when the parameter is set; otherwise the query
		// leaves it out.
		if (!StringUtils.isEmpty(params.getValue("MergeInCRM"))) {
			requestBuilder.add("QueryParamName", "mergeInCRM");
			requestBuilder.add("QueryParamValue", params.getValue("MergeInCRM"));
		}
		context.dispatch(new ImportRequest(), requestBuilder);
		context.setField("Success", "true");
		context.flush();
	}
}
