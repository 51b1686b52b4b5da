package ZenleDor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A client of a files API whose files have ids and parents ("root" is the top folder). The address and
 * bearer token are the URL and OAuthAccessToken settings of the ConnectionContext it is made with; an
 * error status is a ProtocolException with that status. listFiles reads one page with the query
 * parameters and keeps the next page's token among them.
 */
abstract class DriveClient {
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private String url = "";
	private String token = "";
	private final Map<String, String> params = new LinkedHashMap<>();
	private final List<FileEntry> files = new ArrayList<>();

	public DriveClient(Object connection, Object setter) {
		if (connection instanceof ConnectionContext) {
			url = ((ConnectionContext) connection).get("URL");
			token = ((ConnectionContext) connection).get("OAuthAccessToken");
		}
	}

	/** Called with each file listFiles reads. */
	protected void fireEvent(ClientEvent event) {
	}

	public Map<String, String> getQueryParams() {
		return params;
	}

	public void setQueryParam(String name, String value) {
		params.put(name, value);
	}

	/** The files of the last page read, or those an update takes. */
	public List<FileEntry> getFiles() {
		return files;
	}

	/** "" after the last page. */
	public String getNextPageToken() {
		return params.getOrDefault("pageToken", "");
	}

	public int lengthOf(String s) {
		return s.length();
	}

	public void getFile(String id, String fields, FileEntry into) {
		read(send("GET", "/files/" + id + "?fields=" + StringUtils.encode(fields, false), null), into);
	}

	public void listFiles() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> p : params.entrySet())
			query.append(query.length() == 0 ? '?' : '&').append(p.getKey()).append('=').append(StringUtils.encode(p.getValue(), false));
		JsonObject page = send("GET", "/files" + query, null);
		files.clear();
		params.remove("pageToken");
		if (page.has("nextPageToken"))
			params.put("pageToken", page.get("nextPageToken").getAsString());
		for (JsonElement f : page.getAsJsonArray("files")) {
			FileEntry entry = read(f.getAsJsonObject(), new FileEntry());
			files.add(entry);
			fireEvent(new ClientEvent(entry));
		}
	}

	/** Makes a file named name in the folder parentId; returns its id. */
	public String insertFile(String name, String parentId) {
		JsonObject file = new JsonObject();
		file.addProperty("name", name);
		file.add("parents", new JsonArray());
		file.getAsJsonArray("parents").add(parentId);
		return send("POST", "/files", file).get("id").getAsString();
	}

	/** Makes a folder named name in the folders of getFiles(); returns its id. */
	public String insertFolder(String name, String fields) {
		JsonObject folder = new JsonObject();
		folder.addProperty("name", name);
		folder.addProperty("mimeType", "application/vnd.google-apps.folder");
		folder.add("parents", new JsonArray());
		for (FileEntry f : files)
			folder.getAsJsonArray("parents").add(f.getId());
		return send("POST", "/files", folder).get("id").getAsString();
	}

	/** Gives the file the name of getFiles().get(0). */
	public void updateById(String id) {
		JsonObject file = new JsonObject();
		file.addProperty("name", files.get(0).getName());
		send("PATCH", "/files/" + id, file);
	}

	/** Renames the file and moves it to the folder parentId. */
	public void updateFile(String id, String name, String parentId) {
		JsonObject file = send("GET", "/files/" + id + "?fields=parents", null);
		StringBuilder old = new StringBuilder();
		for (JsonElement p : file.getAsJsonArray("parents"))
			old.append(old.length() == 0 ? "" : ",").append(p.getAsString());
		JsonObject change = new JsonObject();
		change.addProperty("name", name);
		send("PATCH", "/files/" + id + "?addParents=" + parentId + "&removeParents=" + old, change);
	}

	/** Moves the folder to the trash. */
	public void deleteFolderById(String id, String fields) {
		JsonObject change = new JsonObject();
		change.addProperty("trashed", true);
		send("PATCH", "/files/" + id, change);
	}

	/** Deletes the file, and a folder's files with it. */
	public void deleteById(String id) {
		send("DELETE", "/files/" + id, null);
	}

	private static FileEntry read(JsonObject file, FileEntry into) {
		into.setId(file.get("id").getAsString());
		into.setName(file.has("name") ? file.get("name").getAsString() : "");
		return into;
	}

	private JsonObject send(String method, String path, JsonObject body) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + path)).header("Authorization", "Bearer " + token)
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
		try {
			HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
			JsonObject answer = response.body().isEmpty() ? null : JsonParser.parseString(response.body()).getAsJsonObject();
			if (response.statusCode() >= 300)
				throw new ProtocolException(response.statusCode(), answer == null ? "HTTP status " + response.statusCode()
						: answer.getAsJsonObject("error").get("message").getAsString());
			return answer;
		} catch (IOException | InterruptedException e) {
			throw new ProtocolException(e);
		}
	}
}
