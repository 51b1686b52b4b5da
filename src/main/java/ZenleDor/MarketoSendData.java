/*
 * Sends a multipart POST to a REST endpoint and turns the JSON reply into success or an exception.
 * execute builds the URL and bearer header from request parameters, attaches files and form
 * fields, sends through a SoapInvoker, and registers this object as listener so parsed rows arrive
 * in onResponse. The inherited fields hasError, errorResponse and lastError carry state between
 * the send, those callbacks and the final check. onResponse therefore sees hasError already set
 * when the error body is parsed.
 */
package ZenleDor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class MarketoSendData extends MarketoRestClient implements OperationInterface, ResponseListener {
	@Override
	public String getDescription() { return ""; }

	@Override
	public void execute(AdoRequest request) throws MarketoException 
	{
		settings = request ;
		textDecoder = new TextDecoder("UTF8", this);
		metadata = new HttpPostRequest(request.getInputs(), ConnectionUtil.getConnectionSettings(settings));
		request.getParameter("OperationName");
		String filename = request.getParameter("File");
		InputStream stream = (InputStream) request.getObject("stream:Content");
		// Top-level and per-result errors feed the same ErrorCode and ErrorMessage columns;
		// onResponse looks them up in lower case.
		Hashtable resultSet = new Hashtable();
		resultSet.put("/json/success", "RequestSuccess");
		resultSet.put("/json/errors/code", "ErrorCode");
		resultSet.put("/json/errors/message", "ErrorMessage");
		
		resultSet.put("/json/result/errors/code", "ErrorCode");
		resultSet.put("/json/result/errors/message", "ErrorMessage");
		resultSet.put("/json/result/reasons/code", "ReasonCode");
		resultSet.put("/json/result/reasons/message", "ReasonMessage");
		
		jsonReader = new JsonParser(request);
		// When doNotUseVectorItem is absent it counts as true.
		if (StringUtils.toBoolean(request.getParameter("doNotUseVectorItem"), true)) {
			jsonReader.setDisableVectorItem(true);
		}
		jsonReader.setListener(this);
		jsonReader.setCaseSensitive(false);
		jsonReader.setMode(JsonParser.DEFAULT_MODE);
		
        // Names and values are paired by index below, so a count mismatch would misalign them.
        if(request.getCount("QueryParamName") != request.getCount("QueryParamValue"))
        	throw new MarketoException("MarketoOpsSendData", "You must specify a QueryParamName for each QueryParamValue, and vice versa.");

		StringBuilder baseUrl = new StringBuilder();
		baseUrl.append( StringUtils.valueOrDefault( request.getParameter("RESTEndpoint") , "" )) ;
		String objectName = StringUtils.valueOrDefault( request.getParameter("ParentObject"), "" );
		String resourceName = StringUtils.valueOrDefault( request.getParameter("Resource"), "" );
		// Example: endpoint "rest", ParentObject "asset", Resource "/files.json" gives "rest/"
		// then "rest/asset/v1/" then "rest/asset/v1/files.json". An empty endpoint gets no slash,
		// because lastIndexOf returns -1, which equals length minus 1.
		if( baseUrl.lastIndexOf("/") != baseUrl.length() - 1 ) 
			baseUrl.append("/") ;
		if(objectName.length() > 0)
			baseUrl.append(objectName).append("/");
		baseUrl.append("v1/");
		if(resourceName.indexOf('/') == 0)
			baseUrl.append(resourceName.substring(1) );
		else baseUrl.append(resourceName);
		
		metadata.setHeader( "Authorization", "Bearer " +request.getParameter("token"));
		Map fileMap = new HashMap();
		Map paramMap = new HashMap();
		// Query parameters are read only when ParentObject is "asset", ignoring case. Names "file"
		// or "content" become file parts under the lower-cased name; all others become form
		// fields.
		if(objectName.equalsIgnoreCase("asset"))
	        for( int i = 0; i < request.getCount( "QueryParamName" ); i++ ) 
	        {
	        	String key = request.getParameterAt( "QueryParamName", i );
	        	if( StringUtils.equalsIgnoreCase( key, "file" ) || StringUtils.equalsIgnoreCase( key, "content" ) ) 
	        		fileMap.put( StringUtils.toLowerCase( key ), request.getParameterAt( "QueryParamValue", i ) );
	        	else paramMap.put( key, request.getParameterAt( "QueryParamValue", i ) );
	        }
		
		metadata.setUrl(baseUrl.toString());
		 connection = new SoapInvoker(metadata);
		 // With no File parameter, the stream content is attached using the query value as the
		 // file name, and nothing is attached if the stream is null. With a File parameter, the
		 // stored file is read and sent under its base name, and the query value is not used.
		 for( Iterator it = fileMap.keySet().iterator(); it.hasNext(); ) 
		    {
			    String key = (String) it.next();
			    if(StringUtils.isEmpty(filename))
				{
					if(stream != null) {
						byte[] binary = StringUtils.readBytes( stream ) ;
						connection.addFile(key, fileMap.get(key).toString(), binary);
					}
				} else {
			    	File file = new File(filename);
			    	String simpleName = file.getName();
			    	byte[] binary = FileStore.readFile(settings, filename, 2);
			    	connection.addFile(key, simpleName, binary);
				}
			    
		    }
		    for( Iterator it = paramMap.keySet().iterator(); it.hasNext(); ) 
		    {
			    String key = (String) it.next();
			    connection.addParameter(key, paramMap.get(key).toString());
		    }
		  
		connection.setListener(this);
		ArrayList list = new ArrayList();
		list.add("/json/result");
		list.add("/json/errors");
		
		jsonReader.setPaths(resultSet, list, true);
		
		// If the failed send left no response body, only the transport message is rethrown.
		// Otherwise hasError is set before a separate parser reads /json/errors, so onResponse
		// stores that row in errorResponse. The thrown message then uses code and message when a
		// message exists, else the original message plus the sanitized body. The connection is
		// closed on every path.
		try {
			connection.send();
		} catch (MarketoException e) {
			String responseStr = responseBuffer.getText();
			if(StringUtils.isEmpty(responseStr))
			{
				throw new MarketoException("MarketoOpsSendData", e.getMessage());
			} else {
				hasError = true;
				JsonParser errorParser = new JsonParser(request);
				errorParser.setListener(this);
				errorParser.setPath(null, "/json/errors", true);
				errorParser.setInput(responseStr);
				errorParser.parse();
				if(errorResponse == null)
					throw new MarketoException("MarketoOpsSendData", e.getMessage() + ":" +  StringUtils.sanitize(responseStr));
				else
				{
					if(!StringUtils.isEmpty(errorResponse.get("message")))
						throw new MarketoException("MarketoOpsSendData", errorResponse.get("code") + ":" +  errorResponse.get("message"));
					else 
						throw new MarketoException("MarketoOpsSendData", e.getMessage() + ":" +  StringUtils.sanitize(responseStr));
				}
			}
		}  finally {
			connection.close();
		}
		
		// Errors found by onResponse during a successful send are thrown here, after the
		// connection is closed.
		if(lastError != null)
			throw lastError;
	}

	@Override
	public void onResponse(AdoRequest request) throws MarketoException 
	{
		if(hasError)
		{
			// On the error path the parsed error row is only stored; execute builds the exception
			// from it.
			errorResponse = request.getResult();
		}
		else 
		{
			RequestParams table = request.getResult();
			// A missing or false success flag reports only the first code and message. A true flag
			// with any error codes lists every pair, one per line. Only a clean reply commits the
			// row.
			boolean success = StringUtils.toBoolean(table.get("requestsuccess"), false);
			if(!success)
			{
				String errorCode = table.getAt("errorcode", 0);
				String errorMsg = table.getAt("errormessage", 0);
				lastError = new MarketoException("MarketoOpsSendData", "Marketo Request Failed - "+errorCode+": "+errorMsg);
			}
			else
			{
				int count = table.count("errorcode");
				if(count > 0)
				{
					StringBuilder sb = new StringBuilder();
					sb.append("Marketo Request Failed - ") ;
					for(int i = 0; i<count; i++)
					{
						String errorCode = table.getAt("errorcode", i);
						String errorMsg= table.getAt("errormessage", i);
						sb.append(errorCode).append(": ").append(errorMsg).append("\r\n");
					}
					lastError = new MarketoException("MarketoOpsSendData", sb.toString());
				} else request.commit() ;
			}
		}
	}

	@Override
	public void processResults(ArrayList<RequestParams> list) 
	{
		
	}

}
