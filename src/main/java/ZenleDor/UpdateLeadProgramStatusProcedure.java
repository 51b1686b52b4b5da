package ZenleDor;

/**
 * UPDATELEADPROGRAMSTATUS: sets the progression Status of the leads LeadIds (a comma list) in the
 * program ProgramId. One row per lead: its id and status, or the reason it was skipped.
 */
public class UpdateLeadProgramStatusProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String programId = params.getValue("ProgramId");
		String status = params.getValue("Status");
		String leadIds = params.getValue("LeadIds");
		if (StringUtils.isBlank(programId) || StringUtils.isBlank(status) || StringUtils.isBlank(leadIds))
			throw new OperationException("UpdateLeadProgramStatus", "ProgramId, Status and LeadIds are required to perform this operation.");
		requestBuilder.set("Operation", "INSERT");
		requestBuilder.set("Resource", "leads/programs/" + programId + "/status.json");
		requestBuilder.set("ErrorOnReason", "FALSE");
		requestBuilder.add("JSONRequestPath", "/json/status");
		requestBuilder.add("JSONRequestValue", status);
		String[] ids = StringUtils.split(leadIds, ",");
		for (int i = 0; i < ids.length; i++) {
			requestBuilder.add("JSONRequestPath", "/json/input[" + i + "]/id");
			requestBuilder.add("JSONRequestValue", ids[i].trim());
		}
		context.dispatch(new ImportRequest(), requestBuilder);
	}
}
