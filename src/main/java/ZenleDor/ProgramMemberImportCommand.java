/*
 * Runs program-member import requests and turns responses into rows. execute reads the request,
 * picks one of four actions from the Action parameter, and fills the shared settings with a
 * resource path and query parameters. It then has the provider run a send or status operation,
 * passing this command along. onResponse copies any response data into FileData and adds a row.
 */
package ZenleDor;

/**
 * Command Processor for ProgramMemberImport
 *
 */
public class ProgramMemberImportCommand extends BaseExtractor implements AdoStatement, AdoCommand {

	/**
	 * Wrapper method to re-direct the given call to appropriate (Import / GetStatus / GetFailuresFile / GetWarningsFile) code-block.
	 */
	@Override
	public void execute(AdoRequest request) throws MarketoException {
		
		initialize(request);
				
		// Operation name
		String operationName = request.getValue("operationName");	
		
		// Constraint Type
		String constraintType = request.getValue("constraintType");
		
		this.context.setConstraint(constraintType, operationName);
		
		// stream:FileStream
		Object fileStream = request.findValue("stream:FileStream");
		if(fileStream != null) {
			// Only a flag is set when the request carries a stream value; the stream itself is not
			// read here.
			this.settings.set("AddStreamtoSettings", "true");
		}		
		
		// always use bulk
		this.settings.set("UseBulk", "TRUE");
		
	    // Action
		String actionVal = this.provider.getParameter("Action");
		
		// An unrecognized Action value maps to NONE and ends in the invalid-action exception at
		// the bottom.
		ImportAction action = toAction(actionVal);
		
		if ( action == ImportAction.IMPORT) {
			this.settings.set("doNotUseVectorItem", "false");
			this.settings.set("Operation", "INSERT");
			// The program id goes into the path as given, e.g. ProgramId 1044 gives
			// program/1044/members/import.json.
			this.settings.set("Resource","program/"+this.provider.getParameter("ProgramId") +"/members/import.json");
		    
			// File
			String fileName = this.provider.getParameter("File");	
			
			String programMemberStatus = this.provider.getParameter("ProgramMemberStatus");
			
			//Format, taken from the file extension when not given
			String format = "";
			try	{
				// An explicit Format wins; otherwise the file's extension is used, lowercased. If
				// that step throws, the raw Format parameter is used instead.
				format =  StringUtil.toLowerCase(StringUtil.ifEmpty(this.provider.getParameter("Format"), StringUtil.getExtension(fileName))); 
                } 
			catch (Exception e) { 
				format = this.provider.getParameter("Format");
				}
					
			// The check is by substring, so values such as .csv or csv both pass.
			if(!format.contains("csv")	&& !format.contains("tsv") && !format.contains("ssv")){
				throw new MarketoException("ImportProgramMembers", "The " + fileName + " is not supported. You should specify a CSV, TSV or SSV delimited text file.");
			}
			
				//remove .
			if(format.startsWith(".")) {
				// A leading dot taken from an extension is dropped, e.g. .csv becomes csv.
				format = format.substring(1);
		    }
			
			//File
			if (!StringUtil.isEmpty(this.provider.getParameter("file"))) {
				// Query parameters are added as name and value pairs in matching order; this pair
				// is added only when the file parameter is non-empty.
				this.settings.add("QueryParamName", "file");
				this.settings.add("QueryParamValue", fileName);						
			}
			
						
			//Format
			this.settings.add("QueryParamName", "format");
			this.settings.add("QueryParamValue", format);
				
			//ProgramMemberStatus
			this.settings.add("QueryParamName", "programMemberStatus");
			this.settings.add("QueryParamValue", programMemberStatus);
			
			
			// The provider receives this command together with the filled settings.
			this.provider.execute(new MarketoSendDataOperation(), this.settings, this);
			
			
			
		} else if ( action == ImportAction.GetStatus ) {
			
			// Batch ID
			String batchIdVal = this.provider.getParameter("BatchId");					
			
			// This path holds no program id, e.g. batch 17 gives
			// program/members/import/17/status.json.
			this.settings.set("Resource", "program"+"/members/import/" + batchIdVal + "/status.json");				
			this.provider.execute(new StatusRequest(), this.settings, this);
			
		} else if ( action == ImportAction.GetFailuresFile || action == ImportAction.GetWarningsFile ) {
			
		  String batchIdVal = this.provider.getParameter("BatchId");
		  
		  if (action == ImportAction.GetFailuresFile) {
			  this.settings.set("Resource", "program/members/import/" + batchIdVal + "/failures.json");	
		  } else {
		    this.settings.set("Resource", "program/members/import/" + batchIdVal + "/warnings.json");
		  }	
		  
		  // A non-empty FilePath is set as SaveDataFile; otherwise ParseResponse is set to FALSE.
		  if (!StringUtil.isEmpty(this.provider.getParameter("FilePath"))) {	
			   this.settings.set("SaveDataFile", this.provider.getParameter("FilePath"));
		  } else {
			 this.settings.set("ParseResponse", "FALSE");
		  }
		  	
		  this.provider.execute(new StatusRequest(), this.settings, this);
		  
		} else {
			throw new MarketoException("ImportProgramMembers","Invalid action value specified.");
			
		}
		
	}

	@Override
	public void onResponse(RequestParams response) throws MarketoException {
        // Response data, when present, is also stored under FileData before the row is added.
        if(!StringUtil.isEmpty(response.get("ResponseData"))) {
        	response.set("FileData",response.get("ResponseData"));
        }
		
	    this.provider.addRow();
		
	}

	@Override
	public String getDescription() {
		
		return null;
	}

	/**
	 * Returns the enum version of value of action from Action dropdown list item selected in Designer
	 * @param value
	 * @return ImportAction
	 */
	private static ImportAction toAction(String value) {		
		// Matching ignores case, so import and IMPORT both give IMPORT.
		if (StringUtil.equalsIgnoreCase(value,"Import")) {
			return ImportAction.IMPORT;
		} else if (StringUtil.equalsIgnoreCase(value,"GetStatus")) {
		   return ImportAction.GetStatus;
		} else if (StringUtil.equalsIgnoreCase(value,"GetFailuresFile")) {
		  return ImportAction.GetFailuresFile;
		} else if (StringUtil.equalsIgnoreCase(value,"GetWarningsFile")) {
		  return ImportAction.GetWarningsFile;
		} else {
		  return ImportAction.NONE;	
		}
	}
	
	/** Actions supported by the command. */
	enum ImportAction {
		NONE,
		IMPORT,
		GetStatus,
		GetFailuresFile,
		GetWarningsFile
	};
	
}
