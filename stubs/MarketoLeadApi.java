/*
 * rest/v1 endpoints of the Marketo stand-in (MarketoServer), the lead database: lead describe,
 * read (filterType/filterValues/fields/batchSize/nextPageToken), create/update/upsert by lookupField,
 * delete, associate and merge; static lists and their members; programs, program members and lead
 * program status; activity types, paging tokens, activities, lead changes, deleted leads and external
 * activities; custom objects and the CRM objects (companies, opportunities, opportunity roles, sales
 * persons, named accounts) with describe, read, write and delete; campaign scheduling.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import static stubs.MarketoServer.Answer;
import static stubs.MarketoServer.ApiError;
import static stubs.MarketoServer.ObjType;
import static stubs.MarketoServer.Req;
import static stubs.MarketoServer.arr;
import static stubs.MarketoServer.b64;
import static stubs.MarketoServer.csvList;
import static stubs.MarketoServer.findField;
import static stubs.MarketoServer.getCI;
import static stubs.MarketoServer.id;
import static stubs.MarketoServer.intParam;
import static stubs.MarketoServer.iso;
import static stubs.MarketoServer.json;
import static stubs.MarketoServer.matcher;
import static stubs.MarketoServer.now;
import static stubs.MarketoServer.num;
import static stubs.MarketoServer.obj;
import static stubs.MarketoServer.parseDate;
import static stubs.MarketoServer.project;
import static stubs.MarketoServer.reason;
import static stubs.MarketoServer.resolveFields;
import static stubs.MarketoServer.sameValue;
import static stubs.MarketoServer.soapName;
import static stubs.MarketoServer.str;
import static stubs.MarketoServer.typedValues;
import static stubs.MarketoServer.unb64;

/**
 * Routes each rest/v1 lead-database path to a handler by exact name, by pattern, or by the
 * resource name of each CRM object type, and returns null when nothing matches. The handlers read
 * and change the leads, lists, program members, activities and object records held by the shared
 * MarketoServer.
 */
class MarketoLeadApi {
	final MarketoServer s;

	MarketoLeadApi(MarketoServer s) {
		this.s = s;
	}


	static final List<String> LEAD_DEFAULT_FIELDS = List.of("id", "firstName", "lastName", "email", "updatedAt", "createdAt");
	static final List<String> LEAD_SEARCHABLE = List.of("email", "id", "company");

