package ZenleDor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the first error of a Marketo error report: {"success":false,"errors":[{"code":..,
 * "message":..}]}. A body that is no such report gives no error code; a body that is no JSON
 * fails, unless the parser is lenient.
 */
public class ErrorResponseParser {
	private final String contentType;
	private final HttpPostRequest request;
	private boolean lenient;
	private String errorCode;
	private String errorMessage;

	public ErrorResponseParser(String contentType, HttpPostRequest request) {
		this.contentType = contentType;
		this.request = request;
	}

	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	public void parse(String content) {
		errorCode = errorMessage = null;
		try {
			JsonElement json = JsonParser.parseString(StringUtils.valueOrDefault(content, ""));
			if (!json.isJsonObject())
				return;
			JsonElement errors = json.getAsJsonObject().get("errors");
			if (errors == null || !errors.isJsonArray() || ((JsonArray) errors).size() == 0)
				return;
			JsonObject first = ((JsonArray) errors).get(0).getAsJsonObject();
			errorCode = first.has("code") ? first.get("code").getAsString() : null;
			errorMessage = first.has("message") ? first.get("message").getAsString() : null;
		} catch (RuntimeException e) {
			if (!lenient)
				throw new MarketoException("500", "The answer to " + request.url + " (" + contentType + ") is no error report: " + StringUtils.describe(e));
		}
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
