package de.eq3.ccu.server.internal;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerRequest;

/**
 * Answers an HTTP request with the result of a worker in its own way (instead of RouteHandler's HTML answer).
 */
public abstract class WorkerResultHandler implements Handler<String> {

	private HttpServerRequest originalRequest;

	public void setOriginalRequest(HttpServerRequest originalRequest) {
		this.originalRequest = originalRequest;
	}

	protected HttpServerRequest getOriginalRequest() {
		return originalRequest;
	}
}
