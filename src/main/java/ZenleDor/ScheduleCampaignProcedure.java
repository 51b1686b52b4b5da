package ZenleDor;

/**
 * SCHEDULECAMPAIGN: schedules the batch campaign CampaignId to run at RunAt (by default soon),
 * with the tokens TokenName/TokenValue (comma lists paired by position) and, when given, as a
 * clone into the program CloneToProgramName. One row with the campaign's id.
 */
public class ScheduleCampaignProcedure extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String campaignId = params.getValue("CampaignId");
		if (StringUtils.isBlank(campaignId))
			throw new OperationException("ScheduleCampaign", "CampaignId is required to perform this operation.");
		requestBuilder.set("Operation", "INSERT");
		requestBuilder.set("Resource", "campaigns/" + campaignId + "/schedule.json");
		if (!StringUtils.isEmpty(params.getValue("RunAt"))) {
			requestBuilder.add("JSONRequestPath", "/json/input/runAt");
			requestBuilder.add("JSONRequestValue", params.getValue("RunAt"));
		}
		if (!StringUtils.isEmpty(params.getValue("CloneToProgramName"))) {
			requestBuilder.add("JSONRequestPath", "/json/input/cloneToProgramName");
			requestBuilder.add("JSONRequestValue", params.getValue("CloneToProgramName"));
		}
		String[] names = StringUtils.split(StringUtils.nullToEmpty(params.getValue("TokenName")), ",");
		String[] values = StringUtils.split(StringUtils.nullToEmpty(params.getValue("TokenValue")), ",");
		if (names.length != values.length)
			throw new OperationException("ScheduleCampaign", "You must specify a TokenValue for each TokenName, and vice versa.");
		for (int i = 0; i < names.length; i++) {
			requestBuilder.add("JSONRequestPath", "/json/input/tokens[" + i + "]/name");
			requestBuilder.add("JSONRequestValue", names[i].trim());
			requestBuilder.add("JSONRequestPath", "/json/input/tokens[" + i + "]/value");
			requestBuilder.add("JSONRequestValue", values[i]);
		}
		context.dispatch(new ImportRequest(), requestBuilder);
	}
}
