/*
 * Builds a GetLeadChanges SOAP request from the request parameters, sends it, and turns each
 * returned lead change record into an output row. When a ResponseXML parameter is given, that text
 * is parsed instead and nothing is sent. buildWhere turns the semicolon-joined filter clause into
 * lead selector, start position and activity filter elements, and records the email and activity
 * filters it saw in fields. onRow then maps columns, flattens activity attributes, stamps those
 * filter values on each row and publishes the paging offset while records remain.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs the GetLeadChanges SOAP operation and maps the returned lead activities to rows.
 * The WHERE clause supports ActivityNameFilter and pipe-delimited ExcludeActivities.
 */
public class MarketoActivitiesOp extends MarketoRequest implements ResponseListener, AdoStatement
{

	/**
	 * Value of the ActivityType parameter; when set, it is sent as an ActivityNameFilter condition
	 * and onRow skips building the activityattributes summary.
	 */
	private String activityType = "";
	/**
	 * Built after the colAPIName and colName counts are checked to match; onRow copies each key's
	 * value into the column named by its mapped value.
	 */
	protected Hashtable<String, String> columnMap;
	/**
	 * Raw Email filter value, which may hold several pipe-separated addresses; when non-empty it
	 * is written to each emitted row's email column.
	 */
	private String email = "";
	/**
	 * ActivityNameFilter value as given, pipes included, copied to each row's activitynamefilter
	 * column.
	 */
	private String activityNameFilter = "";
	private String excludeActivities = "";
	/**
	 * Latest non-empty remainingcount seen by onRow; it persists across rows, and a positive value
	 * makes onRow publish offset as nextpage.
	 */
	protected int totalRemaining = 0;
	/**
	 * Starts as the Offset parameter and is replaced by each non-empty offset read from the
	 * response.
	 */
	protected String offset = "";
	/**
	 * A value of zero or less leaves the batchSize element out of the request.
	 */
	protected int batchSize = 0;
	/**
	 * Indexes of the attribute name and value lists, looked up on the first row and reused
	 * afterwards; -1 means not yet looked up.
	 */
	protected int attrNameIdx = -1;
	protected int attrValueIdx = -1;	

	@Override
	public String getName()
	{
		return null;
	}
	
