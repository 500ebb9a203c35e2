package de.eq3.ccu.http.service;

import com.google.gson.JsonObject;

/**
 * The answer of an AJAX call of the WebUI: valid with its content, or invalid with an error code and message.
 */
public class JsonResponse {

	private final boolean valid;
	private final String content;
	private final String errorCode;
	private final String errorMessage;

	JsonResponse(boolean valid, String content, String errorCode, String errorMessage) {
		this.valid = valid;
		this.content = content;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("isValid", valid);
		if (valid) {
			json.addProperty("content", content);
		} else {
			json.addProperty("errorCode", errorCode);
			json.addProperty("errorMessage", errorMessage);
		}
		return json.toString();
	}
}
