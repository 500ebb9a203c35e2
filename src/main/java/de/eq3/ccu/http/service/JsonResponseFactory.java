/*
 * Hands out one shared factory that wraps content, or an error code and message, into JsonResponse
 * objects.
 */
package de.eq3.ccu.http.service;

/**
 * Creates the answers of AJAX calls of the WebUI.
 */
public class JsonResponseFactory {

	public static final String SESSION_INVALID_CODE = "401";

	private static final JsonResponseFactory INSTANCE = new JsonResponseFactory();

	public static JsonResponseFactory getInstance() {
		return INSTANCE;
	}

	public JsonResponse getValidResponse(String content) {
		return new JsonResponse(true, content, null, null);
	}

	public JsonResponse getInvalidResponse(String errorCode, String errorMessage) {
		return new JsonResponse(false, null, errorCode, errorMessage);
	}

	public JsonResponse getSessionInvalidResponse() {
		// Callers get the same code as SESSION_INVALID_CODE, so they can compare a response's code
		// against that constant.
		return getInvalidResponse(SESSION_INVALID_CODE, "sessionInvalid");
	}
}