	@Override
	public void execute(AdoRequest adoRequest) throws MarketoException
	{
		responseReader = adoRequest;
		
		String responseXML = StringUtils.valueOrDefault(responseReader.getParameter("ResponseXML"), "");
		String rootXMLPath = "/Envelope/Body/successGetLeadChanges/result/leadChangeRecordList/leadChangeRecord";
		// Maps absolute XPaths to extra output column names; the offset and remaining count
		// entries feed paging in onRow.
		Hashtable extraColumns = new Hashtable();
		extraColumns.put("/Envelope/Body/successGetLeadChanges/result/newStartPosition/offset", "offset");
		extraColumns.put("/Envelope/Body/successGetLeadChanges/result/remainingCount", "remainingcount");

		// The column mapping pairs colAPIName and colName by position, so unequal counts are
		// rejected before any mapping is built.
		if (responseReader.getParameterCount("colAPIName") != responseReader.getParameterCount("colName"))
		{			
			throw new MarketoException("MarketoOpsActivities", "You must specify a colName for each colAPIName, and vice versa.");
		}
		columnMap = buildColumnMap(responseReader);
		
		if (responseReader.getParameterCount("XMLResponsePath") != responseReader.getParameterCount("XMLResponseAttrName"))
		{			
			throw new MarketoException("MarketoOpsActivities", "You must specify a XMLResponsePath for each XMLResponseAttrName, and vice versa.");
		}
		
		// A path starting with a slash is used unchanged; any other path is resolved under the
		// record element, so attributes/x becomes the leadChangeRecord path plus /attributes/x.
		for (int l = 0; l < responseReader.getParameterCount("XMLResponsePath"); l++)
		{
			
			if (responseReader.getParameterAt("XMLResponsePath", l).startsWith("/"))
			{
				extraColumns.put(responseReader.getParameterAt("XMLResponsePath", l), responseReader.getParameterAt("XMLResponseAttrName", l));
			}
			else
			{
				extraColumns.put(rootXMLPath + "/" + responseReader.getParameterAt("XMLResponsePath", l), responseReader.getParameterAt("XMLResponseAttrName", l));
			}
		}
		
		soapDecoder = new XmlResponseParser(responseReader);
		soapDecoder.setListener(this);
		soapDecoder.setIgnoreNamespaces(true);
		soapDecoder.setValidating(false);

		if (StringUtils.isEmpty(responseXML))
		{
			userId = StringUtils.valueOrDefault(responseReader.getParameter("UserID"), "");
			encryptionKey = StringUtils.valueOrDefault(responseReader.getParameter("EncryptionKey"), "");
			String operationName = StringUtils.valueOrDefault(responseReader.getParameter("SOAPOperation"), "");
			String serviceUrl = StringUtils.valueOrDefault(responseReader.getParameter("SOAPEndpoint"), "");
			activityType = StringUtils.valueOrDefault(responseReader.getParameter("ActivityType"), "");
			
			httpRequest = new HttpPostRequest(responseReader.getInputs(), ConnectionUtil.getConnectionSettings(responseReader));
			httpRequest.setUrl(serviceUrl);
			httpRequest.setContentType("application/xml");
			httpRequest.setCharset("UTF-8");

			request = new SoapInvoker(httpRequest);
			request.setListener(this);
			
			StringBuilder soapInput = new StringBuilder();

			// Only GetLeadChanges gets a params body; any other operation name leaves soapInput
			// empty, so the envelope carries no params element.
			if (operationName.equals("GetLeadChanges"))
			{
				soapInput.append("<ns1:params").append(operationName).append(">");

				String where = StringUtils.valueOrDefault(responseReader.getParameter("SoapWhere"), "");
				offset = StringUtils.valueOrDefault(responseReader.getParameter("Offset"), "");
				// Offset and ActivityType are appended as extra EQ conditions joined by a
				// semicolon; for example, SoapWhere LeadId<EQ>5 with Offset abc gives
				// LeadId<EQ>5;Offset<EQ>abc, which buildWhere places inside startPosition.
				if (offset.length() > 0)
				{
					where = where 
						+ (where.length() > 0 ? ";" : "") 
						+ "Offset" + "<" + "EQ" + ">" + offset;
				}
				if (activityType.length() > 0)
				{
					where = where 
						+ (where.length() > 0 ? ";" : "") 
						+ "ActivityNameFilter" + "<" + "EQ" + ">" + activityType;
				}
				soapInput.append(buildWhere(where));
				
				batchSize = StringUtils.toInt(responseReader.getParameter("BatchSize"), 0);
				if (batchSize > 0)
				{
					soapInput.append("<batchSize>");
					soapInput.append(StringUtils.formatInt(batchSize));
					soapInput.append("</batchSize>");
				}

				soapInput.append("</ns1:params").append(operationName).append(">");
				rootXMLPath = "/Envelope/Body/successGetLeadChanges/result/leadChangeRecordList/leadChangeRecord";
			}

			String requestXml = buildEnvelope(soapInput.toString());
			request.setBody(requestXml);

			// Tells the decoder to read records under rootXMLPath plus the extra columns from the
			// coming response.
			soapDecoder.configure(extraColumns, rootXMLPath, true);
		
			retryDelayMs = 0;
			getRequestBody();
		}
		else
		{
			// The given text is the only page: its offset and remaining count are not read, or a
			// next page would parse the same text again.
			extraColumns.remove("/Envelope/Body/successGetLeadChanges/result/newStartPosition/offset");
			extraColumns.remove("/Envelope/Body/successGetLeadChanges/result/remainingCount");
			// No HTTP or SOAP request objects are created on this path; the given text goes
			// straight to the decoder.
			soapDecoder.parse(responseXML, extraColumns, rootXMLPath, true);
		}
	}
	
	@Override
	protected String getRequestBody() throws MarketoException
	{
		String responseXML = "";
		
		try
		{
			request.send();
			responseXML = attachmentBuffer.getText();
		}
		catch (MarketoException ex)
		{
			// The inherited sendRequest handles the failure and its result is returned; the
			// finally block still closes the request after sendRequest returns.
			return sendRequest(request, this, ex, "MarketoOpsActivities");
		}
		finally
		{
			request.close();
		}
		
		return responseXML;
	}
	
