/*
 * SOAP endpoint of the Marketo stand-in (MarketoServer): POST /soap/mktows/<version>, the URL given as
 * SOAPEndpoint. It checks the AuthenticationHeader (mktowsUserId, requestTimestamp and
 * requestSignature = lower-case hex HMAC-SHA1 of timestamp + user id keyed with the encryption key)
 * and answers GetMultipleLeads, SyncMultipleLeads, GetLeadChanges, GetMObjects, SyncMObjects,
 * GetTags, GetChannels, GetCampaignsForSource and RequestCampaign from the same in-memory records
 * as the REST side, as /Envelope/Body/success<Op>/result/... envelopes, or a SOAP Fault whose
 * detail/serviceException/code carries the error code (20014 for a bad signature).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static stubs.MarketoServer.Answer;
import static stubs.MarketoServer.ApiError;
import static stubs.MarketoServer.Failure;
import static stubs.MarketoServer.Req;
import static stubs.MarketoServer.b64;
import static stubs.MarketoServer.findField;
import static stubs.MarketoServer.iso;
import static stubs.MarketoServer.now;
import static stubs.MarketoServer.num;
import static stubs.MarketoServer.obj;
import static stubs.MarketoServer.parseDate;
import static stubs.MarketoServer.sameValue;
import static stubs.MarketoServer.soapName;
import static stubs.MarketoServer.str;
import static stubs.MarketoServer.unb64;

class MarketoSoapService {
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	final MarketoServer s;

	MarketoSoapService(MarketoServer s) {
		this.s = s;
	}

	/** A SOAP fault with its service exception code. */
	static class Fault extends RuntimeException {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	Answer handle(Req r) {
		if (!r.method.equals("POST"))
			return fault("20017", "SOAP requests must be posted");
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new java.io.ByteArrayInputStream(r.raw));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			return fault("20017", "Invalid request: " + e.getMessage());
		}
		Element params = first(child(root, "Body"));
		String op = params == null ? "" : params.getLocalName().replaceFirst("^params", "");
		Failure failure = s.takeFailure(r.path, op);
		if (failure != null)
			return fault(failure.code, failure.message);
		Element auth = child(child(root, "Header"), "AuthenticationHeader");
		String user = text(auth, "mktowsUserId"), stamp = text(auth, "requestTimestamp"), signature = text(auth, "requestSignature");
		if (s.soapUserId == null || user == null || stamp == null || signature == null || !user.equals(s.soapUserId)
				|| !signature.equals(sign(stamp + user, s.soapEncryptionKey)))
			return fault("20014", "Authentication failed");
		try {
			String result;
			switch (op) {
				case "GetMultipleLeads": result = getMultipleLeads(params); break;
				case "SyncMultipleLeads": result = syncMultipleLeads(params); break;
				case "GetLeadChanges": result = getLeadChanges(params); break;
				case "GetMObjects": result = getMObjects(params); break;
				case "SyncMObjects": result = syncMObjects(params); break;
				case "GetTags": result = getTags(params); break;
				case "GetChannels": result = getChannels(params); break;
				case "GetCampaignsForSource": result = getCampaigns(params); break;
				case "RequestCampaign": result = requestCampaign(params); break;
				default: return fault("20017", "Unknown operation '" + op + "'");
			}
			return new Answer(200, "text/xml;charset=UTF-8", envelope("<ns1:success" + op + "><result>" + result + "</result></ns1:success" + op + ">"));
		} catch (Fault e) {
			return fault(e.code, e.getMessage());
		} catch (ApiError e) {
			return fault("20017", e.getMessage());
		}
	}

	static String sign(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder sb = new StringBuilder();
			for (byte x : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ns1=\"http://www.marketo.com/mktows/\" xmlns:xsi=\"" + XSI + "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	static Answer fault(String code, String message) {
		String kind = code.equals("10001") || code.equals("20023") ? "SOAP-ENV:Server" : "SOAP-ENV:Client";
		return new Answer(500, "text/xml;charset=UTF-8", envelope("<SOAP-ENV:Fault><faultcode>" + kind + "</faultcode><faultstring>" + esc(code + " - " + message)
				+ "</faultstring><detail><ns1:serviceException><name>mktServiceException</name><message>" + esc(message) + "</message><code>" + esc(code)
				+ "</code></ns1:serviceException></detail></SOAP-ENV:Fault>"));
	}

	// ---------------------------------------------------------------- XML helpers

	static Element first(Element e) {
		if (e == null)
			return null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static List<Element> children(Element e, String name) {
		List<Element> out = new ArrayList<>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && (name == null || name.equals(n.getLocalName())))
					out.add((Element) n);
		return out;
	}

	static Element child(Element e, String name) {
		List<Element> c = children(e, name);
		return c.isEmpty() ? null : c.get(0);
	}

	static String text(Element e, String name) {
		Element c = child(e, name);
		if (c == null || "true".equals(c.getAttributeNS(XSI, "nil")))
			return null;
		return c.getTextContent().trim();
	}

	static List<String> items(Element e, String listName, String itemName) {
		List<String> out = new ArrayList<>();
		for (Element i : children(child(e, listName), itemName))
			out.add(i.getTextContent().trim());
		return out;
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String name, Object value) {
		if (value == null || value instanceof JsonElement && ((JsonElement) value).isJsonNull())
			return "<" + name + " xsi:nil=\"true\"/>";
		String v = value instanceof JsonElement ? (((JsonElement) value).isJsonPrimitive() ? ((JsonElement) value).getAsString() : value.toString()) : value.toString();
		return "<" + name + ">" + esc(v) + "</" + name + ">";
	}

	static long ms(String date, String what) {
		try {
			return parseDate(date);
		} catch (IllegalArgumentException e) {
			throw new Fault("20017", "Invalid " + what + ": " + date);
		}
	}

	// ---------------------------------------------------------------- leads

	/** Leads chosen by a LeadKeySelector, StaticListSelector or LastUpdateAtSelector; null when there is no selector. */
	List<JsonObject> selectLeads(Element sel) {
		if (sel == null)
			return null;
		String type = sel.getAttributeNS(XSI, "type").replaceFirst("^.*:", "");
		List<JsonObject> out = new ArrayList<>();
		if (type.equals("LeadKeySelector")) {
			String keyType = text(sel, "keyType");
			String field = "IDNUM".equals(keyType) ? "id" : "EMAIL".equals(keyType) ? "email" : null;
			if (field == null)
				throw new Fault("20017", "Unsupported keyType '" + keyType + "'");
			List<String> keys = items(sel, "keyValues", "stringItem");
			for (JsonObject l : s.leads)
				if (keys.stream().anyMatch(k -> sameValue(l.get(field), k)))
					out.add(l);
		} else if (type.equals("StaticListSelector")) {
			JsonObject list = null;
			for (JsonObject l : s.lists)
				if (text(sel, "staticListId") != null ? sameValue(l.get("id"), text(sel, "staticListId")) : sameValue(l.get("name"), String.valueOf(text(sel, "staticListName"))))
					list = l;
			if (list == null)
				throw new Fault("20109", "Static list not found");
			Set<Long> mem = s.listMembers.getOrDefault(num(list, "id"), Set.of());
			for (JsonObject l : s.leads)
				if (mem.contains(num(l, "id")))
					out.add(l);
		} else if (type.equals("LastUpdateAtSelector")) {
			String oldest = text(sel, "oldestUpdatedAt"), latest = text(sel, "latestUpdatedAt");
			long from = oldest == null ? Long.MIN_VALUE : ms(oldest, "oldestUpdatedAt"), to = latest == null ? Long.MAX_VALUE : ms(latest, "latestUpdatedAt");
			for (JsonObject l : s.leads) {
				long u = parseDate(str(l, "updatedAt"));
				if (u >= from && u <= to)
					out.add(l);
			}
		} else {
			throw new Fault("20017", "Unsupported leadSelector '" + type + "'");
		}
		return out;
	}

	static String attrType(String dataType) {
		switch (dataType) {
			case "integer": case "score": return "integer";
			case "boolean": case "date": case "datetime": case "currency": return dataType;
			default: return "string";
		}
	}

	String getMultipleLeads(Element p) {
		List<JsonObject> leads = selectLeads(child(p, "leadSelector"));
		if (leads == null)
			throw new Fault("20017", "leadSelector is required");
		List<String> include = items(p, "includeAttributes", "stringItem");
		int batch = text(p, "batchSize") == null ? 100 : Math.max(1, Math.min(1000, Integer.parseInt(text(p, "batchSize"))));
		String pos = text(p, "streamPosition");
		long after = 0;
		if (pos != null && !pos.isEmpty()) {
			if (!pos.startsWith("id:"))
				throw new Fault("20017", "Invalid streamPosition");
			after = Long.parseLong(pos.substring(3));
		}
		List<JsonObject> rest = new ArrayList<>();
		for (JsonObject l : leads)
			if (num(l, "id") > after)
				rest.add(l);
		List<JsonObject> page = rest.subList(0, Math.min(batch, rest.size()));
		StringBuilder sb = new StringBuilder();
		for (JsonObject l : page) {
			// ForeignSysPersonId and ForeignSysType are always written as nil in this stub, while
			// the real service fills them for leads that carry a foreign system id.
			sb.append("<leadRecord>").append(el("Id", l.get("id"))).append(el("Email", l.get("email")))
					.append(el("ForeignSysPersonId", null)).append(el("ForeignSysType", null)).append("<leadAttributeList>");
			for (JsonObject f : s.leadFields) {
				String name = str(f, "name");
				JsonElement v = l.get(name);
				if (name.equals("id") || name.equals("email") || v == null || v.isJsonNull())
					continue;
				if (!include.isEmpty() && include.stream().noneMatch(i -> i.equalsIgnoreCase(soapName(name))))
					continue;
				sb.append("<attribute>").append(el("attrName", soapName(name))).append(el("attrType", attrType(str(f, "dataType"))))
						.append(el("attrValue", v)).append("</attribute>");
			}
			sb.append("</leadAttributeList></leadRecord>");
		}
		String next = page.isEmpty() ? (pos == null ? "" : pos) : "id:" + num(page.get(page.size() - 1), "id");
		return el("returnCount", page.size()) + el("remainingCount", rest.size() - page.size()) + el("newStreamPosition", next)
				+ "<leadRecordList>" + sb + "</leadRecordList>";
	}

	String syncMultipleLeads(Element p) {
		boolean dedup = !"false".equalsIgnoreCase(text(p, "dedupEnabled"));
		StringBuilder sb = new StringBuilder();
		List<Element> records = children(child(p, "leadRecordList"), "leadRecord");
		Element single = child(p, "leadRecord");
		if (single != null)
			records.add(single);
		if (records.isEmpty())
			throw new Fault("20017", "leadRecord is required");
		for (Element rec : records) {
			String idText = text(rec, "Id"), email = text(rec, "Email");
			JsonObject in = new JsonObject();
			if (email != null)
				in.addProperty("email", email);
			for (Element a : children(child(rec, "leadAttributeList"), "attribute"))
				in.addProperty(String.valueOf(text(a, "attrName")), text(a, "attrValue"));
			Map<String, JsonElement> values = new LinkedHashMap<>();
			String bad = MarketoServer.typedValues(s.leadFields, in, values, "id", "createdAt", "updatedAt");
			JsonObject lead = idText != null ? s.findLead("id", idText) : dedup && email != null ? s.findLead("email", email) : null;
			String status, error = null;
			if (bad != null) {
				status = "FAILED";
				error = bad.substring(5);
			} else if (lead == null && idText != null) {
				status = "FAILED";
				error = "Lead " + idText + " not found";
			} else if (lead == null) {
				lead = s.createLead(values, now());
				status = "CREATED";
			} else {
				s.updateLead(lead, values, "Web service API");
				status = "UPDATED";
			}
			sb.append("<syncStatus>").append(el("leadId", lead == null ? idText : lead.get("id"))).append(el("status", status))
					.append(el("error", error)).append("</syncStatus>");
		}
		return "<syncStatusList>" + sb + "</syncStatusList>";
	}

	// ---------------------------------------------------------------- activities

	String getLeadChanges(Element p) {
		List<JsonObject> leads = selectLeads(child(p, "leadSelector"));
		Element start = child(p, "startPosition");
		long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
		for (String k : new String[] { "oldestCreatedAt", "activityCreatedAt" })
			if (text(start, k) != null)
				from = Math.max(from, ms(text(start, k), k));
		if (text(start, "latestCreatedAt") != null)
			to = ms(text(start, "latestCreatedAt"), "latestCreatedAt");
		long[] after = { Long.MIN_VALUE, Long.MIN_VALUE };
		String offset = text(start, "offset");
		if (offset != null && !offset.isEmpty()) {
			try {
				String[] x = unb64(offset).split(":");
				after = new long[] { Long.parseLong(x[0]), Long.parseLong(x[1]) };
			} catch (RuntimeException e) {
				throw new Fault("20017", "Invalid offset");
			}
		}
		List<String> names = items(p, "activityNameFilter", "stringItem");
		List<String> excluded = new ArrayList<>();
		for (Element t : children(child(child(p, "activityFilter"), "excludeTypes"), "activityType"))
			excluded.add(t.getTextContent().trim().replace(" ", ""));
		List<String> included = new ArrayList<>();
		for (Element t : children(child(child(p, "activityFilter"), "includeTypes"), "activityType"))
			included.add(t.getTextContent().trim().replace(" ", ""));
		int batch = text(p, "batchSize") == null ? 100 : Math.max(1, Math.min(1000, Integer.parseInt(text(p, "batchSize"))));
		List<JsonObject> sorted = new ArrayList<>(s.activities);
		sorted.sort((a, b) -> a.get("_ms").getAsLong() != b.get("_ms").getAsLong() ? Long.compare(a.get("_ms").getAsLong(), b.get("_ms").getAsLong())
				: Long.compare(num(a, "id"), num(b, "id")));
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject a : sorted) {
			long at = a.get("_ms").getAsLong(), id = num(a, "id");
			if (at < from || at > to || at < after[0] || (at == after[0] && id <= after[1]))
				continue;
			if (leads != null && leads.stream().noneMatch(l -> num(l, "id") == num(a, "leadId")))
				continue;
			String type = str(s.activityType(num(a, "activityTypeId")), "name");
			String bare = type.replace(" ", "");
			if (!names.isEmpty() && names.stream().noneMatch(n -> n.equalsIgnoreCase(type) || n.replace(" ", "").equalsIgnoreCase(bare)))
				continue;
			if (excluded.stream().anyMatch(bare::equalsIgnoreCase) || !included.isEmpty() && included.stream().noneMatch(bare::equalsIgnoreCase))
				continue;
			hits.add(a);
		}
		List<JsonObject> page = hits.subList(0, Math.min(batch, hits.size()));
		StringBuilder sb = new StringBuilder();
		for (JsonObject a : page) {
			JsonObject campaign = a.get("campaignId").isJsonNull() ? null : s.assetApi.find("smartCampaign", num(a, "campaignId"));
			sb.append("<leadChangeRecord>").append(el("id", a.get("id"))).append(el("activityDateTime", a.get("activityDate")))
					.append(el("activityType", str(s.activityType(num(a, "activityTypeId")), "name"))).append(el("mktgAssetName", a.get("primaryAttributeValue")))
					.append("<activityAttributes>");
			for (JsonElement x : a.getAsJsonArray("attributes"))
				sb.append("<attribute>").append(el("attrName", x.getAsJsonObject().get("name"))).append(el("attrType", null))
						.append(el("attrValue", x.getAsJsonObject().get("value"))).append("</attribute>");
			sb.append("</activityAttributes>").append(el("campaign", campaign == null ? null : campaign.get("name")))
					.append(el("mktPersonId", a.get("leadId"))).append(el("marketoGUID", a.get("marketoGUID"))).append("</leadChangeRecord>");
		}
		String next = page.isEmpty() ? (offset == null ? "" : offset)
				: b64(page.get(page.size() - 1).get("_ms").getAsLong() + ":" + num(page.get(page.size() - 1), "id"));
		return el("returnCount", page.size()) + el("remainingCount", hits.size() - page.size()) + "<newStartPosition>" + el("latestCreatedAt", null)
				+ el("oldestCreatedAt", null) + el("activityCreatedAt", null) + el("offset", next) + "</newStartPosition>"
				+ "<leadChangeRecordList>" + sb + "</leadChangeRecordList>";
	}

	// ---------------------------------------------------------------- mObjects

	/** An mObject as the SOAP API shows it, built from a program, opportunity or opportunity role. */
	static class MObject {
		String type, createdAt, updatedAt;
		long id;
		final Map<String, String> attribs = new LinkedHashMap<>();
		final List<String[]> tags = new ArrayList<>();
		final List<String[]> costs = new ArrayList<>();
	}

	MObject mObject(String type, JsonObject rec) {
		MObject m = new MObject();
		m.type = type;
		m.createdAt = str(rec, "createdAt");
		m.updatedAt = str(rec, "updatedAt");
		if (type.equals("Program")) {
			m.id = num(rec, "id");
			m.attribs.put("Name", str(rec, "name"));
			m.attribs.put("Description", str(rec, "description"));
			m.attribs.put("Type", str(rec, "type"));
			m.attribs.put("Channel", str(rec, "channel"));
			m.attribs.put("Workspace Name", str(rec, "workspace"));
			// This stub always reports Workspace Id 1 whatever the program's workspace is, unlike
			// the real service, which gives the workspace's own id.
			m.attribs.put("Workspace Id", "1");
			// CRM Id is always nil here, even where a program has been synced to a CRM in the real
			// service.
			m.attribs.put("CRM Id", null);
			for (JsonElement t : rec.getAsJsonArray("tags"))
				m.tags.add(new String[] { str(t.getAsJsonObject(), "tagType"), str(t.getAsJsonObject(), "tagValue") });
			for (JsonElement c : rec.getAsJsonArray("costs"))
				m.costs.add(new String[] { str(c.getAsJsonObject(), "startDate").substring(0, 7), str(c.getAsJsonObject(), "cost"),
						str(c.getAsJsonObject(), "_id"), str(c.getAsJsonObject(), "note") });
		} else {
			m.id = num(rec, "_id");
			for (Map.Entry<String, JsonElement> e : rec.entrySet())
				if (!e.getKey().startsWith("_") && !Set.of("marketoGUID", "createdAt", "updatedAt", "leadId").contains(e.getKey()))
					m.attribs.put(soapName(e.getKey()), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
			if (type.equals("OpportunityPersonRole")) {
				m.attribs.put("PersonId", str(rec, "leadId"));
				JsonObject opp = s.findRecord(s.crm.get("Opportunity"), List.of("externalOpportunityId"), rec);
				m.attribs.put("OpportunityId", opp == null ? null : str(opp, "_id"));
			}
		}
		m.attribs.put("Created At", m.createdAt);
		m.attribs.put("Updated At", m.updatedAt);
		return m;
	}

	List<JsonObject> mRecords(String type) {
		switch (type) {
			case "Program": return s.assets.get("program");
			case "Opportunity": return s.crm.get("Opportunity").records;
			case "OpportunityPersonRole": return s.crm.get("OpportunityRole").records;
			default: throw new Fault("20017", "Unsupported mObject type '" + type + "'");
		}
	}

	static int compare(String have, String want) {
		try {
			return Double.compare(Double.parseDouble(have), Double.parseDouble(want));
		} catch (NumberFormatException e) {
			// not numbers
		}
		try {
			return Long.compare(parseDate(have), parseDate(want));
		} catch (IllegalArgumentException e) {
			return have.compareToIgnoreCase(want);
		}
	}

	boolean matches(MObject m, Element c) {
		String name = text(c, "attrName"), op = String.valueOf(text(c, "comparison")).toUpperCase(), want = String.valueOf(text(c, "attrValue"));
		List<String> have = new ArrayList<>();
		// "Include Archive" matches every program here and filters nothing, whereas the real
		// service uses it to decide whether archived programs are returned.
		if ("Id".equals(name))
			have.add(String.valueOf(m.id));
		else if ("Tag Type".equals(name) || "Tag Value".equals(name))
			m.tags.forEach(t -> have.add(t[name.equals("Tag Type") ? 0 : 1]));
		else if ("Include Archive".equals(name))
			return true;
		else if (m.attribs.containsKey(name))
			have.add(m.attribs.get(name));
		else
			throw new Fault("20017", "Invalid criteria attribute '" + name + "'");
		for (String h : have) {
			if (h == null)
				continue;
			int cmp = compare(h, want);
			boolean ok;
			switch (op) {
				case "EQ": ok = cmp == 0; break;
				case "NE": ok = cmp != 0; break;
				case "LT": ok = cmp < 0; break;
				case "LE": ok = cmp <= 0; break;
				case "GT": ok = cmp > 0; break;
				case "GE": ok = cmp >= 0; break;
				default: throw new Fault("20017", "Invalid comparison '" + op + "'");
			}
			if (ok)
				return true;
		}
		return false;
	}

	String getMObjects(Element p) {
		String type = text(p, "type");
		List<JsonObject> recs = mRecords(String.valueOf(type));
		boolean details = "true".equalsIgnoreCase(text(p, "includeDetails"));
		List<Element> criteria = children(child(p, "mObjCriteriaList"), "mObjCriteria");
		List<MObject> hits = new ArrayList<>();
		for (JsonObject rec : recs) {
			MObject m = mObject(type, rec);
			if (criteria.stream().allMatch(c -> matches(m, c)))
				hits.add(m);
		}
		hits.sort((a, b) -> Long.compare(a.id, b.id));
		int from = 0;
		String pos = text(p, "streamPosition");
		if (pos != null && !pos.isEmpty()) {
			if (!pos.startsWith("o:"))
				throw new Fault("20017", "Invalid streamPosition");
			from = Integer.parseInt(pos.substring(2));
		}
		int batch = text(p, "batchSize") == null ? 100 : Math.max(1, Integer.parseInt(text(p, "batchSize")));
		List<MObject> page = hits.subList(Math.min(from, hits.size()), Math.min(from + batch, hits.size()));
		StringBuilder sb = new StringBuilder();
		for (MObject m : page) {
			sb.append("<mObject>").append(el("type", m.type)).append(el("id", m.id)).append(el("externalKey", null)).append(el("createdAt", m.createdAt))
					.append(el("updatedAt", m.updatedAt)).append("<attribList>");
			for (Map.Entry<String, String> a : m.attribs.entrySet())
				sb.append("<attrib>").append(el("name", a.getKey())).append(el("value", a.getValue())).append("</attrib>");
			sb.append("</attribList>");
			if (details && m.type.equals("Program")) {
				sb.append("<typeAttribList>");
				if (!m.tags.isEmpty()) {
					sb.append("<typeAttrib><attrType>Tag</attrType><attrList>");
					for (String[] t : m.tags)
						sb.append("<attrib>").append(el("name", "Type")).append(el("value", t[0])).append("</attrib><attrib>").append(el("name", "Value"))
								.append(el("value", t[1])).append("</attrib>");
					sb.append("</attrList></typeAttrib>");
				}
				if (!m.costs.isEmpty()) {
					sb.append("<typeAttrib><attrType>Cost</attrType><attrList>");
					String[] names = { "Month", "Amount", "Id", "Note" };
					for (String[] c : m.costs)
						for (int i = 0; i < names.length; i++)
							if (c[i] != null)
								sb.append("<attrib>").append(el("name", names[i])).append(el("value", c[i])).append("</attrib>");
					sb.append("</attrList></typeAttrib>");
				}
				sb.append("</typeAttribList>");
			}
			sb.append("</mObject>");
		}
		boolean more = from + page.size() < hits.size();
		return el("returnCount", page.size()) + el("hasMore", more) + el("newStreamPosition", "o:" + (from + page.size()))
				+ "<mObjectList>" + sb + "</mObjectList>";
	}

	String syncMObjects(Element p) {
		String operation = text(p, "operation") == null ? "UPSERT" : text(p, "operation").toUpperCase();
		if (!Set.of("INSERT", "UPDATE", "UPSERT").contains(operation))
			throw new Fault("20017", "Invalid operation '" + operation + "'");
		StringBuilder sb = new StringBuilder();
		for (Element mo : children(child(p, "mObjectList"), "mObject")) {
			String type = String.valueOf(text(mo, "type"));
			String idText = text(mo, "id");
			String[] result;
			try {
				result = type.equals("Program") ? syncProgram(mo, idText, operation) : syncCrm(mo, type, idText, operation);
			} catch (Fault e) {
				result = new String[] { idText, "FAILED", e.getMessage() };
			}
			sb.append("<mObjStatus>").append(el("id", result[0])).append(el("status", result[1])).append(el("error", result[2])).append("</mObjStatus>");
		}
		return "<mObjStatusList>" + sb + "</mObjStatusList>";
	}

	/** name/value pairs of a typeAttrib block of the given attrType. */
	static List<String[]> typeAttribs(Element mo, String attrType) {
		List<String[]> out = new ArrayList<>();
		for (Element ta : children(child(mo, "typeAttribList"), "typeAttrib"))
			if (attrType.equalsIgnoreCase(text(ta, "attrType")))
				for (Element a : children(child(ta, "attrList"), "attrib"))
					out.add(new String[] { text(a, "name"), text(a, "value") });
		return out;
	}

	String[] syncProgram(Element mo, String idText, String operation) {
		if (idText == null || operation.equals("INSERT"))
			throw new Fault("20017", "Programs cannot be created through SyncMObjects");
		JsonObject program = s.assetApi.find("program", Long.parseLong(idText));
		if (program == null)
			throw new Fault("20017", "Program " + idText + " not found");
		JsonArray tags = program.getAsJsonArray("tags").deepCopy();
		String tagType = null;
		for (String[] a : typeAttribs(mo, "Tag")) {
			if ("Type".equalsIgnoreCase(a[0])) {
				tagType = a[1];
			} else if ("Value".equalsIgnoreCase(a[0]) && tagType != null) {
				String t = tagType, v = a[1];
				JsonObject def = s.tagTypes.stream().filter(x -> sameValue(x.get("tagType"), t)).findFirst().orElse(null);
				if (def == null || MarketoServer.csvList(str(def, "allowableValues")).stream().noneMatch(v::equalsIgnoreCase))
					throw new Fault("20017", "Invalid tag " + t + "=" + v);
				for (int i = tags.size() - 1; i >= 0; i--)
					if (sameValue(tags.get(i).getAsJsonObject().get("tagType"), t))
						tags.remove(i);
				tags.add(obj("tagType", str(def, "tagType"), "tagValue", v));
				tagType = null;
			} else {
				throw new Fault("20017", "Invalid attribute '" + a[0] + "' for Program");
			}
		}
		JsonArray costs = program.getAsJsonArray("costs").deepCopy();
		JsonObject cost = null;
		for (String[] a : typeAttribs(mo, "Cost")) {
			String n = String.valueOf(a[0]).toLowerCase();
			if (cost == null || n.equals("month") && cost.has("startDate")) {
				cost = obj("_id", costs.size() + 1);
				costs.add(cost);
			}
			switch (n) {
				case "month": cost.addProperty("startDate", iso(ms(a[1] + (a[1].length() == 7 ? "-01" : ""), "Month")).substring(0, 10)); break;
				case "amount": cost.add("cost", MarketoServer.typed("currency", new JsonPrimitive(a[1]))); break;
				case "note": cost.addProperty("note", a[1]); break;
				case "id":
					for (int i = 0; i < costs.size() - 1; i++)
						if (sameValue(costs.get(i).getAsJsonObject().get("_id"), a[1])) {
							for (Map.Entry<String, JsonElement> e : cost.entrySet())
								if (!e.getKey().equals("_id"))
									costs.get(i).getAsJsonObject().add(e.getKey(), e.getValue());
							costs.remove(cost);
							cost = costs.get(i).getAsJsonObject();
						}
					break;
				default: throw new Fault("20017", "Invalid cost attribute '" + a[0] + "'");
			}
		}
		for (JsonElement c : costs)
			if (!c.getAsJsonObject().has("startDate"))
				throw new Fault("20017", "Cost Month is required");
		program.add("tags", tags);
		program.add("costs", costs);
		program.addProperty("updatedAt", now());
		return new String[] { idText, "UPDATED", null };
	}

	String[] syncCrm(Element mo, String type, String idText, String operation) {
		MarketoServer.ObjType t = s.crm.get(type.equals("Opportunity") ? "Opportunity" : type.equals("OpportunityPersonRole") ? "OpportunityRole" : "");
		if (t == null)
			throw new Fault("20017", "Unsupported mObject type '" + type + "'");
		List<String[]> attrs = new ArrayList<>();
		for (Element a : children(child(mo, "attribList"), "attrib"))
			attrs.add(new String[] { text(a, "name"), text(a, "value") });
		attrs.addAll(typeAttribs(mo, "Tag"));
		JsonObject in = new JsonObject();
		for (String[] a : attrs) {
			String n = String.valueOf(a[0]).replace(" ", "");
			if (n.equalsIgnoreCase("PersonId"))
				n = "leadId";
			if (n.equalsIgnoreCase("OpportunityId")) {
				JsonObject opp = null;
				for (JsonObject o : s.crm.get("Opportunity").records)
					if (sameValue(o.get("_id"), a[1]))
						opp = o;
				if (opp == null)
					throw new Fault("20017", "Opportunity " + a[1] + " not found");
				in.add("externalOpportunityId", opp.get("externalOpportunityId"));
				continue;
			}
			if (findField(t.fields, n) == null)
				throw new Fault("20017", "Invalid attribute '" + a[0] + "' for " + type);
			in.addProperty(n, a[1]);
		}
		Map<String, JsonElement> values = new LinkedHashMap<>();
		String bad = MarketoServer.typedValues(t.fields, in, values, t.idField, "createdAt", "updatedAt");
		if (bad != null)
			throw new Fault("20017", bad.substring(5));
		JsonObject rec = null;
		if (idText != null)
			for (JsonObject o : t.records)
				if (sameValue(o.get("_id"), idText))
					rec = o;
		if (rec != null && operation.equals("INSERT"))
			throw new Fault("20017", type + " " + idText + " already exists");
		if (rec == null && operation.equals("UPDATE"))
			throw new Fault("20017", type + " " + (idText == null ? "without id" : idText + " not found"));
		String status = "UPDATED";
		if (rec == null) {
			rec = obj("marketoGUID", s.guid(), "_id", MarketoServer.nextSoapId(t), "createdAt", now());
			if (t.name.equals("Opportunity") && !values.containsKey("externalOpportunityId"))
				values.put("externalOpportunityId", new JsonPrimitive("OPP-" + rec.get("_id").getAsString()));
			for (String k : t.dedupe)
				if (!values.containsKey(k) || values.get(k).isJsonNull())
					throw new Fault("20017", "Attribute for " + k + " is required");
			t.records.add(rec);
			status = "CREATED";
		}
		values.forEach(rec::add);
		rec.addProperty("updatedAt", now());
		return new String[] { rec.get("_id").getAsString(), status, null };
	}

	// ---------------------------------------------------------------- tags, channels, campaigns

	String getTags(Element p) {
		Element want = child(child(p, "tagList"), "tag");
		String type = text(want, "type");
		List<String> values = items(want, "values", "stringItem");
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (JsonObject t : s.tagTypes) {
			if (type != null && !sameValue(t.get("tagType"), type))
				continue;
			StringBuilder v = new StringBuilder();
			for (String x : MarketoServer.csvList(str(t, "allowableValues")))
				if (values.isEmpty() || values.stream().anyMatch(x::equalsIgnoreCase))
					v.append(el("stringItem", x));
			if (v.length() == 0)
				continue;
			n++;
			sb.append("<tag>").append(el("type", t.get("tagType"))).append("<values>").append(v).append("</values></tag>");
		}
		return el("returnCount", n) + "<tagList>" + sb + "</tagList>";
	}

	String getChannels(Element p) {
		List<String> values = items(child(p, "tag"), "values", "stringItem");
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (JsonObject c : s.assets.get("channel")) {
			if (!values.isEmpty() && values.stream().noneMatch(v -> sameValue(c.get("name"), v)))
				continue;
			n++;
			sb.append("<tagStatus>").append(el("type", "Channel")).append(el("value", c.get("name")))
					.append(el("applicableProgramType", c.get("applicableProgramType"))).append("<statusList>");
			for (JsonElement e : c.getAsJsonArray("progressionStatuses")) {
				JsonObject st = e.getAsJsonObject();
				sb.append("<progressionStatusItem><progressionStatus>");
				for (String[] a : new String[][] { { "Name", "name" }, { "Step", "step" }, { "Success", "success" }, { "Hidden", "hidden" },
						{ "Description", "description" } })
					sb.append("<attrib>").append(el("name", a[0])).append(el("value", st.get(a[1]))).append("</attrib>");
				sb.append("</progressionStatus></progressionStatusItem>");
			}
			sb.append("</statusList></tagStatus>");
		}
		return el("returnCount", n) + "<tags>" + sb + "</tags>";
	}

	static String source(Element p) {
		String src = text(p, "source");
		if (!"MKTOWS".equals(src) && !"SALES".equals(src))
			throw new Fault("20017", "Invalid source '" + src + "'");
		return src;
	}

	boolean requestable(JsonObject c, String source) {
		return "true".equals(str(c, "isRequestable")) && MarketoServer.csvList(str(c, "_sources")).contains(source);
	}

	String getCampaigns(Element p) {
		String source = source(p), name = text(p, "name");
		boolean exact = "true".equalsIgnoreCase(text(p, "exactName"));
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (JsonObject c : s.assets.get("smartCampaign")) {
			if (!requestable(c, source))
				continue;
			if (name != null && (exact ? !str(c, "name").equalsIgnoreCase(name) : !str(c, "name").toLowerCase().contains(name.toLowerCase())))
				continue;
			n++;
			sb.append("<campaignRecord>").append(el("id", c.get("id"))).append(el("name", c.get("name"))).append(el("description", c.get("description")))
					.append("</campaignRecord>");
		}
		return el("returnCount", n) + "<campaignRecordList>" + sb + "</campaignRecordList>";
	}

	String requestCampaign(Element p) {
		String source = source(p), id = text(p, "campaignId"), name = text(p, "campaignName");
		JsonObject campaign = null;
		for (JsonObject c : s.assets.get("smartCampaign"))
			if (id != null ? sameValue(c.get("id"), id) : name != null && sameValue(c.get("name"), name))
				campaign = c;
		if (campaign == null || !requestable(campaign, source))
			throw new Fault("20013", "Campaign not found");
		List<JsonObject> leads = new ArrayList<>();
		for (Element k : children(child(p, "leadList"), "leadKey")) {
			String keyType = text(k, "keyType"), value = text(k, "keyValue");
			JsonObject lead = "IDNUM".equals(keyType) ? s.findLead("id", value) : "EMAIL".equals(keyType) ? s.findLead("email", value) : null;
			if (lead == null)
				throw new Fault("20103", "Lead not found: " + keyType + " " + value);
			leads.add(lead);
		}
		if (leads.isEmpty())
			throw new Fault("20017", "leadList is required");
		// RequestCampaign only appends a request record to the campaign's _requests array and runs
		// no campaign flow, whereas the real service queues the leads into the campaign so that
		// its flow steps run for them.
		if (!campaign.has("_requests"))
			campaign.add("_requests", new JsonArray());
		for (JsonObject l : leads)
			campaign.getAsJsonArray("_requests").add(obj("leadId", l.get("id"), "requestedAt", now(), "source", source));
		return el("success", true);
	}
}