	Answer rest(Req r, String p) {
		Matcher m;
		if (p.equals("leads/describe.json"))
			return s.ok(leadDescribe());
		if (p.equals("leads/describe2.json")) {
			JsonArray searchable = new JsonArray();
			for (String f : LEAD_SEARCHABLE)
				searchable.add(arr(f));
			// described as searchable, but leads.json takes no filterType on them: a client reads
			// date ranges through lead changes or new-lead activities
			searchable.add(arr("createdAt"));
			searchable.add(arr("updatedAt"));
			JsonArray fields = new JsonArray();
			s.leadFields.forEach(fields::add);
			return s.ok(List.of(obj("name", "API Lead", "searchableFields", searchable, "fields", fields)));
		}
		if (p.equals("leads.json"))
			return r.isRead() ? readLeads(r) : r.isDelete() ? deleteLeads(r) : writeLeads(r);
		if (p.equals("leads/delete.json"))
			return deleteLeads(r);
		if ((m = matcher(p, "leads/programs/{}/status.json")) != null)
			return leadProgramStatus(r, id(m.group(1)));
		if ((m = matcher(p, "leads/programs/{}.json")) != null)
			return leadsOfProgram(r, id(m.group(1)));
		if ((m = matcher(p, "leads/{}.json")) != null) {
			JsonObject lead = s.findLead("id", m.group(1));
			List<String> fields = withId(resolveFields(s.leadFields, r.p("fields"), LEAD_DEFAULT_FIELDS));
			return s.ok(lead == null ? List.of() : List.of(project(lead, fields)));
		}
		if ((m = matcher(p, "leads/{}/associate.json")) != null)
			return associate(r, m.group(1));
		if ((m = matcher(p, "leads/{}/merge.json")) != null)
			return merge(r, m.group(1));
		if ((m = matcher(p, "leads/{}/listMembership.json")) != null)
			return leadLists(r, id(m.group(1)));
		if ((m = matcher(p, "leads/{}/programMembership.json")) != null)
			return leadPrograms(r, id(m.group(1)));
		if ((m = matcher(p, "lists/{}/leads/ismember.json")) != null)
			return isMember(r, id(m.group(1)));
		if ((m = matcher(p, "lists?/{}/leads.json")) != null)
			return listLeads(r, id(m.group(1)));
		if (p.equals("lists.json"))
			return r.isRead() ? readLists(r, null) : null;
		if ((m = matcher(p, "lists/{}.json")) != null)
			return r.isRead() ? readLists(r, m.group(1)) : null;
		if (p.equals("activities/types.json"))
			return s.ok(s.activityTypes);
		if (p.equals("activities/pagingtoken.json")) {
			String since = r.p("sinceDatetime");
			if (since == null || since.isEmpty())
				throw new ApiError("1003", "sinceDatetime not specified");
			long ms;
			try {
				ms = parseDate(since);
			} catch (IllegalArgumentException e) {
				throw new ApiError("1003", "Invalid sinceDatetime: " + since);
			}
			JsonObject o = s.success(null);
			o.addProperty("nextPageToken", activityToken(ms, -1));
			return json(o);
		}
		if (p.equals("activities.json"))
			return readActivities(r, null);
		if (p.equals("activities/leadchanges.json")) {
			List<String> fields = csvList(r.p("fields"));
			if (fields.isEmpty())
				throw new ApiError("1003", "fields cannot be blank");
			resolveFields(s.leadFields, r.p("fields"), LEAD_DEFAULT_FIELDS);
			return readActivities(r, fields);
		}
		if (p.equals("activities/deletedleads.json"))
			return readActivities(r, List.of("#deleted"));
		if (p.equals("activities/external.json"))
			return addExternalActivities(r);
		if (p.equals("customobjects.json")) {
			List<String> names = csvList(r.p("names"));
			List<JsonObject> out = new ArrayList<>();
			for (ObjType t : s.customObjects.values())
				if (names.isEmpty() || names.stream().anyMatch(n -> n.equalsIgnoreCase(t.name))) {
					JsonObject d = t.describe();
					d.remove("fields");
					out.add(d);
				}
			return s.ok(out);
		}
		if ((m = matcher(p, "customobjects/{}/describe.json")) != null)
			return s.ok(List.of(s.customObject(m.group(1)).describe()));
		if ((m = matcher(p, "customobjects/{}/delete.json")) != null)
			return writeObjects(s.customObject(m.group(1)), r, true);
		if ((m = matcher(p, "customobjects/{}.json")) != null) {
			ObjType t = s.customObject(m.group(1));
			return r.isRead() ? readObjects(t, r) : writeObjects(t, r, r.isDelete());
		}
		for (ObjType t : s.crm.values()) {
			if (p.equals(t.resource + ".json"))
				return r.isRead() ? readObjects(t, r) : writeObjects(t, r, r.isDelete());
			if (p.equals(t.resource + "/describe.json"))
				return s.ok(List.of(t.describe()));
			if (p.equals(t.resource + "/delete.json"))
				return writeObjects(t, r, true);
		}
		if (p.equals("programs/members/describe.json")) {
			JsonArray fields = new JsonArray();
			s.memberFields.forEach(fields::add);
			return s.ok(List.of(obj("name", "Program Member", "description", "Map for program member fields", "createdAt", "2023-11-01T00:00:00Z",
					"updatedAt", "2023-11-01T00:00:00Z", "dedupeFields", arr("leadId", "programId"),
					"searchableFields", arr(arr("leadId"), arr("reachedSuccess"), arr("statusName")), "fields", fields)));
		}
		if ((m = matcher(p, "programs/{}/members/status.json")) != null)
			return memberStatus(r, id(m.group(1)));
		if ((m = matcher(p, "programs/{}/members/delete.json")) != null)
			return deleteMembers(r, id(m.group(1)));
		if ((m = matcher(p, "programs/{}/members.json")) != null)
			return r.isRead() ? readMembers(r, id(m.group(1))) : updateMembers(r, id(m.group(1)));
		if ((m = matcher(p, "campaigns/{}/schedule.json")) != null)
			return scheduleCampaign(r, id(m.group(1)));
		return null;
	}

	List<JsonObject> leadDescribe() {
		List<JsonObject> out = new ArrayList<>();
		int n = 0;
		for (JsonObject f : s.leadFields) {
			String name = str(f, "name");
			boolean ro = !f.get("updateable").getAsBoolean();
			out.add(obj("id", ++n, "displayName", str(f, "displayName"), "dataType", str(f, "dataType"), "length", f.get("length"),
					"rest", obj("name", name, "readOnly", ro), "soap", obj("name", soapName(name), "readOnly", ro)));
		}
		return out;
	}

	static List<String> withId(List<String> fields) {
		if (!fields.contains("id"))
			fields.add(0, "id");
		return fields;
	}

