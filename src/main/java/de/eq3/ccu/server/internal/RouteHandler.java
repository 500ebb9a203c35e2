/*
 * Turns an HTTP route hit into an event-bus request to a worker and writes the worker's string
 * reply back as the HTTP response. Each request gets a new RequestHandler, which builds a JSON
 * message from the command number, the sid and bindingId request parameters and any configured
 * extra parameters. When the route is set to handle the body, sending waits until the whole body
 * has arrived and been added as BODY. The reply then goes to an optional WorkerResultHandler,
 * which takes over the response, or is written directly as text/html.
 */
package de.eq3.ccu.server.internal;

import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Map;

public class RouteHandler implements Handler<RoutingContext> {

	private static Eq3Logger logger = new Eq3Logger(RouteHandler.class);
	protected final Vertx vertx;
	protected final String workerEventBusId;
	private final int command;
	private final boolean handleRequestBody;
	private String encoding = null;
	/**
	 * Maps extra request parameter names to Integer.class or String.class; any other class makes
	 * every request on this route throw in the RequestHandler constructor.
	 */
	Map<String, Class> additionalParameters = null;
	private WorkerResultHandler workerResultHandler = null;
	private RequestHandler requestHandler;

	/**
	 * The constructors chain down to the four-argument one, each then setting one more optional
	 * field; fields left out stay null, and null selects the default path in sendEventBusMessage.
	 */
	public RouteHandler(Vertx vertx, String workerEventBusId, int command, boolean handleRequestBody, String encoding, Map<String, Class> additionalParameters, WorkerResultHandler workerResultHandler) {
		this(vertx, workerEventBusId, command, handleRequestBody, encoding, additionalParameters);
		this.workerResultHandler = workerResultHandler;
	}

	public RouteHandler(Vertx vertx, String workerEventBusId, int command, boolean handleRequestBody, String encoding, Map<String, Class> additionalParameters) {
		this(vertx, workerEventBusId, command, handleRequestBody, encoding);
		this.additionalParameters = additionalParameters;
	}

	public RouteHandler(Vertx vertx, String workerEventBusId, int command, boolean handleRequestBody, String encoding) {
		this(vertx, workerEventBusId, command, handleRequestBody);
		this.encoding = encoding;
	}

	public RouteHandler(Vertx vertx, String workerEventBusId, int command, boolean handleRequestBody) {
		this.vertx = vertx;
		this.workerEventBusId = workerEventBusId;
		this.command = command;
		this.handleRequestBody = handleRequestBody;
	}

	@Override
	public void handle(RoutingContext event) {
		HttpServerRequest request = event.request();
		requestHandler = new RequestHandler(request, command);
		// With a body, sending is deferred until bodyHandler delivers the complete buffer to
		// RequestHandler.handle; without one, the message goes out at once and BODY is never set.
		if (handleRequestBody) {
			request.bodyHandler(requestHandler);
		} else {
			requestHandler.sendEventBusMessage();
		}
	}

	public class RequestHandler implements Handler<Buffer> {

		private final HttpServerRequest request;
		private final JsonObject message;

		public RequestHandler(HttpServerRequest request, Integer command) {
			logger.debug("Request: " + request.uri());
			this.request = request;
			// An absent parameter gives null, which is put into the message as is.
			String sid = request.params().get("sid");
			String bindingId = request.params().get("bindingId");
			this.message = new JsonObject();
			message.put("COMMAND", command);
			message.put("SID", sid);
			message.put("BINDINGID", bindingId);
			if (RouteHandler.this.additionalParameters != null) {
				for (String paramName : RouteHandler.this.additionalParameters.keySet()) {
					Class valueType = RouteHandler.this.additionalParameters.get(paramName);

					if (valueType.equals(Integer.class)) {
						// A missing or non-numeric value makes parseInt throw
						// NumberFormatException, so the request never reaches the worker.
						Integer intValue = Integer.parseInt(request.params().get(paramName));
						message.put(paramName, intValue);
					}
					else if (valueType.equals(String.class)) {
						String stringValue = request.params().get(paramName);
						message.put(paramName, stringValue);
					}
					else {
						throw new UnsupportedOperationException("The type " + valueType.getName() + " is not implemented for parameter transfer.");
					}
				}
			}
		}

		@Override
		public void handle(Buffer buffer) {
			// Process the body.
			String body = buffer.toString();
			message.put("BODY", body);

			sendEventBusMessage();
		}

		public void sendEventBusMessage() {
			logger.debug("Sending message to worker with ID '" + workerEventBusId + "' ...");
			// The reply body is read as a String; a failed request, such as no consumer on the
			// address or a timeout, becomes an empty 500 response.
			vertx.eventBus().request(workerEventBusId, message, new Handler<AsyncResult<Message<String>>>() {
				@Override
				public void handle(AsyncResult<Message<String>> event) {
					if (event.failed()) {
						logger.debug("Worker request failed: " + event.cause());
						request.response().setStatusCode(500).end();
						return;
					}
					String workerResult = event.result().body();
					HttpServerResponse response = request.response();
					
					// When a result handler is set, it gets the request so it can build and end
					// the response itself; nothing is written here in that case.
					if (workerResultHandler != null) {
						workerResultHandler.setOriginalRequest(request);
						workerResultHandler.handle(workerResult);
					}
					else {
						response.putHeader("Content-Type", "text/html");

						// The encoding, if set, is the charset used to turn the result string into
						// bytes; otherwise Vert.x uses its default.
						if (encoding != null) {
							response.end(workerResult, encoding);
						}
						else {
							response.end(workerResult);
						}

						logger.debug("Handling of command finished.");
						response.close();
					}
				}
			});
		}
		
	}

}
