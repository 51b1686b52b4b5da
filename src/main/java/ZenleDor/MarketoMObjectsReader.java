/*
 * Builds SOAP requests that either fetch custom objects (GetMObjects) or push one object
 * (SyncMObjects), and flattens each returned record into named columns. execute reads the inputs,
 * builds the body with buildFilterXml or buildMObjectListXml, and sends it through a SoapInvoker.
 * The reply goes to a streaming XmlResponseParser whose listener is this object. When ResponseXML
 * is supplied, execute makes no call and only parses that text. The parser hands each record to
 * processRecords, which turns attribute lists into columns, joins Program tag and cost entries
 * into comma-separated columns and keeps the paging state on the instance. After parsing, execute
 * copies columns to the names given by the colAPIName/colName mappings.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Function wrapper for the mObjects system object.
 */
public class MarketoMObjectsReader extends MarketoRequest implements ResponseListener, OperationInterface {

	/**
	 * Set from ObjectType only when no ResponseXML is given, so when parsing supplied XML it stays
	 * empty and the Program-specific joining in processRecords is skipped.
	 */
	public String objectType = "";

	/**
	 * Built by buildColumnMap; after parsing, each key names a source column (matched lowercased)
	 * and its value names the column to copy it to.
	 */
	protected Hashtable<String, String> attributeNameMap;
	/**
	 * Updated only from non-empty hasmoreobjects and streamposition columns, so each keeps its
	 * last seen value across records; while hasMore is true, processRecords publishes
	 * streamPosition as nextpage.
	 */
	protected boolean hasMore = false;
	protected String streamPosition = "";
	/**
	 * These four column indexes start at -1, meaning not yet looked up; each is resolved on the
	 * first record and reused for every later record.
	 */
	protected int attribNameIndex = -1;
	protected int attribValueIndex = -1;
	protected int typeAttribNameIndex = -1;
	protected int typeAttribValueIndex = -1;
	/**
	 * Also read by readResult to build the path of the error element.
	 */
	private String soapOperation = "";
	/**
	 * The column map of the first record only; execute uses it afterwards to add the renamed
	 * columns.
	 */
	private HashMap columnCache = null;

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void execute(AdoRequest request)
			throws MarketoException {

		responseReader = request;

		String endpoint = "";
		String operation = "";
		// A non-empty ResponseXML skips the whole request branch and parses the text against
		// defaultRecordPath.
		String responseXml = StringUtils.valueOrDefault(request.getValue("ResponseXML"), "");
		String defaultRecordPath = "/Envelope/Body/successGetMObjects/result/mObjectList/mObject";
		String recordPath = defaultRecordPath;

		// Rejects unequal counts before any work, e.g. two colAPIName values with one colName
		// throws.
		if(request.getCount("colAPIName")!=request.getCount("colName")) {
			throw new MarketoException("MarketoOpsMObjects", "You must specify a colName for each colAPIName, and vice versa.");
		}

		// load up the attribute name mappings
		attributeNameMap = buildColumnMap(request);

		// The parser reports each record back to processRecords because this object is its
		// listener; streaming is on and lenient parsing is off.
		soapDecoder = new XmlResponseParser(request);
		soapDecoder.setListener(this);
		soapDecoder.setStreaming(true);
		soapDecoder.setLenient(false);

		if (StringUtils.isEmpty(responseXml)) {

			userId = StringUtils.valueOrDefault(request.getValue("UserID"), "");
			encryptionKey = StringUtils.valueOrDefault(request.getValue("EncryptionKey"), "");
			soapOperation = StringUtils.valueOrDefault(request.getValue("SOAPOperation"), "");
			endpoint = StringUtils.valueOrDefault(request.getValue("SOAPEndpoint"), "");

			objectType = StringUtils.valueOrDefault(request.getValue("ObjectType"), "");

			// ObjectType is required only for live calls; supplied ResponseXML is parsed without
			// it.
			if (objectType.length() == 0) {
				throw new MarketoException("MarketoOpsMObjects", "ObjectType must be specified.");
			}

			operation = StringUtils.valueOrDefault(request.getValue("Operation"), "");

			httpRequest = new HttpPostRequest(request.getParams(), ConnectionUtil.getConnectionSettings(request));

			httpRequest.setUrl(endpoint);
			httpRequest.setContentType("application/xml");
			httpRequest.setCharset("UTF-8");

			this.request = new SoapInvoker(httpRequest);
			this.request.setListener(this);

			StringBuilder body = new StringBuilder();

			// Only GetMObjects and SyncMObjects add content; any other operation name leaves the
			// body empty and keeps the default record path.
			if (soapOperation.equals("GetMObjects")) {
				// fetch records
				body.append("<ns1:params").append(soapOperation).append(">");
				body.append(buildFilterXml(StringUtils.valueOrDefault(request.getValue("SOAPWhere"), "")));

				// A non-empty Offset is sent as streamPosition; processRecords later publishes the
				// server's newStreamPosition as nextpage.
				String pos = StringUtils.valueOrDefault(request.getValue("Offset"), "");

				if (pos.length() > 0) {
					body.append("<streamPosition>");
					body.append(escapeXml(pos));
					body.append("</streamPosition>");
				}

				body.append("</ns1:params").append(soapOperation).append(">");
				recordPath = defaultRecordPath;
			} else if (soapOperation.equals("SyncMObjects")) {
				// push records

				body.append("<ns1:params").append(soapOperation).append(">");

				body.append(buildMObjectListXml(objectType, request.getParams()));

				body.append("<operation>").append(escapeXml(operation)).append("</operation>");

				body.append("</ns1:params").append(soapOperation).append(">");

				// Sync replies carry per-object status entries, so records are read at mObjStatus
				// instead of mObject.
				recordPath = "/Envelope/Body/successSyncMObjects/result/mObjStatusList/mObjStatus";
			}

			String xml = buildEnvelope(body.toString());

			this.request.setBody(xml);

			Hashtable extraColumns = new Hashtable();

			// These two result-level values are attached to every record as the streamposition and
			// hasmoreobjects columns that processRecords reads.
			extraColumns.put("/Envelope/Body/successGetMObjects/result/newStreamPosition", "streamposition");
			extraColumns.put("/Envelope/Body/successGetMObjects/result/hasMore", "hasmoreobjects");

			soapDecoder.parse(extraColumns, recordPath, true);

			retryDelayMs = 0;

			// The return value is not used here; records reach processRecords through the parser.
			readResult();
		} else {
			// parse the supplied response XML
			soapDecoder.parseString(responseXml, new Hashtable(), recordPath, true);
		}

		// handle overwriting of columns
		if (columnCache != null && attributeNameMap != null) {

			// For each mapping, the value is copied only when the source column exists and the
			// target does not, so existing columns are never overwritten. For example, mapping
			// "Foo" to "Bar" with a column "foo" and no "bar" adds "Bar" with foo's value. The
			// target is added with its case as given.
			Enumeration iter = attributeNameMap.keys();
			String key;

			while (iter.hasMoreElements()) {
				key = (String) iter.nextElement();

				if (columnCache.containsKey(key.toLowerCase()) && ! columnCache.containsKey(attributeNameMap.get(key).toLowerCase())) {
					columnCache.put(attributeNameMap.get(key), columnCache.get(key.toLowerCase()));
				}
			}
		}

	}

