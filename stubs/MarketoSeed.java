/*
 * Seed data of the Marketo stand-in (MarketoServer): the field lists its describe calls answer and a
 * few records of each kind, with fixed ids and dates so tests can name them.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static stubs.MarketoServer.arr;
import static stubs.MarketoServer.field;
import static stubs.MarketoServer.obj;

class MarketoSeed {
	static void seed(MarketoServer s) {
		leads(s);
		activityTypes(s);
		assets(s);
		members(s);
		crm(s);
		customObjects(s);
		activities(s);
	}

	static void leads(MarketoServer s) {
		Object[][] defs = { { "id", "Id", "integer", null, false }, { "email", "Email Address", "email", 255, true },
				{ "firstName", "First Name", "string", 255, true }, { "lastName", "Last Name", "string", 255, true },
				{ "company", "Company Name", "string", 255, true }, { "title", "Job Title", "string", 255, true },
				{ "phone", "Phone Number", "phone", 255, true }, { "city", "City", "string", 255, true },
				{ "country", "Country", "string", 255, true }, { "leadScore", "Lead Score", "score", null, true },
				{ "leadSource", "Lead Source", "string", 255, true }, { "unsubscribed", "Unsubscribed", "boolean", null, true },
				{ "birthDate", "Date of Birth", "date", null, true }, { "annualRevenue", "Annual Revenue", "currency", null, true },
				{ "externalCompanyId", "External Company Id", "string", 100, true }, { "cookies", "Cookies", "string", 255, true },
				{ "createdAt", "Created At", "datetime", null, false }, { "updatedAt", "Updated At", "datetime", null, false } };
		for (Object[] d : defs)
			s.leadFields.add(field((String) d[0], (String) d[1], (String) d[2], (Integer) d[3], (Boolean) d[4]));
		lead(s, "ada@example.test", "Ada", "Lovelace", "Analytical Engines", "Mathematician", "London", "UK", 40, "2024-01-02T09:00:00Z", "2024-02-01T10:00:00Z");
		lead(s, "alan@example.test", "Alan", "Turing", "Bletchley Park", "Cryptanalyst", "Manchester", "UK", 55, "2024-01-10T12:30:00Z", "2024-01-10T12:30:00Z");
		lead(s, "grace@example.test", "Grace", "Hopper", "Navy Labs", "Rear Admiral", "Arlington", "USA", 70, "2024-02-05T15:00:00Z", "2024-02-20T08:00:00Z");
		lead(s, "katherine@example.test", "Katherine", "Johnson", "NASA", "Mathematician", "Hampton", "USA", 35, "2024-02-14T11:00:00Z", "2024-02-14T11:00:00Z");
		lead(s, "edsger@example.test", "Edsger", "Dijkstra", "Eindhoven University", "Professor", "Eindhoven", "NL", 20, "2024-03-01T09:15:00Z", "2024-03-01T09:15:00Z");
		s.lists.add(obj("id", 101, "name", "Newsletter Subscribers", "description", "Monthly newsletter", "programName", "Newsletter Q1",
				"workspaceName", "Default", "createdAt", "2023-12-01T00:00:00Z", "updatedAt", "2024-02-01T00:00:00Z"));
		s.lists.add(obj("id", 102, "name", "Webinar Invitees", "description", "Spring webinar invitations", "programName", "Spring Webinar",
				"workspaceName", "Default", "createdAt", "2024-01-15T00:00:00Z", "updatedAt", "2024-02-10T00:00:00Z"));
		s.listMembers.put(101L, new LinkedHashSet<>(List.of(1L, 2L, 3L)));
		s.listMembers.put(102L, new LinkedHashSet<>(List.of(2L, 4L)));
	}

	static void lead(MarketoServer s, String email, String first, String last, String company, String title, String city, String country,
			int score, String created, String updated) {
		JsonObject l = obj("id", s.nextLeadId++, "email", email, "firstName", first, "lastName", last, "company", company, "title", title,
				"phone", null, "city", city, "country", country, "leadScore", score, "leadSource", "Website", "unsubscribed", false,
				"birthDate", null, "annualRevenue", null, "externalCompanyId", null, "cookies", null, "createdAt", created, "updatedAt", updated);
		s.leads.add(l);
	}

	static JsonObject type(MarketoServer s, int id, String name, String primary, String primaryType, String... attrs) {
		JsonArray a = new JsonArray();
		for (int i = 0; i < attrs.length; i += 2)
			a.add(id >= 100000 ? obj("name", attrs[i], "apiName", attrs[i].replace(" ", "").toLowerCase(), "dataType", attrs[i + 1])
					: obj("name", attrs[i], "dataType", attrs[i + 1]));
		JsonObject t = obj("id", id, "name", name, "description", name + " activity");
		if (id >= 100000)
			t.addProperty("apiName", name.replace(" ", "").toLowerCase());
		if (primary != null)
			t.add("primaryAttribute", obj("name", primary, "dataType", primaryType));
		t.add("attributes", a);
		s.activityTypes.add(t);
		return t;
	}

	static void activityTypes(MarketoServer s) {
		type(s, 1, "Visit Webpage", "Webpage ID", "integer", "Client IP Address", "string", "Query Parameters", "string", "Referrer URL", "string",
				"User Agent", "string", "Webpage URL", "string");
		type(s, 2, "Fill Out Form", "Webform ID", "integer", "Client IP Address", "string", "Form Fields", "text", "Webpage ID", "integer");
		type(s, 6, "Send Email", "Mailing ID", "integer", "Campaign Run ID", "integer", "Step ID", "integer");
		type(s, 10, "Open Email", "Mailing ID", "integer", "Device", "string", "Platform", "string");
		type(s, 11, "Click Email", "Mailing ID", "integer", "Link", "string", "Device", "string");
		type(s, 12, "New Lead", null, null, "Source Type", "string", "Form Name", "string", "Lead Source", "string", "List Name", "string");
		type(s, 13, "Change Data Value", "Attribute Name", "integer", "New Value", "string", "Old Value", "string", "Reason", "string",
				"Source", "string");
		type(s, 24, "Add to List", "List ID", "integer", "Source", "string");
		type(s, 25, "Remove from List", "List ID", "integer", "Source", "string");
		type(s, 32, "Merge Leads", "Lead ID", "integer", "Merge IDs", "string", "Merged in Sales", "boolean");
		type(s, 37, "Delete Lead", "Lead ID", "integer", "Remove from CRM", "boolean");
		type(s, 104, "Change Status in Progression", "Program ID", "integer", "New Status", "string", "Old Status", "string", "Success", "boolean");
		type(s, 100001, "Attend Webinar", "Webinar Name", "string", "Duration", "integer", "Rating", "string");
		type(s, 100002, "Download Whitepaper", "Whitepaper Title", "string", "Format", "string");
	}

	static void activities(MarketoServer s) {
		for (JsonObject l : s.leads) {
			long id = l.get("id").getAsLong();
			s.addActivity(id, 12, l.get("createdAt").getAsString(), id, l.get("firstName").getAsString() + " " + l.get("lastName").getAsString(),
					arr(obj("name", "Source Type", "value", "New lead"), obj("name", "Lead Source", "value", "Website")), null);
		}
		s.addActivity(1, 13, "2024-02-01T10:00:00Z", 6, "Job Title", arr(obj("name", "New Value", "value", "Mathematician"),
				obj("name", "Old Value", "value", "Analyst"), obj("name", "Reason", "value", "Updated"), obj("name", "Source", "value", "Web form fillout")),
				null).add("fields", arr(obj("id", 6, "name", "title", "newValue", "Mathematician", "oldValue", "Analyst")));
		s.addActivity(1, 1, "2024-02-10T14:00:00Z", 501, "/pricing", arr(obj("name", "Webpage URL", "value", "/pricing"),
				obj("name", "Client IP Address", "value", "192.0.2.10"), obj("name", "Referrer URL", "value", "https://search.example.test/")), null);
		s.addActivity(2, 10, "2024-02-11T08:30:00Z", 2001, "Welcome Email", arr(obj("name", "Device", "value", "Desktop"),
				obj("name", "Platform", "value", "Windows")), 3001L);
		s.addActivity(4, 2, "2024-02-14T11:05:00Z", 2401, "Webinar Registration", arr(obj("name", "Webpage ID", "value", 2201),
				obj("name", "Client IP Address", "value", "192.0.2.44")), null);
		s.addActivity(3, 13, "2024-02-20T08:00:00Z", 10, "Lead Score", arr(obj("name", "New Value", "value", "70"),
				obj("name", "Old Value", "value", "50"), obj("name", "Reason", "value", "Score change"), obj("name", "Source", "value", "Smart campaign")),
				3001L).add("fields", arr(obj("id", 10, "name", "leadScore", "newValue", "70", "oldValue", "50")));
		JsonObject w = s.addActivity(1, 100001, "2024-03-05T16:00:00Z", -1, "Spring Webinar", arr(obj("name", "Duration", "value", 45),
				obj("name", "Rating", "value", "Excellent")), null);
		w.remove("primaryAttributeValueId");
		s.addActivity(2, 24, "2024-01-20T10:00:00Z", 102, "Webinar Invitees", arr(obj("name", "Source", "value", "Import")), null);
	}

	static JsonObject folderRef(int id, String name) {
		return obj("type", "Folder", "value", id, "folderName", name);
	}

	static JsonObject asset(MarketoServer s, String type, JsonObject o) {
		s.assets.computeIfAbsent(type, k -> new ArrayList<>()).add(o);
		if (!o.has("url"))
			o.addProperty("url", "https://app.example.test/#" + type + o.get("id").getAsString());
		return o;
	}

	static void assets(MarketoServer s) {
		for (String t : new String[] { "folder", "program", "email", "emailTemplate", "landingPage", "landingPageTemplate", "form", "file",
				"snippet", "smartCampaign", "smartList", "segmentation", "channel" })
			s.assets.put(t, new ArrayList<>());
		s.assets.put("staticList", s.lists);
		folder(s, 10, "Marketing Activities", null, "/Marketing Activities", true);
		folder(s, 11, "Campaigns 2024", 10, "/Marketing Activities/Campaigns 2024", false);
		folder(s, 12, "Design Studio", null, "/Design Studio", true);
		folder(s, 13, "Emails", 12, "/Design Studio/Emails", false);
		folder(s, 14, "Landing Pages", 12, "/Design Studio/Landing Pages", false);
		s.folderTokens.put("Folder:11", new ArrayList<>(List.of(obj("name", "my.CompanyName", "type", "text", "value", "Example Inc", "computedUrl", null),
				obj("name", "my.EventDate", "type", "date", "value", "2024-05-20", "computedUrl", null))));
		s.folderTokens.put("Program:1001", new ArrayList<>(List.of(obj("name", "my.WebinarUrl", "type", "text",
				"value", "https://webinar.example.test/spring", "computedUrl", null))));

		channel(s, 4001, "Webinar", "event", "Invited", 10, false, "Registered", 20, false, "Attended", 30, true, "No Show", 40, false);
		channel(s, 4002, "Email Send", "program", "Member", 10, false, "Sent", 20, false, "Opened", 30, false, "Clicked", 40, true);
		s.tagTypes.add(obj("tagType", "Region", "applicableProgramTypes", "program,event", "required", false, "allowableValues", "EMEA,Americas,APAC"));
		s.tagTypes.add(obj("tagType", "Product", "applicableProgramTypes", "program,event", "required", false, "allowableValues", "Core,Analytics"));

		asset(s, "program", obj("id", 1001, "name", "Spring Webinar", "description", "Webinar on analytical engines", "createdAt", "2024-01-15T00:00:00Z",
				"updatedAt", "2024-02-10T00:00:00Z", "type", "event", "channel", "Webinar", "folder", folderRef(11, "Campaigns 2024"), "status", "",
				"workspace", "Default", "tags", arr(obj("tagType", "Region", "tagValue", "EMEA")),
				"costs", arr(obj("startDate", "2024-04-01", "cost", 1500, "note", "Venue", "_id", 1)), "_smartListId", 3102));
		asset(s, "program", obj("id", 1002, "name", "Newsletter Q1", "description", "First quarter newsletter", "createdAt", "2023-12-01T00:00:00Z",
				"updatedAt", "2024-02-01T00:00:00Z", "type", "program", "channel", "Email Send", "folder", folderRef(11, "Campaigns 2024"), "status", "",
				"workspace", "Default", "tags", arr(obj("tagType", "Region", "tagValue", "Americas"), obj("tagType", "Product", "tagValue", "Core")),
				"costs", new JsonArray()));

		asset(s, "email", obj("id", 2001, "name", "Welcome Email", "description", "Sent to new leads", "createdAt", "2023-12-05T00:00:00Z",
				"updatedAt", "2024-01-05T00:00:00Z", "subject", obj("type", "Text", "value", "Welcome!"), "fromName", obj("type", "Text", "value", "Example Team"),
				"fromEmail", obj("type", "Text", "value", "team@example.test"), "replyEmail", obj("type", "Text", "value", "reply@example.test"),
				"folder", folderRef(13, "Emails"), "operational", false, "textOnly", false, "publishToMSI", false, "webView", false, "status", "approved",
				"template", 2101, "workspace", "Default", "version", 2, "_html", "<html><body><div id=\"body\">Hello {{lead.First Name}}</div></body></html>",
				"_sections", arr(obj("htmlId", "body", "contentType", "Text", "value", "Hello {{lead.First Name}}"))));
		asset(s, "email", obj("id", 2002, "name", "Webinar Reminder", "description", "Reminder for registrants", "createdAt", "2024-01-20T00:00:00Z",
				"updatedAt", "2024-01-20T00:00:00Z", "subject", obj("type", "Text", "value", "Starting soon"), "fromName", obj("type", "Text", "value", "Events"),
				"fromEmail", obj("type", "Text", "value", "events@example.test"), "replyEmail", obj("type", "Text", "value", "events@example.test"),
				"folder", folderRef(13, "Emails"), "operational", false, "textOnly", false, "publishToMSI", false, "webView", false, "status", "draft",
				"template", 2102, "workspace", "Default", "version", 2, "_html", "<html><body>See you soon</body></html>",
				"_sections", arr(obj("htmlId", "body", "contentType", "Text", "value", "See you soon"))));
		asset(s, "emailTemplate", obj("id", 2101, "name", "Basic Template", "description", "One column", "createdAt", "2023-11-20T00:00:00Z",
				"updatedAt", "2023-11-20T00:00:00Z", "folder", folderRef(13, "Emails"), "status", "approved", "workspace", "Default", "version", 2,
				"_content", "<html><body><div class=\"mktEditable\" id=\"body\"></div></body></html>"));
		asset(s, "emailTemplate", obj("id", 2102, "name", "Newsletter Template", "description", "Two columns", "createdAt", "2023-11-21T00:00:00Z",
				"updatedAt", "2023-11-21T00:00:00Z", "folder", folderRef(13, "Emails"), "status", "draft", "workspace", "Default", "version", 2,
				"_content", "<html><body><div class=\"mktEditable\" id=\"left\"></div><div class=\"mktEditable\" id=\"right\"></div></body></html>"));
		asset(s, "landingPage", obj("id", 2201, "name", "Webinar Signup", "description", "Registration page", "createdAt", "2024-01-16T00:00:00Z",
				"updatedAt", "2024-01-16T00:00:00Z", "computedUrl", "https://pages.example.test/webinar-signup.html", "folder", folderRef(14, "Landing Pages"),
				"status", "approved", "template", 2301, "title", "Spring Webinar", "keywords", "webinar", "robots", "index, follow", "workspace", "Default",
				"_sections", arr(obj("id", "header", "type", "RichText", "index", 1, "content", "<h1>Spring Webinar</h1>"),
						obj("id", "signup-form", "type", "Form", "index", 2, "content", 2401))));
		asset(s, "landingPage", obj("id", 2202, "name", "Thank You", "description", "After registration", "createdAt", "2024-01-16T00:00:00Z",
				"updatedAt", "2024-01-16T00:00:00Z", "computedUrl", "https://pages.example.test/thank-you.html", "folder", folderRef(14, "Landing Pages"),
				"status", "draft", "template", 2302, "title", "Thank you", "keywords", null, "robots", "noindex", "workspace", "Default",
				"_sections", new JsonArray()));
		asset(s, "landingPageTemplate", obj("id", 2301, "name", "Two Column", "description", "Header and two columns", "createdAt", "2023-11-20T00:00:00Z",
				"updatedAt", "2023-11-20T00:00:00Z", "folder", folderRef(14, "Landing Pages"), "status", "approved", "templateType", "guided",
				"workspace", "Default", "_content", "<html><body><div class=\"mktoText\" id=\"header\"></div></body></html>"));
		asset(s, "landingPageTemplate", obj("id", 2302, "name", "Blank", "description", "Free form", "createdAt", "2023-11-20T00:00:00Z",
				"updatedAt", "2023-11-20T00:00:00Z", "folder", folderRef(14, "Landing Pages"), "status", "draft", "templateType", "freeForm",
				"workspace", "Default", "_content", "<html><body></body></html>"));
		asset(s, "form", obj("id", 2401, "name", "Webinar Registration", "description", "Name and email", "createdAt", "2024-01-16T00:00:00Z",
				"updatedAt", "2024-01-16T00:00:00Z", "folder", folderRef(14, "Landing Pages"), "status", "approved", "language", "English",
				"locale", "en_US", "progressiveProfiling", false, "labelPosition", "left", "workspace", "Default"));
		asset(s, "form", obj("id", 2402, "name", "Contact Us", "description", "General enquiries", "createdAt", "2023-12-01T00:00:00Z",
				"updatedAt", "2023-12-01T00:00:00Z", "folder", folderRef(14, "Landing Pages"), "status", "draft", "language", "English",
				"locale", "en_US", "progressiveProfiling", true, "labelPosition", "above", "workspace", "Default"));
		asset(s, "file", obj("id", 2501, "name", "logo.png", "description", "Company logo", "createdAt", "2023-11-10T00:00:00Z",
				"updatedAt", "2023-11-10T00:00:00Z", "folder", obj("id", 12, "type", "Folder", "name", "Design Studio"), "mimeType", "image/png",
				"size", 4, "url", "https://files.example.test/logo.png", "_data", "\u0089PNG"));
		asset(s, "file", obj("id", 2502, "name", "brochure.pdf", "description", "Product brochure", "createdAt", "2023-11-11T00:00:00Z",
				"updatedAt", "2023-11-11T00:00:00Z", "folder", obj("id", 12, "type", "Folder", "name", "Design Studio"), "mimeType", "application/pdf",
				"size", 8, "url", "https://files.example.test/brochure.pdf", "_data", "%PDF-1.4"));
		asset(s, "snippet", obj("id", 2601, "name", "Footer", "description", "Address and unsubscribe", "createdAt", "2023-11-12T00:00:00Z",
				"updatedAt", "2023-11-12T00:00:00Z", "folder", folderRef(13, "Emails"), "status", "approved", "workspace", "Default"));
		asset(s, "smartCampaign", obj("id", 3001, "name", "Send Welcome", "description", "Welcome new leads", "createdAt", "2023-12-05T00:00:00Z",
				"updatedAt", "2024-01-05T00:00:00Z", "folder", obj("type", "Program", "id", 1002), "status", "Active", "type", "trigger",
				"isSystem", false, "isActive", true, "isRequestable", true, "qualificationRuleType", "once", "workspace", "Default",
				"smartListId", 3101, "_sources", "MKTOWS"));
		asset(s, "smartCampaign", obj("id", 3002, "name", "Weekly Batch", "description", "Weekly score decay", "createdAt", "2023-12-06T00:00:00Z",
				"updatedAt", "2023-12-06T00:00:00Z", "folder", obj("type", "Program", "id", 1001), "status", "Inactive", "type", "batch",
				"isSystem", false, "isActive", false, "isRequestable", false, "qualificationRuleType", "any", "workspace", "Default",
				"smartListId", 3102, "_sources", ""));
		asset(s, "smartCampaign", obj("id", 3003, "name", "Sales Follow-up", "description", "Requested by sales", "createdAt", "2023-12-07T00:00:00Z",
				"updatedAt", "2023-12-07T00:00:00Z", "folder", obj("type", "Program", "id", 1002), "status", "Active", "type", "trigger",
				"isSystem", false, "isActive", true, "isRequestable", true, "qualificationRuleType", "once", "workspace", "Default",
				"smartListId", 3101, "_sources", "SALES"));
		asset(s, "smartList", obj("id", 3101, "name", "Active Leads", "description", "Score above 10", "createdAt", "2023-12-05T00:00:00Z",
				"updatedAt", "2023-12-05T00:00:00Z", "folder", obj("id", 11, "type", "Folder"), "workspace", "Default",
				"_rules", obj("filterMatchType", "all", "triggers", new JsonArray(),
						"filters", arr(obj("id", 3111, "name", "Lead Score", "ruleTypeId", 7, "operator", "greater than", "values", arr("10")))),
				"_campaigns", arr(3001, 3003)));
		asset(s, "smartList", obj("id", 3102, "name", "Webinar Attendees", "description", "Members who attended", "createdAt", "2024-01-15T00:00:00Z",
				"updatedAt", "2024-01-15T00:00:00Z", "folder", obj("id", 1001, "type", "Program"), "workspace", "Default",
				"_rules", obj("filterMatchType", "all", "triggers", new JsonArray(),
						"filters", arr(obj("id", 3112, "name", "Member of Program", "ruleTypeId", 21, "operator", "in", "values", arr("Spring Webinar")))),
				"_campaigns", arr(3002), "_program", 1001));
		asset(s, "segmentation", obj("id", 3201, "name", "Region", "description", "Where leads are", "createdAt", "2023-11-01T00:00:00Z",
				"updatedAt", "2023-11-01T00:00:00Z", "folder", folderRef(12, "Design Studio"), "status", "approved", "workspace", "Default",
				"_segments", arr(obj("id", 3211, "name", "EMEA"), obj("id", 3212, "name", "Americas"))));
	}

	static void folder(MarketoServer s, int id, String name, Integer parent, String path, boolean system) {
		asset(s, "folder", obj("id", id, "name", name, "description", name, "createdAt", "2023-11-01T00:00:00Z", "updatedAt", "2023-11-01T00:00:00Z",
				"folderId", obj("id", id, "type", "Folder"), "folderType", "Marketing Folder",
				"parent", parent == null ? null : obj("id", parent, "type", "Folder"), "path", path, "isArchive", false, "isSystem", system,
				"accessZoneId", 1, "workspace", "Default"));
	}

	static void channel(MarketoServer s, int id, String name, String programType, Object... statuses) {
		JsonArray st = new JsonArray();
		for (int i = 0; i < statuses.length; i += 3)
			st.add(obj("name", statuses[i], "step", statuses[i + 1], "description", statuses[i] + " step", "hidden", false,
					"success", statuses[i + 2], "type", (Boolean) statuses[i + 2] ? "success" : "inactive"));
		asset(s, "channel", obj("id", id, "name", name, "applicableProgramType", programType, "createdAt", "2023-11-01T00:00:00Z",
				"updatedAt", "2023-11-01T00:00:00Z", "progressionStatuses", st));
	}

	static void members(MarketoServer s) {
		Object[][] defs = { { "acquiredBy", "Acquired By", "boolean", null, false }, { "createdAt", "Created At", "datetime", null, false },
				{ "isExhausted", "Is Exhausted", "boolean", null, false }, { "leadId", "Lead Id", "integer", null, false },
				{ "membershipDate", "Membership Date", "datetime", null, false }, { "nurtureCadence", "Nurture Cadence", "string", 255, false },
				{ "programId", "Program Id", "integer", null, false }, { "reachedSuccess", "Reached Success", "boolean", null, false },
				{ "reachedSuccessDate", "Reached Success Date", "datetime", null, false }, { "registrationCode", "Registration Code", "string", 255, true },
				{ "statusName", "Status Name", "string", 255, false }, { "stream", "Stream", "string", 255, false },
				{ "updatedAt", "Updated At", "datetime", null, false }, { "webinarUrl", "Webinar Url", "string", 255, true } };
		for (Object[] d : defs)
			s.memberFields.add(field((String) d[0], (String) d[1], (String) d[2], (Integer) d[3], (Boolean) d[4]));
		member(s, 1001, 1, "Registered", false, "2024-01-20T10:00:00Z");
		member(s, 1001, 2, "Attended", true, "2024-01-21T10:00:00Z");
		member(s, 1001, 4, "Invited", false, "2024-02-14T11:05:00Z");
		member(s, 1002, 1, "Sent", false, "2024-01-05T09:00:00Z");
		member(s, 1002, 3, "Opened", false, "2024-02-06T09:00:00Z");
	}

	static void member(MarketoServer s, long program, long lead, String status, boolean success, String date) {
		s.members.add(obj("id", s.nextMemberId++, "programId", program, "leadId", lead, "statusName", status, "reachedSuccess", success,
				"reachedSuccessDate", success ? date : null, "membershipDate", date, "acquiredBy", false, "isExhausted", false,
				"nurtureCadence", "paused", "stream", null, "webinarUrl", program == 1001 ? "https://webinar.example.test/spring?u=" + lead : null,
				"registrationCode", null, "createdAt", date, "updatedAt", date));
	}

	static MarketoServer.ObjType objType(MarketoServer s, boolean custom, String name, String display, String resource, String idField,
			String[] dedupe, String[][] searchable, Object[][] fields) {
		MarketoServer.ObjType t = new MarketoServer.ObjType(name, display, resource, idField);
		for (String d : dedupe)
			t.dedupe.add(d);
		for (String[] sf : searchable)
			t.searchable.add(arr((Object[]) sf));
		for (Object[] d : fields)
			t.fields.add(field((String) d[0], (String) d[1], (String) d[2], (Integer) d[3], (Boolean) d[4]));
		(custom ? s.customObjects : s.crm).put(name, t);
		return t;
	}

	static JsonObject record(MarketoServer s, MarketoServer.ObjType t, Object... kv) {
		JsonObject o = obj(kv);
		if (t.idField.equals("marketoGUID"))
			o.addProperty("marketoGUID", s.guid());
		o.addProperty("_id", t.records.size() + 1);
		// Every seeded record gets the same fixed createdAt and updatedAt, and these overwrite any
		// values passed in kv, whereas Marketo stamps these fields with the actual time a record
		// is created or changed.
		o.addProperty("createdAt", "2024-01-03T00:00:00Z");
		o.addProperty("updatedAt", "2024-01-03T00:00:00Z");
		t.records.add(o);
		return o;
	}

	static void crm(MarketoServer s) {
		Object[] created = { "createdAt", "Created At", "datetime", null, false }, updated = { "updatedAt", "Updated At", "datetime", null, false };
		MarketoServer.ObjType c = objType(s, false, "Company", "Company", "companies", "id", new String[] { "externalCompanyId" },
				new String[][] { { "externalCompanyId" }, { "id" }, { "company" } },
				new Object[][] { { "id", "Id", "integer", null, false }, { "externalCompanyId", "External Company Id", "string", 100, false },
						{ "company", "Company Name", "string", 255, true }, { "industry", "Industry", "string", 255, true },
						{ "numberOfEmployees", "Num Employees", "integer", null, true }, { "annualRevenue", "Annual Revenue", "currency", null, true },
						{ "website", "Website", "url", 255, true }, { "billingCity", "Billing City", "string", 255, true },
						{ "billingCountry", "Billing Country", "string", 255, true }, created, updated });
		record(s, c, "id", 1, "externalCompanyId", "ACME", "company", "Acme Corp", "industry", "Manufacturing", "numberOfEmployees", 500,
				"annualRevenue", 10000000, "website", "https://acme.example.test", "billingCity", "Springfield", "billingCountry", "USA");
		record(s, c, "id", 2, "externalCompanyId", "GLOBEX", "company", "Globex", "industry", "Technology", "numberOfEmployees", 2000,
				"annualRevenue", 55000000, "website", "https://globex.example.test", "billingCity", "Cypress Creek", "billingCountry", "USA");

		MarketoServer.ObjType sp = objType(s, false, "SalesPerson", "Sales Person", "salespersons", "id", new String[] { "externalSalesPersonId" },
				new String[][] { { "externalSalesPersonId" }, { "id" }, { "email" } },
				new Object[][] { { "id", "Id", "integer", null, false }, { "externalSalesPersonId", "External Sales Person Id", "string", 100, false },
						{ "email", "Email", "email", 255, true }, { "firstName", "First Name", "string", 255, true },
						{ "lastName", "Last Name", "string", 255, true }, { "phone", "Phone", "phone", 255, true },
						{ "title", "Title", "string", 255, true }, created, updated });
		record(s, sp, "id", 1, "externalSalesPersonId", "SP-1", "email", "sally@example.test", "firstName", "Sally", "lastName", "Seller",
				"phone", "555-0101", "title", "Account Executive");
		record(s, sp, "id", 2, "externalSalesPersonId", "SP-2", "email", "bob@example.test", "firstName", "Bob", "lastName", "Broker",
				"phone", "555-0102", "title", "Sales Manager");

		MarketoServer.ObjType o = objType(s, false, "Opportunity", "Opportunity", "opportunities", "marketoGUID", new String[] { "externalOpportunityId" },
				new String[][] { { "marketoGUID" }, { "externalOpportunityId" }, { "externalCompanyId" }, { "externalSalesPersonId" } },
				new Object[][] { { "marketoGUID", "Marketo GUID", "string", 36, false }, { "externalOpportunityId", "External Opportunity Id", "string", 50, false },
						{ "name", "Name", "string", 255, true }, { "description", "Description", "string", 2000, true },
						{ "amount", "Amount", "currency", null, true }, { "closeDate", "Close Date", "date", null, true },
						{ "isClosed", "Is Closed", "boolean", null, true }, { "isWon", "Is Won", "boolean", null, true },
						{ "stage", "Stage", "string", 255, true }, { "type", "Type", "string", 255, true },
						{ "externalCompanyId", "External Company Id", "string", 100, true },
						{ "externalSalesPersonId", "External Sales Person Id", "string", 100, true }, created, updated });
		o.relationships.add(obj("field", "externalCompanyId", "type", "parent", "relatedTo", obj("name", "Company", "field", "externalCompanyId")));
		o.relationships.add(obj("field", "externalSalesPersonId", "type", "parent", "relatedTo", obj("name", "SalesPerson", "field", "externalSalesPersonId")));
		record(s, o, "externalOpportunityId", "OPP-1", "name", "Acme Renewal", "description", "Yearly renewal", "amount", 50000, "closeDate", "2024-06-30",
				"isClosed", false, "isWon", false, "stage", "Negotiation", "type", "Renewal", "externalCompanyId", "ACME", "externalSalesPersonId", "SP-1");
		record(s, o, "externalOpportunityId", "OPP-2", "name", "Globex New Business", "description", "Analytics suite", "amount", 120000,
				"closeDate", "2024-09-30", "isClosed", false, "isWon", false, "stage", "Prospecting", "type", "New Business",
				"externalCompanyId", "GLOBEX", "externalSalesPersonId", "SP-2");

		MarketoServer.ObjType r = objType(s, false, "OpportunityRole", "Opportunity Role", "opportunities/roles", "marketoGUID",
				new String[] { "externalOpportunityId", "leadId", "role" }, new String[][] { { "marketoGUID" }, { "leadId" }, { "externalOpportunityId" } },
				new Object[][] { { "marketoGUID", "Marketo GUID", "string", 36, false }, { "externalOpportunityId", "External Opportunity Id", "string", 50, false },
						{ "leadId", "Lead Id", "integer", null, false }, { "role", "Role", "string", 255, false },
						{ "isPrimary", "Is Primary", "boolean", null, true }, created, updated });
		r.relationships.add(obj("field", "leadId", "type", "parent", "relatedTo", obj("name", "Lead", "field", "id")));
		r.relationships.add(obj("field", "externalOpportunityId", "type", "parent", "relatedTo", obj("name", "Opportunity", "field", "externalOpportunityId")));
		record(s, r, "externalOpportunityId", "OPP-1", "leadId", 1, "role", "Decision Maker", "isPrimary", true);
		record(s, r, "externalOpportunityId", "OPP-1", "leadId", 2, "role", "Influencer", "isPrimary", false);
		record(s, r, "externalOpportunityId", "OPP-2", "leadId", 3, "role", "Champion", "isPrimary", true);

		MarketoServer.ObjType n = objType(s, false, "NamedAccount", "Named Account", "namedaccounts", "marketoGUID", new String[] { "name" },
				new String[][] { { "marketoGUID" }, { "name" }, { "domainName" } },
				new Object[][] { { "marketoGUID", "Marketo GUID", "string", 36, false }, { "name", "Name", "string", 255, false },
						{ "crmGuid", "CRM Guid", "string", 255, false }, { "accountOwnerId", "Account Owner Id", "integer", null, true },
						{ "annualRevenue", "Annual Revenue", "currency", null, true }, { "city", "City", "string", 255, true },
						{ "country", "Country", "string", 255, true }, { "domainName", "Domain Name", "string", 255, true },
						{ "industry", "Industry", "string", 255, true }, { "numberOfEmployees", "Num Employees", "integer", null, true }, created, updated });
		record(s, n, "name", "Acme Corp", "crmGuid", null, "accountOwnerId", 1, "annualRevenue", 10000000, "city", "Springfield", "country", "USA",
				"domainName", "acme.example.test", "industry", "Manufacturing", "numberOfEmployees", 500);
		record(s, n, "name", "Globex", "crmGuid", null, "accountOwnerId", 2, "annualRevenue", 55000000, "city", "Cypress Creek", "country", "USA",
				"domainName", "globex.example.test", "industry", "Technology", "numberOfEmployees", 2000);
	}

	static void customObjects(MarketoServer s) {
		Object[] created = { "createdAt", "Created At", "datetime", null, false }, updated = { "updatedAt", "Updated At", "datetime", null, false };
		MarketoServer.ObjType car = objType(s, true, "car_c", "Car", "customobjects/car_c", "marketoGUID", new String[] { "vin" },
				new String[][] { { "vin" }, { "marketoGUID" }, { "emailAddress" } },
				new Object[][] { created, { "marketoGUID", "Marketo GUID", "string", 36, false }, updated, { "vin", "VIN", "string", 17, true },
						{ "make", "Make", "string", 255, true }, { "model", "Model", "string", 255, true }, { "year", "Year", "integer", null, true },
						{ "emailAddress", "Email Address", "link", 255, true } });
		car.relationships.add(obj("field", "emailAddress", "type", "child", "relatedTo", obj("name", "Lead", "field", "email")));
		record(s, car, "vin", "1HGCM82633A004352", "make", "Honda", "model", "Accord", "year", 2003, "emailAddress", "ada@example.test");
		record(s, car, "vin", "JH4KA8260MC000001", "make", "Acura", "model", "Legend", "year", 1991, "emailAddress", "alan@example.test");
		record(s, car, "vin", "WBA3A5C5XCF000002", "make", "BMW", "model", "328i", "year", 2012, "emailAddress", "ada@example.test");
		MarketoServer.ObjType sub = objType(s, true, "subscription_c", "Subscription Plan", "customobjects/subscription_c", "marketoGUID",
				new String[] { "subscriptionId" }, new String[][] { { "subscriptionId" }, { "marketoGUID" }, { "leadId" } },
				new Object[][] { created, { "marketoGUID", "Marketo GUID", "string", 36, false }, updated,
						{ "subscriptionId", "Subscription Id", "string", 50, true }, { "plan", "Plan", "string", 255, true },
						{ "seats", "Seats", "integer", null, true }, { "startDate", "Start Date", "date", null, true },
						{ "active", "Active", "boolean", null, true }, { "leadId", "Lead Id", "link", null, true } });
		sub.relationships.add(obj("field", "leadId", "type", "child", "relatedTo", obj("name", "Lead", "field", "id")));
		record(s, sub, "subscriptionId", "SUB-1", "plan", "Pro", "seats", 5, "startDate", "2024-01-01", "active", true, "leadId", 1);
		record(s, sub, "subscriptionId", "SUB-2", "plan", "Basic", "seats", 1, "startDate", "2024-02-01", "active", false, "leadId", 3);
	}
}
