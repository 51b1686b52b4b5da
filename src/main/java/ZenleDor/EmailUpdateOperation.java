/*
 * Builds an UPDATE request for one email's content resource, then stores the id that comes back.
 * execute records the constraint and points the resource at the emailid parameter. It then adds
 * one query parameter for each non-blank field among fromEmail, fromName, replyTo and subject,
 * valued as a small JSON object of type "Text". The request runs with this object as callback, so
 * onResponse copies a non-blank "id" into params as "Id" and flushes them.
 */
package ZenleDor;

public class EmailUpdateOperation extends  BaseOperation implements OperationInterface, RequestInterface {

	@Override
	public void onResponse(ResponseContext httpResponse) throws OperationException {
	    if (!StringUtils.isBlank(httpResponse.getValue("id"))) {
	        this.params.put("Id", httpResponse.getValue("id"));
	        this.params.flush();
	    }
	}


	@Override
	public String getOperationName() { return null; }


	@Override
	public void execute(RequestContext request) throws OperationException {
	    // Called before anything below reads params, constraints or requestBuilder.
	    initRequest(request);
		String operationName = request.getParam("operationName");
		String constraintName = request.getParam("constraintType");
		constraints.put(constraintName, operationName);
		
		requestBuilder.set("Operation", "UPDATE");
		requestBuilder.set("Resource", "email/" + params.getValue("emailid") + "/content.json");
		requestBuilder.set("ParentObject", "asset");
		String fromEmail = params.getValue("fromEmail");
		String fromName = params.getValue("fromName");
		String replyTo = params.getValue("replyTo");
		String subject = params.getValue("subject");
		// Blank fields add nothing. Names and values are added in the same order, so the Nth
		// QueryParamName pairs with the Nth QueryParamValue; a call with only subject "x" sends
		// one pair, subject with a JSON value of type "Text" and value "x".
		if (!StringUtils.isBlank(fromEmail)) {
			JsonBuilder jBuilder = new JsonBuilder();
			jBuilder.add("/json/type", "Text", JsonValueType.STRING);
			jBuilder.add("/json/value", fromEmail, JsonValueType.STRING);
		    requestBuilder.add("QueryParamName", "fromEmail");
		    requestBuilder.add("QueryParamValue", jBuilder.toString());
		}
		if (!StringUtils.isBlank(fromName)) {
			JsonBuilder jBuilder = new JsonBuilder();
			jBuilder.add("/json/type", "Text", JsonValueType.STRING);
			jBuilder.add("/json/value", fromName, JsonValueType.STRING);
		    requestBuilder.add("QueryParamName", "fromName");
		    requestBuilder.add("QueryParamValue", jBuilder.toString());
		}			
		if (!StringUtils.isBlank(replyTo)) {
			JsonBuilder jBuilder = new JsonBuilder();
			jBuilder.add("/json/type", "Text", JsonValueType.STRING);
			jBuilder.add("/json/value", replyTo, JsonValueType.STRING);
		    requestBuilder.add("QueryParamName", "replyTo");
		    requestBuilder.add("QueryParamValue", jBuilder.toString());
		}	
		if (!StringUtils.isBlank(subject)) {
			JsonBuilder jBuilder = new JsonBuilder();
			jBuilder.add("/json/type", "Text", JsonValueType.STRING);
			jBuilder.add("/json/value", subject, JsonValueType.STRING);
		    requestBuilder.add("QueryParamName", "subject");
		    requestBuilder.add("QueryParamValue", jBuilder.toString());
		}			  
		// Passing this as the callback routes the response to onResponse.
		params.execute(new ImportRequest(), requestBuilder, this);	    	    
	}
	
	
	
	
}