	/**
	 * Runs the request between begin and end, with end always called in finally, then reads the
	 * reply from attachmentBuffer and looks for an error element. A non-empty error becomes a
	 * MarketoException, which is caught below with any other MarketoException and passed to
	 * sendRequest; its return value becomes the result.
	 */
	@Override
	protected String readResult() throws MarketoException {
		String result = "";

		try {
			request.begin();

			result = attachmentBuffer.getContent();

			// For SyncMObjects this path is
			// /Envelope/Body/successSyncMObjects/result/mObjStatusList/mObjStatus/error.
			String error = extractResultValue(result, "/Envelope/Body/success"+soapOperation+"/result/mObjStatusList/mObjStatus/error");

			if (error.length() > 0) {
				throw new MarketoException("MarketoOpsMObjects", error);
			}

		} catch (MarketoException ex) {
			return sendRequest(request, this, ex, "MarketoOpsMObjects");
		} finally {
			request.end();
		}

		return result;
	}

	/**
	 * Builds the type and filter criteria XML for a GetMObjects request.
	 */
	public String buildFilterXml(String where) throws MarketoException {
		// Always emits the type; criteria come from the where text, which parseFieldList splits
		// into per-column values and operators, with several values per column separated by "|".
		StringBuilder sb = new StringBuilder();

		sb.append("<type>").append(escapeXml(objectType)).append("</type>");

		// Program requests always add includeDetails.
		if (objectType.equals("Program")) {
			sb.append("<includeDetails>true</includeDetails>");
		}

		if (where.length() > 0) {
			Hashtable ops = new Hashtable();
			Hashtable vals = new Hashtable();

			parseFieldList(where, vals, ops);

			sb.append("<mObjCriteriaList>");

			Enumeration keys = vals.keys();
			String col;
			String op;

			while (keys.hasMoreElements()) {
				col = (String) keys.nextElement();

				// Values and operators are paired by index, and the last operator covers any extra
				// values: "1|2" with "EQ" gives two criteria, both EQ.
				String[] items = StringUtils.split((String) vals.get(col), "|");
				String[] clauses = StringUtils.split((String) ops.get(col), "|");

				for (int idx=0; idx<items.length; idx++) {
					if (idx < clauses.length) {
						op = clauses[idx];
					} else {
						op = clauses[clauses.length-1];
					}

					// LIKE is refused for every object type, whatever its case.
					if (op.toUpperCase().equals("LIKE")) {
						throw new MarketoException("MarketoOpsMObjects", "The LIKE operator is not supported when filtering a(n) " + objectType + ".");
					}

					sb.append("<mObjCriteria>");

					// CreatedAt and UpdatedAt are accepted for any object type, get spaced names
					// and have no single-value limit.
					if (col.equals("CreatedAt")) {
						sb.append("<attrName>Created At</attrName>");
					} else if (col.equals("UpdatedAt")) {
						sb.append("<attrName>Updated At</attrName>");
					} else if (objectType.equals("Program")) {
						if (col.equals("Id") || col.equals("Name")) {
							sb.append("<attrName>").append(col).append("</attrName>");
						} else if (col.equals("CRMId")) {
							// The single-value rule fails either when this column has several
							// values or when an earlier criterion already emitted the same
							// attribute name.
							if (items.length > 1 ||  sb.toString().contains(">CRM Id<")) {
								throw new MarketoException("MarketoOpsMObjects", "CRMId can only have one value specified.");
							}
							sb.append("<attrName>CRM Id</attrName>");
						} else if (col.equals("TagType")) {
							if (items.length > 1 ||  sb.toString().contains(">Tag Type<")) {
								throw new MarketoException("MarketoOpsMObjects", "TagType can only have one value specified.");
							}
							sb.append("<attrName>Tag Type</attrName>");
						} else if (col.equals("TagValue")) {
							if (items.length > 1 ||  sb.toString().contains(">Tag Value<")) {
								throw new MarketoException("MarketoOpsMObjects", "TagValue can only have one value specified.");
							}
							sb.append("<attrName>Tag Value</attrName>");
						} else if (col.equals("WorkspaceName")) {
							if (items.length > 1 ||  sb.toString().contains(">Workspace Name<")) {
								throw new MarketoException("MarketoOpsMObjects", "WorkspaceName can only have one value specified.");
							}
							sb.append("<attrName>Workspace Name</attrName>");
						} else if (col.equals("WorkspaceId")) {
							if (items.length > 1 ||  sb.toString().contains(">Workspace Id<")) {
								throw new MarketoException("MarketoOpsMObjects", "WorkspaceId can only have one value specified.");
							}
							sb.append("<attrName>Workspace Id</attrName>");
						} else if (col.equals("IncludeArchive")) {
							// The operator is checked before the value count, so "IncludeArchive"
							// with NE fails on the operator.
							if (!op.toUpperCase().equals("EQ")) {
								throw new MarketoException("MarketoOpsMObjects", "Invalid operator. IncludeArchive must be specified using the '=' operator.");
							} else if (items.length > 1 ||  sb.toString().contains(">Include Archive<")) {
								throw new MarketoException("MarketoOpsMObjects", "IncludeArchive can only have one value specified.");
							}
							sb.append("<attrName>Include Archive</attrName>");
						} else {
							throw new MarketoException("MarketoOpsMObjects", "Invalid filter column specified: "+col);
						}
					} else if (objectType.equals("Opportunity")) {
						// Opportunity names pass through unchanged, each limited to one value.
						if (col.equals("Id") || col.equals("Name") || col.equals("Type") || col.equals("Stage")) {
							if (items.length > 1 ||  sb.toString().contains(">"+col+"<")) {
								throw new MarketoException("MarketoOpsMObjects", col+" can only have one value specified.");
							}
							sb.append("<attrName>").append(col).append("</attrName>");
						} else {
							throw new MarketoException("MarketoOpsMObjects", "Invalid filter column specified: "+col);
						}
					} else if (objectType.equals("OpportunityPersonRole")) {
						if (col.equals("Id") || col.equals("Role") || col.equals("OpportunityId")) {
							if (items.length > 1 ||  sb.toString().contains(">"+col+"<")) {
								throw new MarketoException("MarketoOpsMObjects", col+" can only have one value specified.");
							}
							sb.append("<attrName>").append(col).append("</attrName>");
						} else {
							throw new MarketoException("MarketoOpsMObjects", "Invalid filter column specified: "+col);
						}
					} else {
						throw new MarketoException("MarketoOpsMObjects", "Invalid filter column specified: "+col);
					}

					// The attribute name is always one of the fixed names checked above; the
					// operator and value are escaped.
					sb.append("<comparison>").append(escapeXml(op)).append("</comparison>");
					sb.append("<attrValue>").append(escapeXml(items[idx])).append("</attrValue>");

					sb.append("</mObjCriteria>");
				}

				ops.remove(col);
				vals.remove(col);
			}

			sb.append("</mObjCriteriaList>");
		} else if (objectType.equals("Opportunity") || objectType.equals("OpportunityPersonRole")) {
			sb.append("<mObjCriteriaList>");
			sb.append("<mObjCriteria>");
			sb.append("<attrName>Id</attrName>");
			sb.append("<comparison>GE</comparison>");
			sb.append("<attrValue>0</attrValue>");
			sb.append("</mObjCriteria>");
			sb.append("</mObjCriteriaList>");
		}

		return sb.toString();
	}



