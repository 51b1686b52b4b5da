/*
 * Queries, adds or removes leads in a list depending on the Action parameter, which must be
 * non-blank along with ListId and LeadId. QUERY sends the comma-separated lead ids as repeated id
 * query parameters to the list's ismember resource and maps the reason code and message to
 * ReasonCode and ReasonMessage. ADD sends the ids as a JSON input array with INSERT; any other
 * action sends the same array with DELETE. onResponse copies each response row's id column into
 * leadid and flushes.
 */
package ZenleDor;

public class ListMembershipOperation extends BaseOperation implements OperationInterface, RequestInterface {

	
	/**
	 * Fields
	 */
	
	int idIndex = -1;
	
	
	/**
	 * Public Methods
	 */
	
	

	@Override
	public String getOperationName() { return null; }

	
	

	@Override
	public void execute(RequestContext request) throws OperationException {
	    initRequest(request);
		String operationName = request.getParam("operationName");
		String constraintName = request.getParam("constraintType");
		constraints.put(constraintName, operationName);
		
	    String method = params.getValue("Action");
	    String listId = params.getValue("ListId");
	    String leadId = params.getValue("LeadId");
	    
	    if (StringUtils.isBlank(method) || StringUtils.isBlank(listId) || StringUtils.isBlank(leadId)) {
	    	throw new OperationException("500", "Action, ListId and LeadId are required to perform this operation.");
	    }
	    
	    if (method.equalsIgnoreCase("QUERY")) {
			requestBuilder.set("Resource", "/lists/" + listId + "/leads/ismember.json");
			// Paths and attribute names go in pairs, so each path's value lands in the attribute
			// added right after it.
			requestBuilder.add("JSONResponsePath", "/json/result/reasons/code");
			requestBuilder.add("JSONResponseAttrName", "ReasonCode");
			requestBuilder.add("JSONResponsePath", "/json/result/reasons/message");
			requestBuilder.add("JSONResponseAttrName", "ReasonMessage");
			
		    String[] leadIds = StringUtils.split(leadId, ",");
		    for (int i = 0; i < leadIds.length; i++ ) {
			    requestBuilder.add("QueryParamName", "id");
			    requestBuilder.add("QueryParamValue", leadIds[i]);
		    }
		    try {
				params.execute(new StatusRequest(), requestBuilder, this);
			} catch (Exception e) {
				// Any failure of the request reaches the caller wrapped in WrappedException.
				throw new WrappedException(e);
			}
	    } else {
			requestBuilder.set("Resource", "/lists/" + listId + "/leads.json");
		    requestBuilder.set("ErrorOnReason", "FALSE");		    
			// Example: LeadId "7,9" gives /json/input[0]/id = 7 and /json/input[1]/id = 9.
			String[] ids = StringUtils.split(StringUtils.defaultIfNull(params.getValue("LeadId"), ""), ",");
		    for (int i = 0; i < ids.length; i++ ) {
			    requestBuilder.add("JSONRequestPath", "/json/input[" + i + "]/id");
			    requestBuilder.add("JSONRequestValue", ids[i]);
		    }
		    // Any action other than QUERY or ADD, not only an explicit remove, is sent as DELETE.
		    if (method.equalsIgnoreCase("ADD")) {
		    	requestBuilder.set("Operation", "INSERT");
		    } else {
		    	requestBuilder.set("Operation", "DELETE");
		    }
			try {
				params.execute(new ImportRequest(), requestBuilder, this);
			} catch (Exception e) {
				throw new WrappedException(e);
			}	    	
	    }	    
	    
	}	
	

	
	@Override
	public void onResponse(ResponseContext httpResponse) throws OperationException {
		if(this.idIndex < 0) {
			this.idIndex = httpResponse.getColumnIndex("id");
		}
		httpResponse.setValue("leadid", httpResponse.getValueAt(this.idIndex));
        this.params.flush();
	}

	
	
}