	Answer readLeads(Req r) {
		String ft = r.p("filterType");
		if (ft == null || ft.isEmpty())
			throw new ApiError("1003", "filterType not specified");
		String field = null;
		// Only email, id and company are accepted as filterType in this stub, unlike Marketo,
		// which accepts any field its lead describe marks as searchable.
		for (String s : LEAD_SEARCHABLE)
			if (s.equalsIgnoreCase(ft))
				field = s;
		if (field == null)
			throw new ApiError("1003", "Invalid filterType '" + ft + "'");
		List<String> values = csvList(r.p("filterValues"));
		if (values.isEmpty())
			throw new ApiError("1003", "filterValues not specified");
		if (values.size() > 300)
			throw new ApiError("1003", "Maximum 300 filterValues allowed");
		List<String> fields = withId(resolveFields(s.leadFields, r.p("fields"), LEAD_DEFAULT_FIELDS));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject l : s.leads)
			for (String v : values)
				if (sameValue(l.get(field), v)) {
					out.add(project(l, fields));
					break;
				}
		return s.paged(r, out, 300);
	}

	Answer writeLeads(Req r) {
		String action = r.p("action") == null ? "createOrUpdate" : r.p("action");
		JsonObject lookupDef = findField(s.leadFields, r.p("lookupField") == null ? "email" : r.p("lookupField"));
		if (lookupDef == null)
			throw new ApiError("1006", "Field '" + r.p("lookupField") + "' not found");
		String lookup = str(lookupDef, "name");
		JsonArray input = r.input();
		if (input.size() == 0)
			throw new ApiError("1003", "input cannot be blank");
		if (input.size() > 300)
			throw new ApiError("1003", "Maximum 300 records allowed in input");
		List<JsonObject> results = new ArrayList<>();
		for (JsonElement e : input) {
			JsonObject in = e.getAsJsonObject();
			JsonObject res = new JsonObject();
			results.add(res);
			JsonElement key = getCI(in, lookup);
			String keyText = key == null || key.isJsonNull() ? null : key.getAsString();
			JsonObject lead = keyText == null || keyText.isEmpty() ? null : s.findLead(lookup, keyText);
			if (lead == null && (keyText == null || keyText.isEmpty()) && !action.equals("createOnly")) {
				reason(res, "1003", "Value for lookup field '" + lookup + "' not specified");
				continue;
			}
			if (lead == null && (action.equals("updateOnly") || lookup.equals("id") && !action.equals("createOnly"))) {
				reason(res, "1004", "Lead not found");
				continue;
			}
			if (lead != null && action.equals("createOnly")) {
				res.add("id", lead.get("id"));
				reason(res, "1005", "Lead already exists");
				continue;
			}
			Map<String, JsonElement> values = new LinkedHashMap<>();
			String bad = typedValues(s.leadFields, in, values, "id", "createdAt", "updatedAt");
			if (bad != null) {
				reason(res, bad.substring(0, 4), bad.substring(5));
				continue;
			}
			if (lead == null) {
				lead = s.createLead(values, now());
				res.add("id", lead.get("id"));
				res.addProperty("status", "created");
			} else {
				s.updateLead(lead, values, "Web service API");
				res.add("id", lead.get("id"));
				res.addProperty("status", "updated");
			}
		}
		return s.ok(results);
	}

	List<Long> idsOf(Req r, String key) {
		List<Long> ids = new ArrayList<>();
		for (JsonElement e : r.input()) {
			JsonElement v = getCI(e.getAsJsonObject(), key);
			if (v != null && !v.isJsonNull())
				ids.add(id(v.getAsString()));
		}
		for (String s : r.all(key))
			for (String x : csvList(s))
				ids.add(id(x));
		return ids;
	}

	Answer deleteLeads(Req r) {
		// No 300-id limit is checked here, unlike Marketo, which allows at most 300 leads in one
		// delete call.
		List<Long> ids = idsOf(r, "id");
		if (ids.isEmpty())
			throw new ApiError("1003", "input cannot be blank");
		List<JsonObject> results = new ArrayList<>();
		for (long id : ids) {
			JsonObject res = obj("id", id);
			JsonObject lead = s.findLead("id", String.valueOf(id));
			if (lead == null) {
				results.add(reason(res, "1004", "Lead not found"));
				continue;
			}
			s.removeLead(lead);
			s.addActivity(id, 37, now(), id, str(lead, "email"), arr(obj("name", "Remove from CRM", "value", false)), null);
			res.addProperty("status", "deleted");
			results.add(res);
		}
		return s.ok(results);
	}

	Answer associate(Req r, String leadId) {
		String cookie = r.p("cookie");
		if (cookie == null || cookie.isEmpty())
			throw new ApiError("1003", "cookie cannot be blank");
		JsonObject lead = s.findLead("id", leadId);
		if (lead == null)
			throw new ApiError("1004", "Lead not found");
		lead.addProperty("cookies", cookie);
		lead.addProperty("updatedAt", now());
		return json(s.success(null));
	}

	Answer merge(Req r, String winnerId) {
		JsonObject winner = s.findLead("id", winnerId);
		if (winner == null)
			throw new ApiError("1004", "Lead '" + winnerId + "' not found");
		List<String> losers = new ArrayList<>(csvList(r.p("leadIds")));
		losers.addAll(csvList(r.p("leadId")));
		if (losers.isEmpty())
			throw new ApiError("1003", "leadId or leadIds must be specified");
		List<JsonObject> losing = new ArrayList<>();
		for (String l : losers) {
			JsonObject lead = s.findLead("id", l);
			if (lead == null || lead == winner)
				throw new ApiError("1004", "Lead '" + l + "' not found");
			losing.add(lead);
		}
		long wid = num(winner, "id");
		for (JsonObject lead : losing) {
			long lid = num(lead, "id");
			for (Map.Entry<String, JsonElement> e : lead.entrySet())
				if (!winner.has(e.getKey()) || winner.get(e.getKey()).isJsonNull())
					winner.add(e.getKey(), e.getValue());
			for (Set<Long> s : s.listMembers.values())
				if (s.remove(lid))
					s.add(wid);
			for (JsonObject mb : s.members)
				if (num(mb, "leadId") == lid && s.findMember(num(mb, "programId"), wid) == null)
					mb.addProperty("leadId", wid);
			s.removeLead(lead);
		}
		winner.addProperty("updatedAt", now());
		s.addActivity(wid, 32, now(), wid, str(winner, "email"), arr(obj("name", "Merge IDs", "value", String.join(",", losers)),
				obj("name", "Merged in Sales", "value", Boolean.parseBoolean(r.p("mergeInCRM")))), null);
		return json(s.success(null));
	}

	// ---------------------------------------------------------------- lists

	Answer readLists(Req r, String oneId) {
		List<String> ids = oneId != null ? List.of(oneId) : new ArrayList<>();
		if (oneId == null)
			for (String s : r.all("id"))
				ids.addAll(csvList(s));
		List<String> names = new ArrayList<>();
		for (String s : r.all("name"))
			names.addAll(csvList(s));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject l : s.lists) {
			if (!ids.isEmpty() && ids.stream().noneMatch(x -> sameValue(l.get("id"), x)))
				continue;
			if (!names.isEmpty() && names.stream().noneMatch(x -> sameValue(l.get("name"), x)))
				continue;
			if (r.p("programName") != null && !sameValue(l.get("programName"), r.p("programName")))
				continue;
			if (r.p("workspaceName") != null && !sameValue(l.get("workspaceName"), r.p("workspaceName")))
				continue;
			out.add(l);
		}
		return s.paged(r, out, 300);
	}

	Answer listLeads(Req r, long listId) {
		JsonObject list = s.findList(listId);
		if (list == null)
			throw new ApiError("1013", "Static list " + listId + " not found");
		Set<Long> mem = s.listMembers.computeIfAbsent(listId, k -> new LinkedHashSet<>());
		if (r.isRead()) {
			List<Long> only = new ArrayList<>();
			for (String s : r.all("id"))
				for (String x : csvList(s))
					only.add(id(x));
			List<String> fields = withId(resolveFields(s.leadFields, r.p("fields"), LEAD_DEFAULT_FIELDS));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : s.leads)
				if (mem.contains(num(l, "id")) && (only.isEmpty() || only.contains(num(l, "id"))))
					out.add(project(l, fields));
			return s.paged(r, out, 300);
		}
		List<Long> ids = idsOf(r, "id");
		if (ids.isEmpty())
			throw new ApiError("1003", "input cannot be blank");
		if (ids.size() > 300)
			throw new ApiError("1003", "Maximum 300 ids allowed");
		boolean remove = r.isDelete();
		List<JsonObject> results = new ArrayList<>();
		for (long id : ids) {
			JsonObject res = obj("id", id);
			results.add(res);
			if (s.findLead("id", String.valueOf(id)) == null) {
				reason(res, "1004", "Lead not found");
			} else if (remove) {
				if (!mem.remove(id)) {
					reason(res, "1015", "Lead not in list");
					continue;
				}
				s.addActivity(id, 25, now(), listId, str(list, "name"), arr(obj("name", "Source", "value", "Web service API")), null);
				res.addProperty("status", "removed");
			} else {
				if (mem.add(id))
					s.addActivity(id, 24, now(), listId, str(list, "name"), arr(obj("name", "Source", "value", "Web service API")), null);
				res.addProperty("status", "added");
			}
		}
		return s.ok(results);
	}

	Answer isMember(Req r, long listId) {
		if (s.findList(listId) == null)
			throw new ApiError("1013", "Static list " + listId + " not found");
		Set<Long> mem = s.listMembers.computeIfAbsent(listId, k -> new LinkedHashSet<>());
		List<Long> ids = idsOf(r, "id");
		if (ids.isEmpty())
			throw new ApiError("1003", "id cannot be blank");
		List<JsonObject> results = new ArrayList<>();
		for (long id : ids) {
			JsonObject res = obj("id", id);
			if (s.findLead("id", String.valueOf(id)) == null)
				reason(res, "1004", "Lead not found");
			else
				res.addProperty("status", mem.contains(id) ? "memberof" : "notmemberof");
			results.add(res);
		}
		return s.ok(results);
	}

	Answer leadLists(Req r, long leadId) {
		if (s.findLead("id", String.valueOf(leadId)) == null)
			throw new ApiError("1004", "Lead not found");
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject l : s.lists)
			if (s.listMembers.getOrDefault(num(l, "id"), Set.of()).contains(leadId))
				out.add(obj("id", l.get("id"), "name", l.get("name"), "createdAt", l.get("createdAt"), "updatedAt", l.get("updatedAt")));
		return s.paged(r, out, 300);
	}

	// ---------------------------------------------------------------- programs and members

	JsonObject membership(JsonObject mb) {
		return obj("progressionStatus", mb.get("statusName"), "acquiredBy", mb.get("acquiredBy"), "isExhausted", mb.get("isExhausted"),
				"membershipDate", mb.get("membershipDate"), "nurtureCadence", mb.get("nurtureCadence"), "reachedSuccess", mb.get("reachedSuccess"),
				"reachedSuccessDate", mb.get("reachedSuccessDate"), "stream", mb.get("stream"), "updatedAt", mb.get("updatedAt"));
	}

	Answer leadsOfProgram(Req r, long programId) {
		s.program(programId);
		List<String> fields = withId(resolveFields(s.leadFields, r.p("fields"), LEAD_DEFAULT_FIELDS));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject l : s.leads) {
			JsonObject mb = s.findMember(programId, num(l, "id"));
			if (mb == null)
				continue;
			JsonObject o = project(l, fields);
			o.add("membership", membership(mb));
			out.add(o);
		}
		return s.paged(r, out, 300);
	}

	Answer leadPrograms(Req r, long leadId) {
		if (s.findLead("id", String.valueOf(leadId)) == null)
			throw new ApiError("1004", "Lead not found");
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject mb : s.members)
			if (num(mb, "leadId") == leadId) {
				JsonObject p = s.assetApi.find("program", num(mb, "programId"));
				out.add(obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"), "createdAt", p.get("createdAt"),
						"updatedAt", p.get("updatedAt"), "url", p.get("url"), "type", p.get("type"), "channel", p.get("channel"),
						"membership", membership(mb)));
			}
		return s.paged(r, out, 300);
	}

	/** The status a request names in param, checked against the program's channel. */
	String status(Req r, JsonObject program, long programId, String param) {
		String status = r.p(param);
		if (status == null || status.isEmpty())
			throw new ApiError("1003", param + " cannot be blank");
		if (s.channelStatus(program, status) == null)
			throw new ApiError("1003", "Invalid " + param + " '" + status + "' for program " + programId);
		return status;
	}

	Answer leadProgramStatus(Req r, long programId) {
		JsonObject program = s.program(programId);
		String status = status(r, program, programId, "status");
		List<Long> ids = idsOf(r, "id");
		if (ids.isEmpty())
			throw new ApiError("1003", "input cannot be blank");
		List<JsonObject> results = new ArrayList<>();
		for (long id : ids) {
			JsonObject res = obj("id", id);
			if (s.findLead("id", String.valueOf(id)) == null)
				reason(res, "1004", "Lead not found");
			else {
				s.setMemberStatus(program, id, status);
				res.addProperty("status", "updated");
			}
			results.add(res);
		}
		return s.ok(results);
	}

	Answer readMembers(Req r, long programId) {
		s.program(programId);
		String ft = r.p("filterType");
		if (ft == null || ft.isEmpty())
			throw new ApiError("1003", "filterType not specified");
		JsonObject fdef = findField(s.memberFields, ft);
		if (fdef == null)
			throw new ApiError("1003", "Invalid filterType '" + ft + "'");
		List<String> values = csvList(r.p("filterValues"));
		List<String> fields = resolveFields(s.memberFields, r.p("fields"), List.of("statusName", "membershipDate", "updatedAt"), "id");
		for (String f : new String[] { "reachedSuccess", "programId", "leadId" })
			if (!fields.contains(f))
				fields.add(0, f);
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject mb : s.members) {
			if (num(mb, "programId") != programId || values.stream().noneMatch(v -> sameValue(mb.get(str(fdef, "name")), v)))
				continue;
			JsonObject o = obj("seq", out.size());
			for (Map.Entry<String, JsonElement> e : project(mb, fields).entrySet())
				o.add(e.getKey(), e.getValue());
			out.add(o);
		}
		return s.paged(r, out, 300);
	}

	Answer memberStatus(Req r, long programId) {
		JsonObject program = s.program(programId);
		String status = status(r, program, programId, "statusName");
		List<JsonObject> results = new ArrayList<>();
		List<Long> ids = idsOf(r, "leadId");
		for (int i = 0; i < ids.size(); i++) {
			JsonObject res = obj("seq", i, "leadId", ids.get(i));
			if (s.findLead("id", String.valueOf(ids.get(i))) == null)
				reason(res, "1004", "Lead not found");
			else
				res.addProperty("status", s.setMemberStatus(program, ids.get(i), status));
			results.add(res);
		}
		return s.ok(results);
	}

	Answer updateMembers(Req r, long programId) {
		s.program(programId);
		List<JsonObject> results = new ArrayList<>();
		JsonArray input = r.input();
		for (int i = 0; i < input.size(); i++) {
			JsonObject in = input.get(i).getAsJsonObject();
			JsonElement lid = getCI(in, "leadId");
			JsonObject res = obj("seq", i, "leadId", lid == null || lid.isJsonNull() ? null : id(lid.getAsString()));
			results.add(res);
			JsonObject mb = lid == null || lid.isJsonNull() ? null : s.findMember(programId, id(lid.getAsString()));
			if (mb == null) {
				reason(res, "1013", "Program member not found");
				continue;
			}
			Map<String, JsonElement> values = new LinkedHashMap<>();
			String bad = typedValues(s.memberFields, in, values, "leadId", "programId");
			if (bad == null)
				for (String k : values.keySet())
					if (!findField(s.memberFields, k).get("updateable").getAsBoolean())
						bad = "1003 Field '" + k + "' is not updateable";
			if (bad != null) {
				reason(res, bad.substring(0, 4), bad.substring(5));
				continue;
			}
			values.forEach(mb::add);
			mb.addProperty("updatedAt", now());
			res.addProperty("status", "updated");
		}
		return s.ok(results);
	}

	Answer deleteMembers(Req r, long programId) {
		s.program(programId);
		List<JsonObject> results = new ArrayList<>();
		List<Long> ids = idsOf(r, "leadId");
		for (int i = 0; i < ids.size(); i++) {
			JsonObject res = obj("seq", i, "leadId", ids.get(i));
			JsonObject mb = s.findMember(programId, ids.get(i));
			if (mb == null)
				reason(res, "1013", "Program member not found");
			else {
				s.members.remove(mb);
				res.addProperty("status", "deleted");
			}
			results.add(res);
		}
		return s.ok(results);
	}

	Answer scheduleCampaign(Req r, long campaignId) {
		JsonObject c = s.assetApi.find("smartCampaign", campaignId);
		if (c == null)
			throw new ApiError("1013", "Campaign " + campaignId + " not found");
		if (!"batch".equals(str(c, "type")))
			throw new ApiError("1003", "Campaign " + campaignId + " is not a batch campaign");
		JsonObject in = r.json != null && r.json.has("input") && r.json.get("input").isJsonObject() ? r.json.getAsJsonObject("input") : new JsonObject();
		String runAt = str(in, "runAt");
		try {
			runAt = runAt == null || runAt.isEmpty() ? iso(System.currentTimeMillis() + 5 * 60000) : iso(parseDate(runAt));
		} catch (IllegalArgumentException e) {
			throw new ApiError("1003", "Invalid runAt: " + runAt);
		}
		if (!c.has("_schedules"))
			c.add("_schedules", new JsonArray());
		c.getAsJsonArray("_schedules").add(obj("runAt", runAt, "tokens", in.has("tokens") ? in.get("tokens") : new JsonArray(),
				"cloneToProgramName", in.get("cloneToProgramName")));
		return s.ok(List.of(obj("id", campaignId)));
	}

	// ---------------------------------------------------------------- activities

	static String activityToken(long ms, long id) {
		return "A" + b64(ms + ":" + id);
	}

	/** Reads s.activities after the token: types and s.leads filtered; `leadChangeFields` picks lead changes, "#deleted" deleted s.leads. */
	Answer readActivities(Req r, List<String> leadChangeFields) {
		String token = r.p("nextPageToken");
		if (token == null || token.isEmpty())
			throw new ApiError("1003", "nextPageToken not specified");
		long[] key;
		try {
			String[] s = unb64(token.substring(1)).split(":");
			if (token.charAt(0) != 'A')
				throw new IllegalArgumentException();
			key = new long[] { Long.parseLong(s[0]), Long.parseLong(s[1]) };
		} catch (RuntimeException e) {
			throw new ApiError("1003", "Invalid nextPageToken");
		}
		List<String> types = csvList(r.p("activityTypeIds"));
		if (types.size() > 10)
			throw new ApiError("1003", "Maximum 10 activityTypeIds allowed");
		List<String> leadIds = new ArrayList<>();
		for (String s : r.all("leadIds"))
			leadIds.addAll(csvList(s));
		Set<Long> listFilter = null;
		if (r.p("listId") != null) {
			if (s.findList(id(r.p("listId"))) == null)
				throw new ApiError("1013", "Static list " + r.p("listId") + " not found");
			listFilter = s.listMembers.getOrDefault(id(r.p("listId")), Set.of());
		}
		int batch = Math.max(1, Math.min(300, intParam(r, "batchSize", 300)));
		List<JsonObject> sorted = new ArrayList<>(s.activities);
		sorted.sort((a, b) -> a.get("_ms").getAsLong() != b.get("_ms").getAsLong() ? Long.compare(a.get("_ms").getAsLong(), b.get("_ms").getAsLong())
				: Long.compare(num(a, "id"), num(b, "id")));
		List<JsonObject> page = new ArrayList<>();
		boolean more = false;
		long[] last = key;
		for (JsonObject a : sorted) {
			long ms = a.get("_ms").getAsLong(), id = num(a, "id");
			if (ms < key[0] || (ms == key[0] && id <= key[1]))
				continue;
			long type = num(a, "activityTypeId");
			boolean hit;
			if (leadChangeFields == null)
				hit = types.isEmpty() || types.contains(String.valueOf(type));
			else if (leadChangeFields.contains("#deleted"))
				hit = type == 37;
			else
				hit = type == 12 || (type == 13 && a.has("fields") && leadChangeFields.stream().anyMatch(
						f -> f.equalsIgnoreCase(str(a.getAsJsonArray("fields").get(0).getAsJsonObject(), "name"))));
			hit = hit && (leadIds.isEmpty() || leadIds.contains(String.valueOf(num(a, "leadId"))))
					&& (listFilter == null || listFilter.contains(num(a, "leadId")));
			if (!hit)
				continue;
			if (page.size() == batch) {
				more = true;
				break;
			}
			JsonObject o = a.deepCopy();
			if (leadChangeFields == null)
				o.remove("fields");
			page.add(o);
			last = new long[] { ms, id };
		}
		if (page.isEmpty() && !sorted.isEmpty()) {
			JsonObject end = sorted.get(sorted.size() - 1);
			long ms = end.get("_ms").getAsLong();
			if (ms > key[0] || (ms == key[0] && num(end, "id") > key[1]))
				last = new long[] { ms, num(end, "id") };
		}
		JsonObject o = s.success(page.isEmpty() ? null : page);
		o.addProperty("nextPageToken", activityToken(last[0], last[1]));
		o.addProperty("moreResult", more);
		return json(o);
	}

	Answer addExternalActivities(Req r) {
		JsonArray input = r.input();
		if (input.size() == 0)
			throw new ApiError("1003", "input cannot be blank");
		List<JsonObject> results = new ArrayList<>();
		for (JsonElement e : input) {
			JsonObject in = e.getAsJsonObject();
			JsonObject res = new JsonObject();
			results.add(res);
			JsonElement lid = getCI(in, "leadId"), tid = getCI(in, "activityTypeId"), date = getCI(in, "activityDate");
			JsonObject type = tid == null || tid.isJsonNull() ? null : s.activityType((long) Double.parseDouble(tid.getAsString()));
			if (lid == null || lid.isJsonNull() || s.findLead("id", lid.getAsString()) == null) {
				reason(res, "1004", "Lead not found");
				continue;
			}
			if (type == null || num(type, "id") < 100000) {
				reason(res, "1003", "Invalid activityTypeId: " + (tid == null || tid.isJsonNull() ? null : tid.getAsString()));
				continue;
			}
			String when;
			try {
				when = iso(parseDate(date == null || date.isJsonNull() ? "" : date.getAsString()));
			} catch (IllegalArgumentException x) {
				reason(res, "1003", "Invalid activityDate: " + date);
				continue;
			}
			JsonArray attrs = new JsonArray();
			String bad = null;
			JsonElement given = getCI(in, "attributes");
			if (given != null && given.isJsonArray())
				for (JsonElement ae : given.getAsJsonArray()) {
					String name = str(ae.getAsJsonObject(), "name");
					JsonObject def = null;
					for (JsonElement d : type.getAsJsonArray("attributes"))
						if (String.valueOf(name).equalsIgnoreCase(str(d.getAsJsonObject(), "name")) || String.valueOf(name).equalsIgnoreCase(str(d.getAsJsonObject(), "apiName")))
							def = d.getAsJsonObject();
					if (def == null)
						bad = "Attribute '" + name + "' not found";
					else
						attrs.add(obj("name", str(def, "name"), "value", ae.getAsJsonObject().get("value")));
				}
			if (bad != null) {
				reason(res, "1006", bad);
				continue;
			}
			JsonElement pv = getCI(in, "primaryAttributeValue");
			JsonObject a = s.addActivity((long) Double.parseDouble(lid.getAsString()), (int) num(type, "id"), when, -1,
					pv == null || pv.isJsonNull() ? null : pv.getAsString(), attrs, null);
			a.remove("primaryAttributeValueId");
			res.add("id", a.get("id"));
			res.add("marketoGUID", a.get("marketoGUID"));
			res.addProperty("status", "added");
		}
		return s.ok(results);
	}

	// ---------------------------------------------------------------- CRM and custom objects

	/** Keys a read or write matches on: the idField, the dedupe fields, or one searchable field. */
	List<String> matchKeys(ObjType t, String by) {
		if (by.equalsIgnoreCase("idField"))
			return List.of(t.idField);
		if (by.equalsIgnoreCase("dedupeFields"))
			return t.dedupe;
		JsonObject f = findField(t.fields, by);
		if (f == null || !t.searchable(str(f, "name")))
			throw new ApiError("1003", "Invalid filterType '" + by + "'");
		return List.of(str(f, "name"));
	}

	Answer readObjects(ObjType t, Req r) {
		String ft = r.p("filterType");
		if (ft == null || ft.isEmpty())
			throw new ApiError("1003", "filterType not specified");
		List<String> keys = matchKeys(t, ft);
		List<String> defaults = new ArrayList<>();
		t.fields.forEach(f -> defaults.add(str(f, "name")));
		List<String> fields = resolveFields(t.fields, r.p("fields"), defaults);
		if (!fields.contains(t.idField))
			fields.add(0, t.idField);
		List<JsonObject> wanted = new ArrayList<>();
		for (JsonElement e : r.input())
			wanted.add(e.getAsJsonObject());
		if (wanted.isEmpty()) {
			if (keys.size() != 1)
				throw new ApiError("1003", "filterType '" + ft + "' needs input records");
			for (String v : csvList(r.p("filterValues")))
				wanted.add(obj(keys.get(0), v));
		}
		if (wanted.isEmpty())
			throw new ApiError("1003", "filterValues not specified");
		if (wanted.size() > 300)
			throw new ApiError("1003", "Maximum 300 filterValues allowed");
		List<JsonObject> out = new ArrayList<>();
		for (int i = 0; i < wanted.size(); i++)
			for (JsonObject rec : t.records) {
				boolean all = true;
				for (String k : keys) {
					JsonElement v = getCI(wanted.get(i), k);
					all &= v != null && !v.isJsonNull() && sameValue(rec.get(k), v.getAsString());
				}
				if (all) {
					JsonObject o = obj("seq", i);
					for (Map.Entry<String, JsonElement> e : project(rec, fields).entrySet())
						o.add(e.getKey(), e.getValue());
					out.add(o);
				}
			}
		return s.paged(r, out, 300);
	}

	Answer writeObjects(ObjType t, Req r, boolean delete) {
		String by = r.p(delete ? "deleteBy" : "dedupeBy");
		List<String> keys = matchKeys(t, by == null || by.isEmpty() ? "dedupeFields" : by);
		String action = r.p("action") == null ? "createOrUpdate" : r.p("action");
		JsonArray input = r.input();
		if (input.size() == 0)
			throw new ApiError("1003", "input cannot be blank");
		if (input.size() > 300)
			throw new ApiError("1003", "Maximum 300 records allowed in input");
		List<JsonObject> results = new ArrayList<>();
		for (int i = 0; i < input.size(); i++) {
			JsonObject in = input.get(i).getAsJsonObject();
			JsonObject res = obj("seq", i);
			results.add(res);
			String missing = null;
			for (String k : keys) {
				JsonElement v = getCI(in, k);
				if (v == null || v.isJsonNull() || v.getAsString().isEmpty())
					missing = k;
			}
			JsonObject rec = missing == null ? s.findRecord(t, keys, in) : null;
			if (delete) {
				if (rec == null) {
					reason(res, "1013", missing != null ? "Value for " + missing + " not specified" : "Record not found");
				} else {
					t.records.remove(rec);
					res.add(t.idField, rec.get(t.idField));
					res.addProperty("status", "deleted");
				}
				continue;
			}
			if (rec == null && (action.equals("updateOnly") || (missing != null && !keys.get(0).equals(t.idField)))) {
				reason(res, "1013", missing != null ? "Value for " + missing + " not specified" : "Record not found");
				continue;
			}
			if (rec != null && action.equals("createOnly")) {
				res.add(t.idField, rec.get(t.idField));
				reason(res, "1005", "Record already exists");
				continue;
			}
			Map<String, JsonElement> values = new LinkedHashMap<>();
			String bad = typedValues(t.fields, in, values, t.idField, "createdAt", "updatedAt");
			if (bad != null) {
				reason(res, bad.substring(0, 4), bad.substring(5));
				continue;
			}
			if (rec == null) {
				rec = new JsonObject();
				if (t.idField.equals("marketoGUID"))
					rec.addProperty("marketoGUID", s.guid());
				else
					rec.addProperty(t.idField, t.records.stream().mapToLong(x -> num(x, t.idField)).max().orElse(0) + 1);
				rec.addProperty("_id", MarketoServer.nextSoapId(t));
				rec.addProperty("createdAt", now());
				t.records.add(rec);
				res.addProperty("status", "created");
			} else {
				res.addProperty("status", "updated");
			}
			values.forEach(rec::add);
			rec.addProperty("updatedAt", now());
			res.add(t.idField, rec.get(t.idField));
		}
		return s.ok(results);
	}
}