	/**
	 * Parses the clause into value and operator tables keyed by column name, removes each key it
	 * consumes, and emits leadSelector, startPosition and activity filter elements in that order.
	 * An empty clause yields only a startPosition with the default activityCreatedAt. Any key left
	 * at the end raises an error.
	 */
	public String buildWhere(String whereClause) throws MarketoException
	{
		StringBuilder where = new StringBuilder();
		if (whereClause.length() > 0)
		{
			Hashtable filterColumns = new Hashtable();
			Hashtable filterOperators = new Hashtable();
			
			parseFieldList(whereClause, filterColumns, filterOperators);
			
			this.applyUpdatedAtFilter(filterColumns, filterOperators, "Activities");

			// Lead keys take priority over static list keys; if both kinds are given, the static
			// list keys stay unconsumed and trigger the leftover-key error.
			if (filterColumns.containsKey("LeadId") || filterColumns.containsKey("mktPersonId") || filterColumns.containsKey("Email"))
			{
				where.append("<leadSelector xsi:type=\"ns1:LeadKeySelector\">");
				
				String[] leadKeyArray = new String[0];
				// LeadId is checked before mktPersonId and Email; giving LeadId and mktPersonId
				// together leaves mktPersonId unconsumed, which the final check rejects.
				if (filterColumns.containsKey("LeadId"))
				{
					if (!filterOperators.get("LeadId").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. LeadId must be specified using the '=' operator.");
					}	
					if (filterColumns.containsKey("Email"))
					{
						throw new MarketoException("MarketoOpsActivities", "LeadId and Email cannot both be specified in WHERE clause.");
					}
					where.append("<keyType>IDNUM</keyType>");
					// Keys joined by pipes are split, so LeadId 12|34 becomes two stringItem
					// elements.
					leadKeyArray = StringUtils.split((String) filterColumns.get("LeadId"), "|");
					filterColumns.remove("LeadId");
				}
				else if (filterColumns.containsKey("mktPersonId"))
				{
					if (!filterOperators.get("mktPersonId").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. LeadId must be specified using the '=' operator.");
					}
					if (filterColumns.containsKey("Email"))
					{
						throw new MarketoException("MarketoOpsActivities", "LeadId and Email cannot both be specified in WHERE clause.");
					}
					where.append("<keyType>IDNUM</keyType>");
					leadKeyArray = StringUtils.split((String) filterColumns.get("mktPersonId"), "|");
					filterColumns.remove("mktPersonId");
				}
				else
				{
					if (!filterOperators.get("Email").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. Email must be specified using the '=' operator.");
					}
					email = (String) filterColumns.get("Email");
					where.append("<keyType>EMAIL</keyType>");
					leadKeyArray = StringUtils.split((String) filterColumns.get("Email"), "|");
					filterColumns.remove("Email");
				}

				where.append("<keyValues>");
				for (int i = 0; i < leadKeyArray.length; i++)
				{					
					where.append("<stringItem>").append(escapeXml(leadKeyArray[i])).append("</stringItem>");
				}
				where.append("</keyValues>");
				
				where.append("</leadSelector>"); 
				
			}
			else if (filterColumns.containsKey("StaticListId") || filterColumns.containsKey("StaticListName"))
			{
				where.append("<leadSelector xsi:type=\"ns1:StaticListSelector\">");
				// StaticListId wins over StaticListName, and giving both is rejected.
				if (filterColumns.containsKey("StaticListId"))
				{
					if (!filterOperators.get("StaticListId").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. StaticListId must be specified using the '=' operator.");
					}
					if (filterColumns.containsKey("StaticListName"))
					{
						throw new MarketoException("MarketoOpsActivities", "StaticListId and StaticListName cannot both be specified in WHERE clause.");
					}
					where.append("<staticListId>").append(escapeXml((String) filterColumns.get("StaticListId"))).append("</staticListId>");
					filterColumns.remove("StaticListId");
				}
				else
				{
					if (!filterOperators.get("StaticListName").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. StaticListName must be specified using the '=' operator.");
					}
					where.append("<staticListName>").append(escapeXml((String) filterColumns.get("StaticListName"))).append("</staticListName>");
					filterColumns.remove("StaticListName");
				}
				where.append("</leadSelector>");
			}

			where.append("<startPosition>");
			// Tracks whether an explicit creation time was given, so the default start date is
			// added only when neither OldestCreatedAt nor ActivityCreatedAt is present.
			boolean bHaveCreatedAt = false;
			
			if (filterColumns.containsKey("OldestCreatedAt") || filterColumns.containsKey("ActivityCreatedAt") || filterColumns.containsKey("Offset"))
			{
				if (filterColumns.containsKey("OldestCreatedAt"))
				{
					if (!filterOperators.get("OldestCreatedAt").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. OldestCreatedAt must be specified using the '=' operator.");
					}
					where.append("<oldestCreatedAt>").append(escapeXml((String) filterColumns.get("OldestCreatedAt"))).append("</oldestCreatedAt>");
					filterColumns.remove("OldestCreatedAt");
					bHaveCreatedAt = true;
				}
			
				if (filterColumns.containsKey("ActivityCreatedAt"))
				{
					if (!filterOperators.get("ActivityCreatedAt").equals("EQ"))
					{
						throw new MarketoException("MarketoOpsActivities", "Invalid operator. ActivityCreatedAt must be specified using the '=' operator.");
					}
					where.append("<activityCreatedAt>").append(escapeXml((String) filterColumns.get("ActivityCreatedAt"))).append("</activityCreatedAt>");
					filterColumns.remove("ActivityCreatedAt");
					bHaveCreatedAt = true;
				}
				
				// With only an Offset, the default activityCreatedAt still precedes the offset
				// element.
				if (!bHaveCreatedAt)
				{
					where.append("<activityCreatedAt>1000-01-01T00:00:00-05:00</activityCreatedAt>");
				}
				
				if (filterColumns.containsKey("Offset"))
				{
					where.append("<offset>").append(escapeXml((String) filterColumns.get("Offset"))).append("</offset>");
					filterColumns.remove("Offset");
				}

			}
			else
			{
				where.append("<activityCreatedAt>1000-01-01T00:00:00-05:00</activityCreatedAt>");
			}
			
			where.append("</startPosition>");
			
			// ActivityNameFilter and ExcludeActivities are mutually exclusive; each pipe-separated
			// name becomes its own stringItem.
			if (filterColumns.containsKey("ActivityNameFilter"))
			{
				if (!filterOperators.get("ActivityNameFilter").equals("EQ"))
				{
					throw new MarketoException("MarketoOpsActivities", "Invalid operator. ActivityNameFilter must be specified using the '=' operator.");
				}
				if (filterColumns.containsKey("ExcludeActivities"))
				{
					throw new MarketoException("MarketoOpsActivities", "ActivityNameFilter and ExcludeActivities cannot both be specified in WHERE clause.");
				}
				
				activityNameFilter = (String) filterColumns.get("ActivityNameFilter");

				String[] activityNames = StringUtils.split((String) filterColumns.get("ActivityNameFilter"), "|");
				where.append("<activityNameFilter>");
				for (int i = 0; i < activityNames.length; i++)
				{
					where.append("<stringItem>").append(escapeXml(activityNames[i])).append("</stringItem>");
				}
				where.append("</activityNameFilter>");
				filterColumns.remove("ActivityNameFilter");
			}
			else if (filterColumns.containsKey("ExcludeActivities"))
			{
				if (!filterOperators.get("ExcludeActivities").equals("EQ"))
				{
					throw new MarketoException("MarketoOpsActivities", "Invalid operator. ExcludeActivities must be specified using the '=' operator.");
				}
				
				excludeActivities = (String) filterColumns.get("ExcludeActivities");

				// Every space is removed from exclude types, so Send Email is sent as SendEmail.
				String[] activityTypes = StringUtils.split((String) filterColumns.get("ExcludeActivities"), "|");
				where.append("<activityFilter>");
				where.append("<excludeTypes>");
				for (int i = 0; i < activityTypes.length; i++)
				{
					String activity = activityTypes[i];
					where.append("<activityType>").append(escapeXml(activity.replaceAll(" ", ""))).append("</activityType>");
				}
				where.append("</excludeTypes>");
				where.append("</activityFilter>");
				filterColumns.remove("ExcludeActivities");
			}

			// Each recognized key was removed above, so whatever is left is unknown or conflicting
			// and is listed in the error.
			if (filterColumns.size() > 0)
			{
				throw new MarketoException("MarketoOpsActivities", "Invalid filter columns specified: " + joinKeys(filterColumns));
			}
		}
		else
		{
			where.append("<startPosition><activityCreatedAt>1000-01-01T00:00:00-05:00</activityCreatedAt></startPosition>");
		}
		
		return where.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities, so a&b is sent as a&amp;b; null is
	 * returned as null and other characters are copied unchanged.
	 */
	private static String escapeXml(String value)
	{
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public void processRecords(ArrayList<RequestParams> records) throws MarketoException
	{		
	}
	
	@Override
	public void onRow(AdoRequest rowRequest) throws MarketoException
	{
		// Once responded is set, the row is kept as the fault details and is not emitted.
		if (responded)
		{
			faultElements = rowRequest.getCurrentRow();
		}
		else
		{
			RequestParams row = rowRequest.getCurrentRow();
			
			// These values come from the extra columns configured in execute; empty values keep
			// the previous ones.
			if (!StringUtils.isEmpty(row.getValue("offset"))) offset = row.getValue("offset");
			if (!StringUtils.isEmpty(row.getValue("remainingcount"))) totalRemaining = StringUtils.toInt(row.getValue("remainingcount"), 0);

			Enumeration e = columnMap.keys();
			while (e.hasMoreElements())
			{
				String key = (String) e.nextElement();
				if (!StringUtils.isEmpty(row.getValue(key)))
				{
					row.setValue(columnMap.get(key), row.getValue(key));
				}
			}

			// Looked up once, so every later row is read with the column layout of the first.
			if (attrNameIdx < 0) attrNameIdx = row.getColumnIndex("activityattributes_attribute_attrname");
			if (attrValueIdx < 0) attrValueIdx = row.getColumnIndex("activityattributes_attribute_attrvalue");

			StringBuilder activityAttrs = new StringBuilder();
			for (int l = 0; l < row.getValueCount(attrNameIdx); l++)
			{
				String attrName = row.getValueAt(attrNameIdx, l);

				// Without an ActivityType, attributes are also joined as comma-separated
				// name=value pairs, with commas inside values written as %2C; names a and b with
				// values 1 and x,y give a=1,b=x%2Cy.
				if (activityType.length() == 0)
				{
					if (activityAttrs.length() > 0) activityAttrs.append(",");
					activityAttrs.append(attrName);
					activityAttrs.append("=");
					if (row.getValueAt(attrValueIdx, l) != null) activityAttrs.append(StringUtils.replace(row.getValueAt(attrValueIdx, l), ",", "%2C"));
				}

				String mappedName = attrName;
				// Matches against column map keys ignoring case; when several keys match, the last
				// one enumerated wins.
				e = columnMap.keys();
				while (e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					if (key.toLowerCase().equals(attrName.toLowerCase()))
					{
						mappedName = columnMap.get(key);
					}
				}
				// Campaign Name becomes campaignname; the value is set only when isAsciiWord
				// accepts the name, and it never overwrites a column that already has a value.
				String columnName = mappedName.replaceAll(" ", "").toLowerCase();
				if (isAsciiWord(columnName) && StringUtils.isEmpty(row.getValue(columnName)))
				{
					row.setValue(columnName, row.getValueAt(attrValueIdx, l));
				}
			}

			if (activityAttrs.length() > 0) row.setValue("activityattributes", activityAttrs.toString());
			if (email.length() > 0) row.setValue("email", email);
			if (activityNameFilter.length() > 0) row.setValue("activitynamefilter", activityNameFilter);
			if (excludeActivities.length() > 0) row.setValue("excludeactivities", excludeActivities);
			// nextpage is published only while the response reports remaining records, using the
			// latest offset.
			if (totalRemaining > 0) rowRequest.setResponseValue("nextpage", offset);
			
			rowRequest.emitRow();
		}
	}
}
