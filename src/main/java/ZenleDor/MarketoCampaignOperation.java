/*
 * Sends one of two campaign SOAP operations, chosen by the SOAPOperation parameter, and turns the
 * response records into output rows. execute reads the request parameters, builds the body with
 * buildFilterXml from the SOAPWhere text and posts it through SoapInvoker. The XML parser then
 * reports each record at the result path back to this object's writeParams. campaignSource is
 * shared state: buildFilterXml may set it, writeParams reads it, and it carries over into the
 * nested execute call. When GetCampaignsForSource returns no records and no source was known,
 * execute sets the source to SALES and runs once more.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs the Marketo campaign SOAP operations GetCampaignsForSource and RequestCampaign.
 */
public class MarketoCampaignOperation extends MarketoRequest 
							implements ResponseListener, OperationInterface 
{
	public String soapOperation = "";	
	/**
	 * Empty until a source is known. It is set from Offset, a Source filter or to "SALES" for the
	 * retry pass, and once non-empty it becomes the default source and stops the retry.
	 */
	public String campaignSource = "";
	
	@Override
	public String getDescription() { return null; }

	@Override
	public void execute(AdoRequest req) throws MarketoException
	{		
		// Get parameters.
		responseReader = req;
		StringUtils.valueOrDefault(req.getParameter("ResponseXML"), "");
		userId = StringUtils.valueOrDefault(req.getParameter("UserID"), "");
		encryptionKey = StringUtils.valueOrDefault(req.getParameter("EncryptionKey"), "");
		soapOperation = StringUtils.valueOrDefault(req.getParameter("SOAPOperation"), "");
		// A resumed page (Offset, the nextpage of the first pass) reads the source it names.
		if (campaignSource.length() == 0)
			campaignSource = StringUtils.valueOrDefault(req.getParameter("Offset"), "");
		String soapEndpoint = StringUtils.valueOrDefault(req.getParameter("SOAPEndpoint"), "");

		// Setup the SOAP components.
		httpRequest = new HttpPostRequest(req.getInputs(), ConnectionUtil.getConnectionSettings(req));
		httpRequest.setUrl(soapEndpoint);
		httpRequest.setContentType("application/xml");
		httpRequest.setCharset("UTF-8");
		request = new SoapInvoker(httpRequest);
		request.setListener(this);
		soapDecoder = new XmlResponseParser(req);
		soapDecoder.setListener(this);
		soapDecoder.setStripNamespaces(true);
		soapDecoder.setIncludeAttributes(false);
		
		// Build the request body.
		StringBuilder sb = new StringBuilder();
		String resultPath;
		
		// Both operations wrap the filter in a params element named after the operation, e.g.
		// <ns1:paramsRequestCampaign>. They differ only in the result path the parser watches.
		if (soapOperation.equals(GET_CAMPAIGNS_FOR_SOURCE))
		{
			sb.append("<ns1:params").append(soapOperation).append(">");
			sb.append(buildFilterXml(StringUtils.valueOrDefault(req.getParameter("SOAPWhere"), "")));
			sb.append("</ns1:params").append(soapOperation).append(">");
			resultPath = "/Envelope/Body/successGetCampaignsForSource/result/campaignRecordList/campaignRecord";
		}
		else if (soapOperation.equals(REQUEST_CAMPAIGN))
		{
			sb.append("<ns1:params").append(soapOperation).append(">");
			sb.append(buildFilterXml(StringUtils.valueOrDefault(req.getParameter("SOAPWhere"), "")));
			sb.append("</ns1:params").append(soapOperation).append(">");
			resultPath = "/Envelope/Body/successRequestCampaign/result";
		}
		else
			throw new MarketoException("MarketoOpsCampaigns", "Invalid SoapOperation.");
		
		String requestBody = buildEnvelope(sb.toString());
		request.setBody(requestBody);
		
		soapDecoder.configure(new Hashtable(), resultPath, true);
		
		// Get the XML response from Marketo.
		this.retryDelayMs = 0;
		String responseXml = getRequestBody();
		
		// If we didn't actually find anything for a GetCampaignsForSource request, then check again using source = "SALES".
		if (soapOperation.equals(GET_CAMPAIGNS_FOR_SOURCE))
		{
			// returnCount is read from the raw response text, with 0 as the fallback passed to
			// toInt.
			int resultCount = StringUtils.toInt(extractResultValue(responseXml, "/Envelope/Body/successGetCampaignsForSource/result/returnCount"), 0);
			if (resultCount == 0)
			{
				// The retry happens at most once: campaignSource is set to SALES before recursing,
				// so the nested call finds a source and does not recurse again.
				if (campaignSource.length() == 0)
				{
					campaignSource = "SALES";
					execute(req);
				}
			}
		}
	}
	
	private static final String GET_CAMPAIGNS_FOR_SOURCE = "GetCampaignsForSource";
	private static final String REQUEST_CAMPAIGN = "RequestCampaign";

	@Override
	protected String getRequestBody() throws MarketoException
	{
		String returnValue = "";
		try
		{
			// On success the result is the buffered attachment content. On MarketoException it is
			// whatever handleRequestError returns. The request is closed either way.
			request.invoke();	
			returnValue = attachmentBuffer.getContent();
		}
		catch (MarketoException me)
		{
			returnValue = handleRequestError(request, this, me, "MarketoOpsCampaigns");
		}
		finally
		{
			request.close();
		}
		return returnValue;
	}	
	
	public String buildFilterXml(String whereClause) throws MarketoException
	{
		// Only RequestCampaign rejects an empty WHERE clause.
		if ((soapOperation.equals(REQUEST_CAMPAIGN)) && (whereClause.length() == 0))
			throw new MarketoException("MarketoOpsCampaigns", "A WHERE clause must be specified.");
		
		Hashtable fields = new Hashtable();
		Hashtable operators = new Hashtable();
		// Each recognised field is removed from fields once written, so whatever remains at the
		// end is reported as invalid.
		parseFieldList(whereClause, fields, operators);

		StringBuilder sb = new StringBuilder();
		sb.append("<source>");
		// Source precedence is CampaignSource, then Source, then the current campaignSource, then
		// MKTOWS. Only a Source value is stored back into campaignSource, so writeParams and the
		// retry check see it.
		if (fields.containsKey("CampaignSource"))
		{
			sb.append(escapeXml((String)fields.get("CampaignSource")));
			fields.remove("CampaignSource");
		}
		else if (fields.containsKey("Source"))
		{
			campaignSource = (String)fields.get("Source");
			sb.append(escapeXml(campaignSource));
			fields.remove("Source");
		}
		else if (campaignSource.length() > 0)
			sb.append(escapeXml(campaignSource));
		else
			sb.append("MKTOWS");
		sb.append("</source>");

		if (soapOperation.equals(GET_CAMPAIGNS_FOR_SOURCE))
		{
			if (fields.containsKey("Name"))
			{
				sb.append("<name>");
				sb.append(escapeXml((String)fields.get("Name")));
				sb.append("</name>");
				// The operator is compared case-insensitively: LIKE gives exactName false and EQ
				// gives true, and any other operator is rejected.
				if (((String)operators.get("Name")).toUpperCase().equals("LIKE"))
					sb.append("<exactName>false</exactName>");
				else if (((String)operators.get("Name")).toUpperCase().equals("EQ"))
					sb.append("<exactName>true</exactName>");
				else
					throw new MarketoException("MarketoOpsCampaigns", "Filtering by the Name column requires the use of the 'LIKE' or '=' operator.");
				fields.remove("Name");
			}
		}
		else
		{
			// CampaignId takes precedence over CampaignName; if both are given, CampaignName stays
			// in fields and fails the leftover check below.
			if (fields.containsKey("CampaignId"))
			{
				sb.append("<campaignId>");
				sb.append(escapeXml((String)fields.get("CampaignId")));
				sb.append("</campaignId>");
				fields.remove("CampaignId");
			}
			else if (fields.containsKey("CampaignName"))
			{
				sb.append("<campaignName>");
				sb.append(escapeXml((String)fields.get("CampaignName")));
				sb.append("</campaignName>");
				fields.remove("CampaignName");
			}
			else 
				throw new MarketoException("MarketoOpsCampaigns", "CampaignId or CampaignName must be specified when performing a " + soapOperation + " operation.");

			boolean leadKeySpecified = false;			
			sb.append("<leadList>");
			// Id and Email may both be given, and each value is split on '|', so Id "12|34" adds
			// two IDNUM leadKey entries.
			if (fields.containsKey("Id"))
			{
				leadKeySpecified = true;
				String[] filterItems = StringUtils.split((String)fields.get("Id"), "|");
				for (int i = 0; i < filterItems.length; i++)
				{
					sb.append("<leadKey>");
					sb.append("<keyType>IDNUM</keyType>");
					sb.append("<keyValue>").append(escapeXml(filterItems[i])).append("</keyValue>");
					sb.append("</leadKey>");
				}
				fields.remove("Id");
			}
			if (fields.containsKey("Email"))
			{
				leadKeySpecified = true;
				String[] filterItems = StringUtils.split((String)fields.get("Email"), "|");
				for (int i = 0; i < filterItems.length; i++)
				{
					sb.append("<leadKey>");
					sb.append("<keyType>EMAIL</keyType>");
					sb.append("<keyValue>").append(escapeXml(filterItems[i])).append("</keyValue>");
					sb.append("</leadKey>");
				}
				fields.remove("Email");
			}
			
			// At least one of Id or Email must have been present; the check runs before leadList
			// is closed, so no partial list is returned.
			if (!leadKeySpecified)
				throw new MarketoException("MarketoOpsCampaigns", "Id or Email must be specified when performing a RequestCampaign operation.");
			sb.append("</leadList>");
		}
		
		if (fields.size() > 0)
			throw new MarketoException("MarketoOpsCampaigns", "Invalid filter columns specified: " + joinKeys(fields));
		
		return sb.toString();
	}
	
	/**
	 * Escapes the five XML special characters, e.g. "a<b&c" becomes "a&lt;b&amp;c". Null is
	 * returned as null.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	@Override
	public void handleBatch(ArrayList<RequestParams> batchData) throws MarketoException
	{		
	}

	@Override
	public void writeParams(AdoRequest req) throws MarketoException 
	{
		// When responded is set, the request's params are kept as faultElements and no row is
		// written.
		if (this.responded)
			this.faultElements = req.getParams();
		else
		{
			// For GetCampaignsForSource each row gets a source column. With no known source the
			// row shows MKTOWS and a nextpage of SALES; otherwise it shows the current
			// campaignSource.
			if (this.soapOperation.equals(GET_CAMPAIGNS_FOR_SOURCE))
			{
				// Update the source if this is a retry pass.
				if (this.campaignSource.length() == 0)
				{
					req.setValue("source", "MKTOWS");
					req.setValue("nextpage", "SALES");
				}
				else
					req.setValue("source", this.campaignSource);
			}
			req.writeRow();
		}
	}
}