	/**
	 * Builds the mObjectList XML for a SyncMObjects request.
	 */
	public static String buildMObjectListXml(String objectType, ResponseContext request)
			throws MarketoException {

		// Builds one mObject from attribute names and values paired by index from
		// XMLRequestAttrName and XMLRequestAttrValue; the count comes from the name list.
		StringBuilder xml = new StringBuilder();

		xml.append("<mObjectList>");

		xml.append("<mObject>");

		xml.append("<type>").append(escapeXml(objectType)).append("</type>");

		String key;
		String val;

		StringBuilder typeAttrsXml = new StringBuilder();


		// The Tag block is opened before the loop, and it stays in the output unless a Program
		// ends up with no tag attributes.
		typeAttrsXml.append("<typeAttribList>");

		typeAttrsXml.append("<typeAttrib>");
		typeAttrsXml.append("<attrType>Tag</attrType>");
		typeAttrsXml.append("<attrList>");

		StringBuilder costXml = new StringBuilder();
		
		for (int idx=0; idx<request.countOf("XMLRequestAttrName"); idx++) {
			key = request.getItem("XMLRequestAttrName", idx);
			val = request.getItem("XMLRequestAttrValue", idx);

			// Id becomes the object's id element rather than an attribute.
			if (key.equals("Id")) {
				xml.append("<id>").append(escapeXml(val)).append("</id>");
			} else if (objectType.equals("Program") && (key.equals("CostMonth") || key.equals("CostAmount") || key.equals("CostId") || key.equals("CostNote"))) {
				// The Cost block is opened on the first cost key, so an object without cost keys
				// gets none.
				if (costXml.length() == 0) {
					costXml.append("<typeAttrib>");
					costXml.append("<attrType>Cost</attrType>");
					costXml.append("<attrList>");
				}

				if (key.equals("CostMonth")) {
					DateParser month = null;
					
					try {
						// CostMonth is reparsed and written as year-month, so any day in a month
						// gives the same value; a parse failure is rethrown naming the bad value.
						month = DateParser.parse(val, false, true);
					} catch (MarketoException ex) {
						throw new MarketoException("MarketoMObjects", "Invalid Datetime format specified for CostMonth: "+val);
					}
					
					val = month.format("yyyy-MM");
				}
				
				costXml.append("<attrib>");
				// Dropping the four-letter "Cost" prefix turns CostAmount into Amount.
				costXml.append("<name>").append(key.substring(4)).append("</name>");
				costXml.append("<value>").append(escapeXml(val)).append("</value>");
				costXml.append("</attrib>");
			} else {
				// Stripping "Tag" turns TagType into Type and TagValue into Value; other names
				// pass unchanged.
				if (key.startsWith("Tag")) {
					key = key.substring(3);
				}
				
				typeAttrsXml.append("<attrib>");
				typeAttrsXml.append("<name>").append(escapeXml(key)).append("</name>");
				typeAttrsXml.append("<value>").append(escapeXml(val)).append("</value>");
				typeAttrsXml.append("</attrib>");
			}
		}

		typeAttrsXml.append("</attrList>");
		typeAttrsXml.append("</typeAttrib>");

		if (objectType.equals("Program")) {
			// The builder starts with the list's opening tag, so any attrib is found at an index
			// above zero and -1 means none.
			if (typeAttrsXml.toString().indexOf("<attrib>") > 0) {
				// There are attributes other than just "cost", so close out the tag
				if (costXml.length() > 0) {
					costXml.append("</attrList>");
					costXml.append("</typeAttrib>");
				}

				// Add the cost xml as just another tag within the typeattriblist
				typeAttrsXml.append(costXml.toString());
			} else {
				// There were no other attributes, so this is just a costxml chunk
				// and becomes the first tag in the typeattriblist
				if (costXml.length() > 0) {
					costXml.append("</attrList>");
					costXml.append("</typeAttrib>");
				}
				
				// With no tag attributes, the Tag block is dropped and only the Cost block
				// (possibly empty) goes in the list.
				typeAttrsXml = new StringBuilder();
				typeAttrsXml.append("<typeAttribList>");
				typeAttrsXml.append(costXml.toString());
			}
		}

		typeAttrsXml.append("</typeAttribList>");

		xml.append(typeAttrsXml.toString());

		xml.append("</mObject>");

		xml.append("</mObjectList>");

		return xml.toString();
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; null returns null.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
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

	/**
	 * Does nothing; filtering comes only from SOAPWhere through buildFilterXml.
	 */
	@Override
	public void applyCriteria(ArrayList<ResponseContext> criteria) throws MarketoException {
	}

	@Override
	public void processRecords(AdoRequest recordPacket) throws MarketoException {
		// While responded is set, the packet is stored as fault elements and no record columns are
		// built.
		if (responded) {
			faultElements = recordPacket.getResponse();
		} else {

			ResponseContext result = recordPacket.getResponse();

			// Only the first record's column map is kept, for the renaming in execute.
			if (columnCache == null) {
				columnCache = result.getColumns();
			}

			if (! StringUtils.isEmpty(result.getString("streamposition"))) {
				streamPosition = result.getString("streamposition");
			}

			if (! StringUtils.isEmpty(result.getString("hasmoreobjects"))) {
				hasMore = StringUtils.toBoolean(result.getString("hasmoreobjects"), false);
			}

			if (attribNameIndex < 0) {
				attribNameIndex = result.indexOf("attriblist_attrib_name");
			}

			if (attribValueIndex < 0) {
				attribValueIndex = result.indexOf("attriblist_attrib_value");
			}

			// Each generic attribute becomes a column named exactly as the attribute, e.g. name
			// Status with value Active sets Status to Active.
			for (int idx=0; idx<result.countAt(attribNameIndex); idx++) {
				result.setString(result.getItemAt(attribNameIndex, idx), result.getItemAt(attribValueIndex, idx));
			}

			StringBuilder sbTagTypes = new StringBuilder();
			StringBuilder sbTagValues = new StringBuilder();
			int costRowCount = 0;
			
			StringBuilder sbCostMonths = new StringBuilder();
			StringBuilder sbCostAmounts = new StringBuilder();
			StringBuilder sbCostIds = new StringBuilder();
			StringBuilder sbCostNotes = new StringBuilder();
			
			if (typeAttribNameIndex < 0) {
				typeAttribNameIndex = result.indexOf("typeattriblist_typeattrib_attrlist_attrib_name");
			}

			if (typeAttribValueIndex < 0) {
				typeAttribValueIndex = result.indexOf("typeattriblist_typeattrib_attrlist_attrib_value");
			}

			// Names are lowercased. For Program, type, value, month, amount, id and note are
			// joined into comma lists; every other name becomes a column of its own.
			for (int idx=0; idx<result.countAt(typeAttribNameIndex); idx++) {
				// normalize into lowercase
				String key = result.getItemAt(typeAttribNameIndex, idx).toLowerCase();
				
				if (objectType.equals("Program")) {
					if (key.equals("type")) {
						if (sbTagTypes.length() > 0) {
							sbTagTypes.append(",");
						}
						sbTagTypes.append(result.getItemAt(typeAttribValueIndex, idx));
						continue;
					} else if (key.equals("value")) {
						if (sbTagValues.length() > 0) {
							sbTagValues.append(",");
						}
						sbTagValues.append(result.getItemAt(typeAttribValueIndex, idx));
						continue;
					} else if (key.equals("month")) {
						if (sbCostMonths.length() > 0) {
							sbCostMonths.append(",");
						}
						sbCostMonths.append(result.getItemAt(typeAttribValueIndex, idx));						
						// Each month starts a cost row, so this count is what id and note entries
						// are aligned against.
						costRowCount++;
						continue;
					} else if (key.equals("amount")) {
						if (sbCostAmounts.length() > 0) {
							sbCostAmounts.append(",");
						}
						sbCostAmounts.append(result.getItemAt(typeAttribValueIndex, idx));						
						continue;
					} else if (key.equals("id")) {
						// create the right number of pre-pended empty items for all the previous rows
						// (an empty list counts as one empty item)
						for (int i=Math.max(1, StringUtils.split(sbCostIds.toString(), ",").length); i<costRowCount-1; i++) {
							sbCostIds.append(",");
						}
						
						// Separates this id from earlier entries; a first id in row 2 gives ",B",
						// which is two entries.
						if (costRowCount > 1 || sbCostIds.length() > 0) {
							sbCostIds.append(",");
						}
						sbCostIds.append(result.getItemAt(typeAttribValueIndex, idx));						
						continue;
					} else if (key.equals("note")) {
						// create the right number of pre-pended empty items for all the previous rows
						// (an empty list counts as one empty item)
						for (int i=Math.max(1, StringUtils.split(sbCostNotes.toString(), ",").length); i<costRowCount-1; i++) {
							sbCostNotes.append(",");
						}

						if (costRowCount > 1 || sbCostNotes.length() > 0) {
							sbCostNotes.append(",");
						}
						sbCostNotes.append(result.getItemAt(typeAttribValueIndex, idx));						
						continue;
					}
				}
				
				// Default case goes here
				result.setString(key, result.getItemAt(typeAttribValueIndex, idx));				
			}

			if (objectType.equals("Program")) {
				// pad trailing empty entries
				for (int i=Math.max(1, StringUtils.split(sbCostIds.toString(), ",").length); i<costRowCount; i++) {
					sbCostIds.append(",");
				}
				for (int i=Math.max(1, StringUtils.split(sbCostNotes.toString(), ",").length); i<costRowCount; i++) {
					sbCostNotes.append(",");
				}
				
				// Program records always get all six joined columns, even when empty.
				result.setString("tagtype", sbTagTypes.toString());
				result.setString("tagvalue", sbTagValues.toString());

				result.setString("costmonth", sbCostMonths.toString());
				result.setString("costamount", sbCostAmounts.toString());
				result.setString("costid", sbCostIds.toString());
				result.setString("costnote", sbCostNotes.toString());
			}
			
			// hasMore persists from earlier records, so nextpage keeps being set until a non-empty
			// false arrives.
			if (hasMore) {
				recordPacket.setValue("nextpage", streamPosition);
			}
			
			// Completed only after every column and nextpage are set.
			recordPacket.complete();

		}
	}

}
