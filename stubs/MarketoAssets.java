/*
 * Asset (rest/asset/v1) and bulk (bulk/v1) endpoints of the Marketo stand-in (MarketoServer): asset
 * listing with offset/maxReturn paging, create/update/delete by id, byName and byTag lookups, folder
 * tokens, email, template and landing-page content, file uploads; bulk imports of leads, custom
 * objects and program members (a CSV upload whose batch goes Queued -> Complete over status calls,
 * with counts and failures/warnings files, or Failed for a lead file without its lookup column) and
 * export jobs of leads, activities and program members (create, enqueue, status moving to Completed,
 * CSV file, list, cancel).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import static stubs.MarketoServer.Answer;
import static stubs.MarketoServer.ApiError;
import static stubs.MarketoServer.Req;
import static stubs.MarketoServer.arr;
import static stubs.MarketoServer.csvList;
import static stubs.MarketoServer.findField;
import static stubs.MarketoServer.getCI;
import static stubs.MarketoServer.id;
import static stubs.MarketoServer.intParam;
import static stubs.MarketoServer.matcher;
import static stubs.MarketoServer.now;
import static stubs.MarketoServer.num;
import static stubs.MarketoServer.obj;
import static stubs.MarketoServer.parseDate;
import static stubs.MarketoServer.sameValue;
import static stubs.MarketoServer.str;
import static stubs.MarketoServer.typed;

class MarketoAssets {
	final MarketoServer s;
	final Map<Long, Batch> batches = new LinkedHashMap<>();
	final Map<String, Export> exports = new LinkedHashMap<>();
	long nextBatch = 1;

	MarketoAssets(MarketoServer s) {
		this.s = s;
	}

	JsonObject find(String type, long id) {
		for (JsonObject o : s.assets.get(type))
			if (num(o, "id") == id)
				return o;
		return null;
	}

	JsonObject need(String type, long id) {
		JsonObject o = find(type, id);
		if (o == null)
			throw new ApiError("702", Character.toUpperCase(type.charAt(0)) + type.substring(1) + " not found");
		return o;
	}

	String type(String name) {
		for (String t : s.assets.keySet())
			if (t.equalsIgnoreCase(name))
				return t;
		return null;
	}

	// ---------------------------------------------------------------- rest/asset/v1

	Answer asset(Req r, String p) {
		Matcher m;
		String t;
		if ((m = matcher(p, "folder/{}/tokens.json")) != null)
			return r.isRead() ? readTokens(r, id(m.group(1))) : writeToken(r, id(m.group(1)));
		if ((m = matcher(p, "folder/{}/tokens/delete.json")) != null)
			return deleteToken(r, id(m.group(1)));
		if ((m = matcher(p, "email/{}/content.json")) != null)
			return emailContent(r, need("email", id(m.group(1))));
		if ((m = matcher(p, "(email|emailTemplate|landingPageTemplate)/{}/(fullContent|content).json")) != null
				&& !(m.group(1).equals("email") && m.group(3).equals("content")))
			return fullContent(r, need(m.group(1), id(m.group(2))), m.group(1).equals("email") ? "_html" : "_content");
		if ((m = matcher(p, "landingPage/{}/content.json")) != null)
			return r.isRead() ? s.ok(sections(need("landingPage", id(m.group(1))))) : addSection(r, need("landingPage", id(m.group(1))));
		if ((m = matcher(p, "landingPage/{}/content/{}.json")) != null)
			return updateSection(r, need("landingPage", id(m.group(1))), m.group(2), false);
		if ((m = matcher(p, "landingPage/{}/content/{}/delete.json")) != null)
			return updateSection(r, need("landingPage", id(m.group(1))), m.group(2), true);
		if ((m = matcher(p, "file/{}/content.json")) != null)
			return fileContent(r, need("file", id(m.group(1))));
		if ((m = matcher(p, "(smartCampaign|program)/{}/smartList.json")) != null) {
			JsonObject owner = need(m.group(1), id(m.group(2)));
			JsonObject list = find("smartList", num(owner, m.group(1).equals("program") ? "_smartListId" : "smartListId"));
			if (list == null)
				throw new ApiError("702", "Smart list not found");
			return s.ok(List.of(smartList(r, list)));
		}
		if (p.equals("segmentation.json"))
			return r.isRead() ? list(r, "segmentation") : null;
		if ((m = matcher(p, "segmentation/{}/segments.json")) != null) {
			JsonObject seg = need("segmentation", id(m.group(1)));
			List<JsonObject> out = new ArrayList<>();
			for (JsonElement e : seg.getAsJsonArray("_segments"))
				out.add(obj("id", e.getAsJsonObject().get("id"), "name", e.getAsJsonObject().get("name"), "segmentationId", seg.get("id"),
						"createdAt", seg.get("createdAt"), "updatedAt", seg.get("updatedAt"), "url", seg.get("url"), "status", seg.get("status"),
						"description", null));
			return page(r, out);
		}
		if ((m = matcher(p, "{}s.json")) != null && (t = type(m.group(1))) != null)
			return r.isRead() ? list(r, t) : t.equals("channel") || t.equals("smartList") ? null : create(r, t);
		if ((m = matcher(p, "{}/byName.json")) != null && (t = type(m.group(1))) != null) {
			String name = r.p("name");
			if (name == null || name.isEmpty())
				throw new ApiError("701", "name cannot be blank");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : filter(r, t))
				if (sameValue(o.get("name"), name))
					out.add(o);
			return page(r, out);
		}
		if ((m = matcher(p, "{}/byTag.json")) != null && (t = type(m.group(1))) != null) {
			String tagType = r.p("tagType"), tagValue = r.p("tagValue");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : s.assets.get(t))
				if (o.has("tags"))
					for (JsonElement e : o.getAsJsonArray("tags"))
						if ((tagType == null || sameValue(e.getAsJsonObject().get("tagType"), tagType))
								&& (tagValue == null || sameValue(e.getAsJsonObject().get("tagValue"), tagValue))) {
							out.add(o);
							break;
						}
			return page(r, out);
		}
		if ((m = matcher(p, "{}/{}.json")) != null && (t = type(m.group(1))) != null) {
			if (!r.isRead())
				return update(r, t, need(t, id(m.group(2))));
			JsonObject o = find(t, id(m.group(2)));
			return page(r, o == null ? List.of() : List.of(t.equals("smartList") ? smartList(r, o) : o));
		}
		if ((m = matcher(p, "{}/{}/delete.json")) != null && (t = type(m.group(1))) != null)
			return delete(t, need(t, id(m.group(2))));
		return null;
	}

	/** One page by offset and maxReturn (default 20, at most 200); an empty page carries the API's warning. */
	Answer page(Req r, List<JsonObject> all) {
		int max = Math.max(1, Math.min(200, intParam(r, "maxReturn", 20)));
		int offset = Math.max(0, intParam(r, "offset", 0));
		List<JsonObject> page = all.subList(Math.min(offset, all.size()), Math.min(offset + max, all.size()));
		JsonObject o = s.success(page.isEmpty() ? null : page);
		o.add("errors", new JsonArray());
		o.add("warnings", page.isEmpty() ? arr("No assets found for the given search criteria.") : new JsonArray());
		return MarketoServer.json(o);
	}

	Answer list(Req r, String type) {
		return page(r, filter(r, type));
	}

	/** Records of a type matching the request's filters: folder, root, updatedAt window, workSpace and any field of the record. */
	List<JsonObject> filter(Req r, String type) {
		Set<String> special = Set.of("maxreturn", "offset", "_method", "access_token", "root", "maxdepth", "workspace", "folder",
				"earliestupdatedat", "latestupdatedat", "name", "includerules", "type");
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : s.assets.get(type)) {
			boolean ok = true;
			for (String k : r.params.keySet()) {
				if (special.contains(k.toLowerCase()))
					continue;
				JsonElement v = getCI(o, k);
				if (v != null)
					ok &= csvList(r.p(k)).stream().anyMatch(x -> sameValue(v, x)) || (r.p(k).isEmpty() && v.isJsonNull());
			}
			if (r.p("workSpace") != null)
				ok &= sameValue(o.get("workspace"), r.p("workSpace"));
			if (r.p("folder") != null)
				ok &= inFolder(o, jsonParam(r.p("folder")));
			if (r.p("type") != null && !type.equals("folder") && o.has("type"))
				ok &= sameValue(o.get("type"), r.p("type"));
			if (r.p("type") != null && type.equals("folder"))
				ok &= sameValue(o.getAsJsonObject("folderId").get("type"), r.p("type"));
			if (r.p("root") != null && type.equals("folder")) {
				JsonObject root = find("folder", num(jsonParam(r.p("root")), "id"));
				int depth = intParam(r, "maxDepth", 2);
				ok &= root != null && str(o, "path").startsWith(str(root, "path"))
						&& str(o, "path").split("/").length - str(root, "path").split("/").length <= depth;
			}
			try {
				if (r.p("earliestUpdatedAt") != null)
					ok &= parseDate(str(o, "updatedAt")) >= parseDate(r.p("earliestUpdatedAt"));
				if (r.p("latestUpdatedAt") != null)
					ok &= parseDate(str(o, "updatedAt")) <= parseDate(r.p("latestUpdatedAt"));
			} catch (IllegalArgumentException e) {
				throw new ApiError("1003", e.getMessage());
			}
			if (ok)
				out.add(o);
		}
		return out;
	}

	static JsonObject jsonParam(String v) {
		for (int i = 0; i < 3 && v.trim().startsWith("%"); i++)
			v = MarketoServer.decode(v.trim(), true);
		try {
			return JsonParser.parseString(v).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError("1003", "Invalid JSON value: " + v);
		}
	}

	static boolean inFolder(JsonObject o, JsonObject ref) {
		JsonObject f = o.has("folder") && o.get("folder").isJsonObject() ? o.getAsJsonObject("folder") : null;
		if (f == null)
			return false;
		String id = str(ref, "id");
		return (sameValue(f.get("value"), id) || sameValue(f.get("id"), id)) && (str(ref, "type") == null || sameValue(f.get("type"), str(ref, "type")));
	}

	JsonObject smartList(Req r, JsonObject list) {
		JsonObject o = list.deepCopy();
		if ("true".equalsIgnoreCase(r.p("includeRules")))
			o.add("rules", list.get("_rules"));
		return o;
	}

	/** A folder reference in the shape the type's records use. */
	JsonObject folderRef(String type, JsonObject ref) {
		String ftype = str(ref, "type") == null ? "Folder" : str(ref, "type");
		long id = num(ref, "id");
		JsonObject target = ftype.equalsIgnoreCase("Program") ? find("program", id) : find("folder", id);
		if (target == null)
			throw new ApiError("702", ftype.equalsIgnoreCase("Program") ? "Program not found" : "Folder not found");
		if (type.equals("file"))
			return obj("id", id, "type", ftype, "name", target.get("name"));
		if (type.equals("folder") || type.equals("smartList") || type.equals("smartCampaign"))
			return obj("id", id, "type", ftype);
		return obj("type", ftype, "value", id, "folderName", target.get("name"));
	}

	/** Applies request fields to an asset; JSON-looking values are stored as JSON, folder references resolved. */
	void apply(Req r, String type, JsonObject o) {
		for (String k : r.params.keySet()) {
			String v = r.p(k);
			String lk = k.toLowerCase();
			if (Set.of("_method", "access_token", "insertonly", "id").contains(lk))
				continue;
			if (lk.equals("folder") || lk.equals("root") || lk.equals("parent")) {
				o.add(type.equals("folder") ? "parent" : "folder", folderRef(type, jsonParam(v)));
				continue;
			}
			String t = v.trim();
			JsonElement val = new com.google.gson.JsonPrimitive(v);
			if (t.startsWith("{") || t.startsWith("["))
				try {
					val = JsonParser.parseString(t);
				} catch (RuntimeException e) {
					// kept as text
				}
			JsonElement old = getCI(o, k);
			String key = k;
			for (String existing : o.keySet())
				if (existing.equalsIgnoreCase(k))
					key = existing;
			if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() && val.isJsonPrimitive()) {
				try {
					val = typed("float", val);
					if (val.getAsDouble() == Math.rint(val.getAsDouble()))
						val = new com.google.gson.JsonPrimitive(val.getAsLong());
				} catch (RuntimeException e) {
					throw new ApiError("1003", "Invalid value for " + k + ": " + v);
				}
			} else if (old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isBoolean()) {
				val = typed("boolean", val);
			}
			o.add(key, val);
		}
	}

	Answer create(Req r, String type) {
		String name = r.p("name");
		if (name == null || name.isEmpty())
			throw new ApiError("701", "name cannot be blank");
		JsonObject existing = null;
		for (JsonObject o : s.assets.get(type))
			if (sameValue(o.get("name"), name))
				existing = o;
		if (existing != null && type.equals("file") && !"true".equalsIgnoreCase(r.p("insertOnly")) && r.files.containsKey("file"))
			return fileContent(r, existing);
		if (existing != null)
			throw new ApiError("709", Character.toUpperCase(type.charAt(0)) + type.substring(1) + " name '" + name + "' is already in use");
		JsonObject o = obj("id", s.nextAssetId++, "name", name, "description", r.p("description"), "createdAt", now(), "updatedAt", now());
		o.addProperty("url", "https://app.example.test/#" + type + o.get("id").getAsString());
		if (Set.of("email", "emailTemplate", "landingPage", "landingPageTemplate", "form", "snippet", "segmentation").contains(type))
			o.addProperty("status", "draft");
		if (!type.equals("file"))
			o.addProperty("workspace", "Default");
		if (type.equals("file")) {
			byte[] data = r.files.get("file");
			if (data == null)
				throw new ApiError("701", "file cannot be blank");
			o.addProperty("mimeType", mimeType(r.fileNames.get("file")));
			o.addProperty("size", data.length);
			o.addProperty("url", "https://files.example.test/" + name);
			o.addProperty("_data", new String(data, StandardCharsets.ISO_8859_1));
		}
		if (type.equals("emailTemplate") || type.equals("landingPageTemplate")) {
			String content = r.file("content") != null ? r.file("content") : r.p("content");
			if (content == null && type.equals("emailTemplate"))
				throw new ApiError("701", "content cannot be blank");
			o.addProperty("_content", content == null ? "" : content);
			r.params.remove("content");
		}
		if (type.equals("landingPage") || type.equals("email"))
			o.add("_sections", new JsonArray());
		if (type.equals("program")) {
			o.addProperty("status", "");
			o.add("tags", new JsonArray());
			o.add("costs", new JsonArray());
		}
		if (type.equals("folder") && r.p("parent") == null)
			throw new ApiError("701", "parent cannot be blank");
		apply(r, type, o);
		if (!o.has("folder") && Set.of("program", "email", "emailTemplate", "landingPage", "landingPageTemplate", "form", "snippet", "smartCampaign").contains(type))
			throw new ApiError("701", "folder cannot be blank");
		if (type.equals("folder")) {
			JsonObject parent = find("folder", num(o.getAsJsonObject("parent"), "id"));
			o.add("folderId", obj("id", o.get("id"), "type", "Folder"));
			o.addProperty("folderType", "Marketing Folder");
			o.addProperty("path", (parent == null ? "" : str(parent, "path")) + "/" + name);
			o.addProperty("isArchive", false);
			o.addProperty("isSystem", false);
			o.addProperty("accessZoneId", 1);
		}
		s.assets.get(type).add(o);
		return s.ok(List.of(o));
	}

	static String mimeType(String fileName) {
		String f = fileName == null ? "" : fileName.toLowerCase();
		if (f.endsWith(".png"))
			return "image/png";
		if (f.endsWith(".jpg") || f.endsWith(".jpeg"))
			return "image/jpeg";
		if (f.endsWith(".gif"))
			return "image/gif";
		if (f.endsWith(".pdf"))
			return "application/pdf";
		if (f.endsWith(".html") || f.endsWith(".htm"))
			return "text/html";
		if (f.endsWith(".css"))
			return "text/css";
		if (f.endsWith(".txt") || f.endsWith(".csv"))
			return "text/plain";
		return "application/octet-stream";
	}

	Answer update(Req r, String type, JsonObject o) {
		String name = r.p("name");
		if (name != null)
			for (JsonObject x : s.assets.get(type))
				if (x != o && sameValue(x.get("name"), name))
					throw new ApiError("709", Character.toUpperCase(type.charAt(0)) + type.substring(1) + " name '" + name + "' is already in use");
		apply(r, type, o);
		o.addProperty("updatedAt", now());
		return s.ok(List.of(o));
	}

	Answer delete(String type, JsonObject o) {
		long id = num(o, "id");
		if (type.equals("folder"))
			for (List<JsonObject> all : s.assets.values())
				for (JsonObject x : all)
					if (x != o && (inFolder(x, obj("id", id, "type", "Folder")) || x.has("parent") && x.get("parent").isJsonObject()
							&& num(x.getAsJsonObject("parent"), "id") == id))
						throw new ApiError("709", "Folder is not empty");
		s.assets.get(type).remove(o);
		if (type.equals("program"))
			s.members.removeIf(m -> num(m, "programId") == id);
		if (type.equals("staticList"))
			s.listMembers.remove(id);
		return s.ok(List.of(obj("id", id)));
	}

	// ---------------------------------------------------------------- content

	Answer emailContent(Req r, JsonObject email) {
		if (r.isRead())
			return s.ok(sections(email));
		Map<String, String> names = Map.of("fromemail", "fromEmail", "fromname", "fromName", "replyto", "replyEmail", "replyemail", "replyEmail",
				"subject", "subject");
		boolean any = false;
		for (String k : r.params.keySet()) {
			String key = names.get(k.toLowerCase());
			if (key == null)
				continue;
			String v = r.p(k).trim();
			JsonObject val = v.startsWith("{") ? jsonParam(v) : obj("type", "Text", "value", v);
			if (str(val, "value") == null)
				throw new ApiError("1003", "Invalid value for " + k);
			email.add(key, val);
			any = true;
		}
		if (!any)
			throw new ApiError("701", "At least one of fromEmail, fromName, replyTO or subject must be specified");
		email.addProperty("updatedAt", now());
		return s.ok(List.of(obj("id", email.get("id"))));
	}

	List<JsonObject> sections(JsonObject page) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : page.getAsJsonArray("_sections"))
			out.add(e.getAsJsonObject());
		return out;
	}

	Answer fullContent(Req r, JsonObject o, String key) {
		if (r.isRead())
			return s.ok(List.of(obj("id", o.get("id"), "content", o.get(key))));
		String content = r.file("content") != null ? r.file("content") : r.p("content");
		if (content == null)
			throw new ApiError("701", "content cannot be blank");
		o.addProperty(key, content);
		o.addProperty("updatedAt", now());
		return s.ok(List.of(obj("id", o.get("id"))));
	}

	static final String[] STYLE = { "backgroundColor", "borderColor", "borderStyle", "borderWidth", "height", "hideDesktop", "hideMobile",
			"imageOpenNewWindow", "left", "linkUrl", "opacity", "top", "width", "zIndex" };

	Answer addSection(Req r, JsonObject page) {
		String cid = r.p("contentId") != null ? r.p("contentId") : r.p("id");
		if (cid == null || cid.isEmpty())
			throw new ApiError("701", "contentId cannot be blank");
		if (r.p("type") == null || r.p("type").isEmpty())
			throw new ApiError("701", "type cannot be blank");
		for (JsonObject sec : sections(page))
			if (sameValue(sec.get("id"), cid))
				throw new ApiError("709", "Content section '" + cid + "' already exists");
		JsonObject sec = obj("id", cid, "type", r.p("type"), "index", page.getAsJsonArray("_sections").size() + 1, "content", r.p("value"));
		style(r, sec);
		page.getAsJsonArray("_sections").add(sec);
		page.addProperty("updatedAt", now());
		return s.ok(List.of(obj("id", cid)));
	}

	void style(Req r, JsonObject sec) {
		for (String st : STYLE)
			if (r.p(st) != null)
				sec.addProperty(st, r.p(st));
	}

	Answer updateSection(Req r, JsonObject page, String cid, boolean delete) {
		JsonArray all = page.getAsJsonArray("_sections");
		for (int i = 0; i < all.size(); i++) {
			JsonObject sec = all.get(i).getAsJsonObject();
			if (!sameValue(sec.get("id"), cid))
				continue;
			if (delete) {
				all.remove(i);
			} else {
				if (r.p("type") != null && !r.p("type").isEmpty())
					sec.addProperty("type", r.p("type"));
				if (r.p("value") != null)
					sec.addProperty("content", r.p("value"));
				style(r, sec);
			}
			page.addProperty("updatedAt", now());
			return s.ok(List.of(obj("id", cid)));
		}
		throw new ApiError("702", "Content section '" + cid + "' not found");
	}

	Answer fileContent(Req r, JsonObject file) {
		byte[] data = r.files.get("file");
		if (data == null)
			throw new ApiError("701", "file cannot be blank");
		file.addProperty("_data", new String(data, StandardCharsets.ISO_8859_1));
		file.addProperty("size", data.length);
		if (r.fileNames.get("file") != null)
			file.addProperty("mimeType", mimeType(r.fileNames.get("file")));
		file.addProperty("updatedAt", now());
		return s.ok(List.of(file));
	}

	// ---------------------------------------------------------------- folder tokens

	static final Set<String> TOKEN_TYPES = Set.of("text", "rich text", "date", "number", "score", "sfdc campaign");

	List<JsonObject> tokensOf(Req r, long folderId) {
		String ftype = r.p("folderType") == null ? "Folder" : r.p("folderType");
		boolean program = ftype.equalsIgnoreCase("Program");
		if ((program ? find("program", folderId) : find("folder", folderId)) == null)
			throw new ApiError("702", program ? "Program not found" : "Folder not found");
		return s.folderTokens.computeIfAbsent((program ? "Program" : "Folder") + ":" + folderId, k -> new ArrayList<>());
	}

	Answer tokenAnswer(Req r, long folderId, List<JsonObject> tokens) {
		String ftype = r.p("folderType") == null ? "Folder" : r.p("folderType");
		JsonObject owner = ftype.equalsIgnoreCase("Program") ? find("program", folderId) : find("folder", folderId);
		JsonArray t = new JsonArray();
		tokens.forEach(t::add);
		return s.ok(List.of(obj("folder", obj("type", ftype.equalsIgnoreCase("Program") ? "Program" : "Folder", "value", folderId,
				"folderName", owner.get("name")), "tokens", t)));
	}

	Answer readTokens(Req r, long folderId) {
		return tokenAnswer(r, folderId, tokensOf(r, folderId));
	}

	Answer writeToken(Req r, long folderId) {
		List<JsonObject> tokens = tokensOf(r, folderId);
		String name = r.p("name"), type = r.p("type"), value = r.p("value");
		for (String[] req : new String[][] { { "name", name }, { "type", type }, { "value", value } })
			if (req[1] == null || req[1].isEmpty())
				throw new ApiError("701", req[0] + " cannot be blank");
		if (!TOKEN_TYPES.contains(type.toLowerCase()))
			throw new ApiError("1003", "Invalid token type '" + type + "'");
		tokens.removeIf(t -> sameValue(t.get("name"), name));
		JsonObject tok = obj("name", name, "type", type.toLowerCase(), "value", value, "computedUrl", null);
		tokens.add(tok);
		return tokenAnswer(r, folderId, List.of(tok));
	}

	Answer deleteToken(Req r, long folderId) {
		List<JsonObject> tokens = tokensOf(r, folderId);
		String name = r.p("name"), type = r.p("type");
		if (name == null || name.isEmpty() || type == null || type.isEmpty())
			throw new ApiError("701", "name and type cannot be blank");
		if (!tokens.removeIf(t -> sameValue(t.get("name"), name) && sameValue(t.get("type"), type)))
			throw new ApiError("702", "Token '" + name + "' not found");
		return s.ok(List.of(obj("id", folderId)));
	}

	// ---------------------------------------------------------------- bulk/v1

	static final String[] EXPORT_KINDS = { "leads", "activities", "program/members" };

	Answer bulk(Req r, String p) {
		Matcher m;
		if (p.equals("leads.json"))
			return startImport(r, "leads", null);
		if ((m = matcher(p, "customobjects/{}/import.json")) != null)
			return startImport(r, "customobjects", s.customObject(m.group(1)).name);
		if ((m = matcher(p, "program/{}/members/import.json")) != null)
			return startImport(r, "program", m.group(1));
		if ((m = matcher(p, "(leads/batch|customobjects/[^/]+/import|program/members/import)/{}(.json|/status.json|/failures.json|/warnings.json)")) != null) {
			Batch b = batches.get(id(m.group(2)));
			String kind = m.group(1).startsWith("leads") ? "leads" : m.group(1).startsWith("program") ? "program" : "customobjects";
			String tail = m.group(3);
			boolean status = kind.equals("leads") ? tail.equals(".json") : tail.equals("/status.json");
			if (b == null || !b.kind.equals(kind) || (!status && !tail.contains("failures") && !tail.contains("warnings")))
				throw new ApiError("1003", "Batch " + m.group(2) + " not found");
			if (status)
				return s.ok(List.of(batchStatus(b)));
			if (!b.status.equals("Complete"))
				throw new ApiError("1003", "Batch " + b.id + " is not complete");
			return new Answer(200, "text/csv;charset=UTF-8", tail.contains("failures") ? b.failures.toString() : b.warnings.toString());
		}
		for (String kind : EXPORT_KINDS) {
			// create, enqueue and cancel are taken only as POST
			if (p.equals(kind + "/export/create.json"))
				return r.effectiveMethod().equals("POST") ? createExport(r, kind) : null;
			if (p.equals(kind + "/export.json")) {
				List<String> statuses = new ArrayList<>();
				for (String x : r.all("status"))
					statuses.addAll(csvList(x));
				List<JsonObject> out = new ArrayList<>();
				for (Export e : exports.values())
					if (e.kind.equals(kind) && (statuses.isEmpty() || statuses.stream().anyMatch(x -> x.equalsIgnoreCase(e.status))))
						out.add(e.json());
				return s.paged(r, out, 300);
			}
			if ((m = matcher(p, kind + "/export/{}/(enqueue|status|file|cancel).json")) != null) {
				if (m.group(2).matches("enqueue|cancel") && !r.effectiveMethod().equals("POST"))
					return null;
				Export e = exports.get(m.group(1));
				if (e == null || !e.kind.equals(kind))
					throw new ApiError("1003", "Export job " + m.group(1) + " not found");
				return exportAction(r, e, m.group(2));
			}
		}
		return null;
	}

	static class Batch {
		long id;
		String kind, object, status = "Queued", lookupField, programStatus, message;
		Long listId;
		char sep;
		String csv;
		int polls, processed, failed, warned;
		StringBuilder failures = new StringBuilder(), warnings = new StringBuilder();
	}

	Answer startImport(Req r, String kind, String object) {
		byte[] data = r.files.get("file");
		if (data == null)
			throw new ApiError("1003", "file cannot be blank");
		String format = r.p("format") == null ? "csv" : r.p("format").toLowerCase();
		Batch b = new Batch();
		b.sep = format.equals("csv") ? ',' : format.equals("tsv") ? '\t' : format.equals("ssv") ? ';' : 0;
		if (b.sep == 0)
			throw new ApiError("1003", "Invalid format '" + r.p("format") + "'");
		b.kind = kind;
		b.object = object;
		b.csv = new String(data, StandardCharsets.UTF_8);
		if (kind.equals("leads")) {
			JsonObject f = findField(s.leadFields, r.p("lookupField") == null ? "email" : r.p("lookupField"));
			if (f == null)
				throw new ApiError("1006", "Field '" + r.p("lookupField") + "' not found");
			b.lookupField = str(f, "name");
			if (r.p("listId") != null && !r.p("listId").isEmpty()) {
				b.listId = id(r.p("listId"));
				if (s.findList(b.listId) == null)
					throw new ApiError("1013", "Static list " + b.listId + " not found");
			}
		}
		if (kind.equals("program")) {
			JsonObject program = s.program(id(object));
			b.programStatus = r.p("programMemberStatus");
			if (b.programStatus == null || b.programStatus.isEmpty())
				throw new ApiError("1003", "programMemberStatus cannot be blank");
			if (s.channelStatus(program, b.programStatus) == null)
				throw new ApiError("1003", "Invalid programMemberStatus '" + b.programStatus + "'");
			b.lookupField = "email";
		}
		b.id = nextBatch++;
		batches.put(b.id, b);
		JsonObject res = kind.equals("customobjects") ? obj("batchId", b.id, "operation", "import", "status", b.status)
				: obj("batchId", b.id, "importId", String.valueOf(b.id), "status", b.status);
		return s.ok(List.of(res));
	}

	/**
	 * In this stub a batch moves on only when its status is requested: each call counts one poll,
	 * and when the server's statusPolls count is reached the whole file is applied in one step.
	 * Marketo processes a queued import on its own, however often status is asked.
	 */
	JsonObject batchStatus(Batch b) {
		if (!b.status.equals("Complete") && !b.status.equals("Failed")) {
			b.polls++;
			if (b.polls >= s.statusPolls)
				runImport(b);
			else
				b.status = "Importing";
		}
		String count = b.kind.equals("customobjects") ? "numOfObjectsProcessed" : "numOfLeadsProcessed";
		JsonObject o = b.kind.equals("customobjects") ? obj("batchId", b.id, "operation", "import", "status", b.status, "objectApiName", b.object)
				: obj("batchId", b.id, "importId", String.valueOf(b.id), "status", b.status);
		if (b.status.equals("Complete")) {
			o.addProperty(count, b.processed);
			o.addProperty("numOfRowsFailed", b.failed);
			o.addProperty("numOfRowsWithWarning", b.warned);
			o.addProperty("message", b.message);
		} else if (b.status.equals("Failed"))
			o.addProperty("message", b.message);
		return o;
	}

	/** Applies the uploaded rows to the store and fills counts and the failures and warnings files. */
	void runImport(Batch b) {
		List<List<String>> rows = parseCsv(b.csv, b.sep);
		List<String> header = rows.isEmpty() ? List.of() : rows.get(0);
		String headLine = joinCsv(header, b.sep);
		b.failures.append(headLine).append(b.sep).append("Import Failure Reason\n");
		b.warnings.append(headLine).append(b.sep).append("Import Warning Reason\n");
		MarketoServer.ObjType t = b.kind.equals("customobjects") ? s.customObject(b.object) : null;
		List<JsonObject> defs = t != null ? t.fields : s.leadFields;
		// a lead file without its lookup column fails as a whole
		if (b.kind.equals("leads") && header.stream().noneMatch(h -> b.lookupField.equalsIgnoreCase(h.trim()))) {
			b.status = "Failed";
			b.message = "Lookup field '" + b.lookupField + "' not found in the file";
			return;
		}
		for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
			if (row.size() == 1 && row.get(0).isEmpty())
				continue;
			JsonObject in = new JsonObject();
			String warning = null;
			for (int i = 0; i < header.size() && i < row.size(); i++) {
				JsonObject f = findField(defs, header.get(i));
				if (f == null) {
					if (!row.get(i).isEmpty())
						warning = "1006 Field '" + header.get(i) + "' not found, value ignored";
					continue;
				}
				in.addProperty(str(f, "name"), row.get(i));
			}
			String error;
			try {
				error = t != null ? importObject(t, in) : importLead(b, in);
			} catch (ApiError e) {
				error = e.code + " " + e.getMessage();
			}
			String line = joinCsv(row, b.sep);
			if (error != null) {
				b.failed++;
				b.failures.append(line).append(b.sep).append(quote(error, b.sep)).append('\n');
				continue;
			}
			b.processed++;
			if (warning != null) {
				b.warned++;
				b.warnings.append(line).append(b.sep).append(quote(warning, b.sep)).append('\n');
			}
		}
		b.status = "Complete";
		b.message = b.failed == 0 ? "Import succeeded, " + b.processed + " records imported (" + b.processed + " members)"
				: "Import completed with errors, " + b.processed + " records imported (" + b.processed + " members), " + b.failed + " failed";
	}

	String importLead(Batch b, JsonObject in) {
		JsonElement key = in.get(b.lookupField);
		if (key == null || key.getAsString().isEmpty())
			return "1003 Value for lookup field '" + b.lookupField + "' not specified";
		Map<String, JsonElement> values = new LinkedHashMap<>();
		String bad = MarketoServer.typedValues(s.leadFields, in, values, "id", "createdAt", "updatedAt");
		if (bad != null)
			return bad;
		JsonObject lead = s.findLead(b.lookupField, key.getAsString());
		if (lead == null)
			lead = s.createLead(values, now());
		else
			s.updateLead(lead, values, "Import");
		long id = num(lead, "id");
		if (b.listId != null && s.listMembers.computeIfAbsent(b.listId, k -> new java.util.LinkedHashSet<>()).add(id))
			s.addActivity(id, 24, now(), b.listId, str(s.findList(b.listId), "name"), arr(obj("name", "Source", "value", "Import")), null);
		if (b.kind.equals("program"))
			s.setMemberStatus(s.program(id(b.object)), id, b.programStatus);
		return null;
	}

	String importObject(MarketoServer.ObjType t, JsonObject in) {
		for (String k : t.dedupe)
			if (!in.has(k) || in.get(k).getAsString().isEmpty())
				return "1003 Value for dedupe field '" + k + "' not specified";
		Map<String, JsonElement> values = new LinkedHashMap<>();
		String bad = MarketoServer.typedValues(t.fields, in, values, t.idField, "createdAt", "updatedAt");
		if (bad != null)
			return bad;
		JsonObject rec = s.findRecord(t, t.dedupe, in);
		if (rec == null) {
			rec = obj("marketoGUID", s.guid(), "_id", MarketoServer.nextSoapId(t), "createdAt", now());
			t.records.add(rec);
		}
		values.forEach(rec::add);
		rec.addProperty("updatedAt", now());
		return null;
	}

	static List<List<String>> parseCsv(String text, char sep) {
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == sep) {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
					i++;
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row);
				row = new ArrayList<>();
			} else {
				cell.append(c);
			}
		}
		if (cell.length() > 0 || !row.isEmpty()) {
			row.add(cell.toString());
			rows.add(row);
		}
		return rows;
	}

	static String quote(String v, char sep) {
		if (v.indexOf(sep) >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0)
			return "\"" + v.replace("\"", "\"\"") + "\"";
		return v;
	}

	static String joinCsv(List<String> cells, char sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.size(); i++)
			sb.append(i > 0 ? String.valueOf(sep) : "").append(quote(cells.get(i), sep));
		return sb.toString();
	}

	// ---------------------------------------------------------------- export jobs

	static final List<String> ACTIVITY_EXPORT_FIELDS = List.of("marketoGUID", "leadId", "activityDate", "activityTypeId", "campaignId",
			"primaryAttributeValueId", "primaryAttributeValue", "attributes");

	class Export {
		String id, kind, format, status = "Created", createdAt, queuedAt, startedAt, finishedAt, csv;
		List<String> fields = new ArrayList<>();
		Map<String, String> headers = new LinkedHashMap<>();
		JsonObject filter;
		int polls, rows;

		JsonObject json() {
			JsonObject o = obj("exportId", id, "format", format, "status", status, "createdAt", createdAt);
			if (queuedAt != null)
				o.addProperty("queuedAt", queuedAt);
			if (startedAt != null)
				o.addProperty("startedAt", startedAt);
			if (finishedAt != null) {
				o.addProperty("finishedAt", finishedAt);
				o.addProperty("numberOfRecords", rows);
				o.addProperty("fileSize", csv.getBytes(StandardCharsets.UTF_8).length);
				o.addProperty("fileChecksum", "sha256:" + sha256(csv));
			}
			return o;
		}
	}

	static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** [start, end] in ms of a {startAt, endAt} filter of at most 31 days. */
	static long[] range(JsonObject filter, String name) {
		JsonElement e = getCI(filter, name);
		if (e == null || !e.isJsonObject())
			throw new ApiError("1003", name + " filter must have startAt and endAt");
		long[] r;
		try {
			r = new long[] { parseDate(str(e.getAsJsonObject(), "startAt")), parseDate(str(e.getAsJsonObject(), "endAt")) };
		} catch (IllegalArgumentException x) {
			throw new ApiError("1003", "Invalid " + name + " filter: " + x.getMessage());
		}
		if (r[1] < r[0] || r[1] - r[0] > 31L * 24 * 3600 * 1000)
			throw new ApiError("1003", name + " date range must be positive and at most 31 days");
		return r;
	}

	Answer createExport(Req r, String kind) {
		if (r.json == null)
			throw new ApiError("1003", "Request body must be JSON");
		Export e = new Export();
		e.kind = kind;
		e.format = r.p("format") == null ? "CSV" : r.p("format").toUpperCase();
		if (!List.of("CSV", "TSV", "SSV").contains(e.format))
			throw new ApiError("1003", "Invalid format '" + e.format + "'");
		e.filter = r.json.has("filter") && r.json.get("filter").isJsonObject() ? r.json.getAsJsonObject("filter") : null;
		if (e.filter == null || e.filter.size() == 0)
			throw new ApiError("1003", "filter cannot be blank");
		for (String k : e.filter.keySet()) {
			boolean known = kind.equals("leads") ? List.of("createdAt", "updatedAt", "staticListId", "staticListName").contains(k)
					: kind.equals("activities") ? List.of("createdAt", "activityTypeIds").contains(k) : List.of("programId", "programIds").contains(k);
			if (!known)
				throw new ApiError("1003", "Invalid filter '" + k + "'");
		}
		if (kind.equals("leads")) {
			for (String k : new String[] { "createdAt", "updatedAt" })
				if (e.filter.has(k))
					range(e.filter, k);
			if (e.filter.has("staticListId") && s.findList(num(e.filter, "staticListId")) == null)
				throw new ApiError("1013", "Static list " + str(e.filter, "staticListId") + " not found");
			if (str(r.json, "fields") == null)
				throw new ApiError("1003", "fields cannot be blank");
			for (String f : csvList(r.p("fields")))
				if (findField(s.leadFields, f) == null)
					throw new ApiError("1006", "Field '" + f + "' not found");
		} else if (kind.equals("activities")) {
			range(e.filter, "createdAt");
			for (String f : csvList(r.p("fields")))
				if (ACTIVITY_EXPORT_FIELDS.stream().noneMatch(f::equalsIgnoreCase))
					throw new ApiError("1006", "Field '" + f + "' not found");
		} else {
			for (String pid : programIds(e.filter))
				s.program(id(pid));
			for (String f : csvList(r.p("fields")))
				if (findField(s.memberFields, f) == null && findField(s.leadFields, f) == null)
					throw new ApiError("1006", "Field '" + f + "' not found");
		}
		e.fields.addAll(csvList(r.p("fields")));
		if (e.fields.isEmpty())
			e.fields.addAll(kind.equals("activities") ? ACTIVITY_EXPORT_FIELDS : List.of("leadId", "programId", "statusName", "membershipDate"));
		if (r.json.has("columnHeaderNames") && r.json.get("columnHeaderNames").isJsonObject())
			for (Map.Entry<String, JsonElement> h : r.json.getAsJsonObject("columnHeaderNames").entrySet())
				e.headers.put(h.getKey().toLowerCase(), h.getValue().getAsString());
		e.id = UUID.randomUUID().toString();
		e.createdAt = now();
		exports.put(e.id, e);
		return s.ok(List.of(e.json()));
	}

	static List<String> programIds(JsonObject filter) {
		List<String> ids = new ArrayList<>();
		for (String k : new String[] { "programId", "programIds" }) {
			JsonElement v = filter.get(k);
			if (v == null)
				continue;
			if (v.isJsonArray())
				v.getAsJsonArray().forEach(x -> ids.add(x.getAsString()));
			else
				ids.addAll(csvList(v.getAsString()));
		}
		if (ids.isEmpty() || ids.size() > 10)
			throw new ApiError("1003", "programId filter needs 1 to 10 program ids");
		return ids;
	}

	Answer exportAction(Req r, Export e, String action) {
		switch (action) {
			case "enqueue":
				if (!e.status.equals("Created"))
					throw new ApiError("1003", "Export job " + e.id + " is not in Created state");
				if (exports.values().stream().filter(x -> x.status.equals("Queued") || x.status.equals("Processing")).count() >= 10)
					throw new ApiError("1029", "Too many jobs (10) in queue");
				e.status = "Queued";
				e.queuedAt = now();
				break;
			case "cancel":
				if (e.status.equals("Completed") || e.status.equals("Cancelled") || e.status.equals("Failed"))
					throw new ApiError("1003", "Export job " + e.id + " is already " + e.status);
				e.status = "Cancelled";
				break;
			// As with imports, in this stub an export job progresses only through status calls and
			// runs in one step on the statusPolls-th call. Marketo runs queued export jobs on its
			// own schedule.
			case "status":
				if (e.status.equals("Queued") || e.status.equals("Processing")) {
					e.polls++;
					if (e.startedAt == null)
						e.startedAt = now();
					e.status = "Processing";
					if (e.polls >= s.statusPolls)
						runExport(e);
				}
				break;
			default:
				if (!e.status.equals("Completed"))
					throw new ApiError("1003", "Export job " + e.id + " is not completed");
				return fileAnswer(r, e.csv);
		}
		return s.ok(List.of(e.json()));
	}

	static Answer fileAnswer(Req r, String csv) {
		byte[] all = csv.getBytes(StandardCharsets.UTF_8);
		String range = r.headers.getFirst("Range");
		Matcher m = range == null ? null : matcher(range.trim(), "bytes=(\\d*)-(\\d*)");
		if (m == null)
			return new Answer(200, "text/csv;charset=UTF-8", csv);
		int start = m.group(1).isEmpty() ? Math.max(0, all.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
		int end = m.group(1).isEmpty() || m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(m.group(2)));
		Answer a = new Answer(206, "text/csv;charset=UTF-8", "");
		a.body = java.util.Arrays.copyOfRange(all, Math.min(start, all.length), Math.max(Math.min(start, all.length), end + 1));
		a.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
		return a;
	}

	void runExport(Export e) {
		char sep = e.format.equals("TSV") ? '\t' : e.format.equals("SSV") ? ';' : ',';
		List<String> head = new ArrayList<>();
		for (String f : e.fields)
			head.add(e.headers.getOrDefault(f.toLowerCase(), f));
		StringBuilder sb = new StringBuilder(joinCsv(head, sep)).append('\n');
		List<JsonObject> rows = new ArrayList<>();
		if (e.kind.equals("leads")) {
			for (JsonObject l : s.leads)
				if (leadMatches(e.filter, l))
					rows.add(l);
		} else if (e.kind.equals("activities")) {
			long[] range = range(e.filter, "createdAt");
			List<String> types = new ArrayList<>();
			if (e.filter.has("activityTypeIds"))
				e.filter.getAsJsonArray("activityTypeIds").forEach(x -> types.add(x.getAsString()));
			for (JsonObject a : s.activities) {
				long ms = a.get("_ms").getAsLong();
				if (ms >= range[0] && ms <= range[1] && (types.isEmpty() || types.contains(String.valueOf(num(a, "activityTypeId"))))) {
					JsonObject row = a.deepCopy();
					JsonObject attrs = new JsonObject();
					for (JsonElement x : a.getAsJsonArray("attributes"))
						attrs.add(str(x.getAsJsonObject(), "name"), x.getAsJsonObject().get("value"));
					row.addProperty("attributes", attrs.toString());
					rows.add(row);
				}
			}
			rows.sort((x, y) -> Long.compare(x.get("_ms").getAsLong(), y.get("_ms").getAsLong()));
		} else {
			List<String> ids = programIds(e.filter);
			for (JsonObject mb : s.members)
				if (ids.contains(String.valueOf(num(mb, "programId")))) {
					JsonObject row = s.findLead("id", String.valueOf(num(mb, "leadId"))).deepCopy();
					mb.entrySet().forEach(x -> row.add(x.getKey(), x.getValue()));
					rows.add(row);
				}
		}
		for (JsonObject row : rows) {
			List<String> cells = new ArrayList<>();
			for (String f : e.fields) {
				JsonElement v = getCI(row, f);
				cells.add(v == null || v.isJsonNull() ? "null" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
			sb.append(joinCsv(cells, sep)).append('\n');
		}
		e.rows = rows.size();
		e.csv = sb.toString();
		e.status = "Completed";
		e.finishedAt = now();
	}

	boolean leadMatches(JsonObject filter, JsonObject lead) {
		for (String k : new String[] { "createdAt", "updatedAt" })
			if (filter.has(k)) {
				long[] r = range(filter, k);
				long ms = parseDate(str(lead, k));
				if (ms < r[0] || ms > r[1])
					return false;
			}
		long id = num(lead, "id");
		if (filter.has("staticListId") && !s.listMembers.getOrDefault(num(filter, "staticListId"), Set.of()).contains(id))
			return false;
		if (filter.has("staticListName")) {
			boolean in = false;
			for (JsonObject l : s.lists)
				in |= sameValue(l.get("name"), str(filter, "staticListName")) && s.listMembers.getOrDefault(num(l, "id"), Set.of()).contains(id);
			return in;
		}
		return true;
	}
}
