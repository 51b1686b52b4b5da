package ZenleDor;

/**
 * The BULKEXPORTS operation: the bulk export jobs of leads, activities or program members (Type).
 * Action Create makes a job of the columns Fields (API names, comma-separated) in Format (CSV),
 * filtered by the parameters CreatedAtStartAt/EndAt, UpdatedAtStartAt/EndAt, StaticListId,
 * StaticListName, ActivityTypeIds (or ActivityTypeId) and ProgramId; Enqueue queues job JobId,
 * GetStatus reads its status, Cancel cancels it, and List lists the jobs of the type (those with
 * status Status, when given). Each job comes back as a row: JobId, JobStatus, Format, CreatedAt,
 * QueuedAt, StartedAt, FinishedAt, NumberOfRecords, FileSize, FileChecksum.
 */
public class MarketoBulkExport implements OperationInterface {
	private static final String[][] JOB_COLUMNS = { { "exportId", "JobId" }, { "status", "JobStatus" }, { "format", "Format" },
			{ "createdAt", "CreatedAt" }, { "queuedAt", "QueuedAt" }, { "startedAt", "StartedAt" }, { "finishedAt", "FinishedAt" },
			{ "numberOfRecords", "NumberOfRecords" }, { "fileSize", "FileSize" }, { "fileChecksum", "FileChecksum" } };

	/** The bulk API resource of the exports of a type: leads, activities or program members. */
	static String exportResource(String type) {
		String t = StringUtils.normalize(StringUtils.valueOrDefault(type, "leads")).replace(" ", "");
		if (t.equals("activities"))
			return "activities/export";
		if (t.equals("programmembers") || t.equals("program/members"))
			return "program/members/export";
		if (t.equals("leads"))
			return "leads/export";
		throw new MarketoException("BulkExports", "Unknown export Type '" + type + "': use Leads, Activities or ProgramMembers.");
	}

	@Override
	public void execute(AdoRequest request) {
		String action = StringUtils.valueOrDefault(request.getParameter("Action"), "");
		String resource = exportResource(request.getParameter("Type"));
		String jobId = request.getParameter("JobId");
		ResponseContext rp = request.newParams();
		rp.put("UseBulk", "true");
		rp.put("Entity", "BulkExports");
		rp.put("httpMethod", "POST");
		rp.put("RepeatElement", "/json/result/");
		for (String[] c : JOB_COLUMNS) {
			rp.add("JSONResponsePath", c[0]);
			rp.add("JSONResponseAttrName", c[1]);
		}
		if (action.equalsIgnoreCase("Create")) {
			rp.put("Resource", resource + "/create.json");
			body(rp, "/json/format", StringUtils.valueOrDefault(request.getParameter("Format"), "CSV").toUpperCase());
			String fields = request.getParameter("Fields");
			if (!StringUtils.isEmpty(fields))
				body(rp, "/json/fields", "[\"" + String.join("\",\"", StringUtils.split(fields, true, ",")) + "\"]");
			addFilters(request, rp);
		} else if (action.equalsIgnoreCase("Enqueue") || action.equalsIgnoreCase("GetStatus") || action.equalsIgnoreCase("Cancel")) {
			if (StringUtils.isEmpty(jobId))
				throw new MarketoException("BulkExports", "JobId must be specified to " + action + " a bulk export job.");
			String step = action.equalsIgnoreCase("GetStatus") ? "status" : action.toLowerCase();
			rp.put("Resource", resource + "/" + jobId + "/" + step + ".json");
			rp.put("httpMethod", step.equals("status") ? "GET" : "POST");
		} else if (action.equalsIgnoreCase("List")) {
			rp.put("Resource", resource + ".json");
			rp.put("httpMethod", "GET");
			if (!StringUtils.isEmpty(request.getParameter("Status"))) {
				rp.add("QueryParamName", "status");
				rp.add("QueryParamValue", request.getParameter("Status"));
			}
		} else {
			throw new MarketoException("BulkExports", "Unknown Action '" + action + "': use Create, Enqueue, GetStatus, Cancel or List.");
		}
		for (ResponseContext job : request.execute(new StatusRequest(), rp)) {
			for (String[] c : JOB_COLUMNS)
				request.setField(c[1], job.get(c[1]));
			request.flush();
		}
	}

	private static void body(RequestParams rp, String path, String value) {
		rp.add("JSONRequestPath", path);
		rp.add("JSONRequestValue", value);
	}

	private static void addFilters(AdoRequest request, RequestParams rp) {
		for (String range : new String[] { "createdAt", "updatedAt" }) {
			String start = request.getParameter(range + "StartAt");
			String end = request.getParameter(range + "EndAt");
			if (!StringUtils.isEmpty(start))
				body(rp, "/json/filter/" + range + "/startAt", MarketoFilterBuilder.formatDateTime(start));
			if (!StringUtils.isEmpty(end))
				body(rp, "/json/filter/" + range + "/endAt", MarketoFilterBuilder.formatDateTime(end));
		}
		for (String name : new String[] { "staticListId", "staticListName", "programId" })
			if (!StringUtils.isEmpty(request.getParameter(name)))
				body(rp, "/json/filter/" + name, request.getParameter(name));
		String types = StringUtils.valueOrDefault(request.getParameter("ActivityTypeIds"), request.getParameter("ActivityTypeId"));
		if (!StringUtils.isEmpty(types) && exportResource(request.getParameter("Type")).startsWith("activities"))
			body(rp, "/json/filter/activityTypeIds", "[" + types + "]");
	}
}
