/*
 * Sends a deleted-leads request. With a rows@next marker it resumes from the token in that marker;
 * otherwise it first fetches a paging token for SinceDateTime and starts from that. The request
 * then goes out through context.dispatch with the token and, when given, the batch size.
 */
package ZenleDor;

import java.util.ArrayList;

/**
 * GETDELETED: the leads deleted since SinceDateTime (their Delete Lead activities), BatchSize at a
 * time. The next page's marker goes to the statement's page provider; a call with that marker as
 * rows@next reads the next page.
 */
public class DeletedLeadsSource extends BaseOperation implements OperationInterface {
	@Override
	public void execute(RequestContext request) throws OperationException {
		initRequest(request);
		String next = params.getValue("rows@next");
		String token;
		if (!StringUtils.isEmpty(next)) {
			// The token is the text after the marker's first '|'; a marker with no '|' is used
			// whole, because indexOf gives -1 and the substring then starts at 0.
			token = next.substring(next.indexOf('|') + 1);
		} else {
			String since = params.getValue("SinceDateTime");
			if (StringUtils.isBlank(since))
				throw new OperationException("GetDeleted", "SinceDateTime is required to perform this operation.");
			ResponseContext paging = context.newParams();
			paging.set("Resource", "activities/pagingtoken.json");
			paging.set("RepeatElement", "/json");
			paging.set("JSONResponsePath", "/json/nextPageToken");
			paging.set("JSONResponseAttrName", "nextPageToken");
			paging.add("QueryParamName", "sinceDatetime");
			paging.add("QueryParamValue", StringUtils.encode(since, false));
			// The start token is the first returned row's nextPageToken; no rows, or an empty
			// value, fail just below.
			ArrayList<ResponseContext> rows = context.execute(new StatusRequest(), paging);
			token = rows.isEmpty() ? null : rows.get(0).get("nextPageToken");
			if (StringUtils.isEmpty(token))
				throw new OperationException("GetDeleted", "Failed to retrieve the paging token for activities.");
		}
		requestBuilder.set("Resource", "activities/deletedleads.json");
		requestBuilder.set("Entity", "activities");
		requestBuilder.add("QueryParamName", "nextPageToken");
		requestBuilder.add("QueryParamValue", token);
		// batchSize is left out when BatchSize is empty.
		if (!StringUtils.isEmpty(params.getValue("BatchSize"))) {
			requestBuilder.add("QueryParamName", "batchSize");
			requestBuilder.add("QueryParamValue", params.getValue("BatchSize"));
		}
		context.dispatch(new StatusRequest(), requestBuilder);
	}
}
