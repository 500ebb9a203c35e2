package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

/**
 * Passes the raw HTTP request body to an event bus address ("legacy.api" unless another is given)
 * and answers the HTTP request from the reply.
 */
public class BasicAPIHttpVertxHandler implements Handler<HttpServerRequest> {

	private Vertx vertx;
	private final String eventbusAddress;

	public BasicAPIHttpVertxHandler(Vertx vertx) {
		this(vertx, "legacy.api");
	}

	public BasicAPIHttpVertxHandler(Vertx vertx, String eventbusAddress) {
		this.vertx = vertx;
		this.eventbusAddress = eventbusAddress;
	}

	@Override
	public void handle(HttpServerRequest request) {

		// Read the body of the request to make sure that whole message from the client has been received before starting the processing
		// This part is always called when a request is being sent to an existing URI:
		request.bodyHandler(new Handler<Buffer>() {

			@Override
			public void handle(Buffer event) {

				// Create a new event message for the client data and add the event data of the client request
				// to a JsonObject for further processing. The Vert.x event system is used for that, since the whole data transfer is implemented as
				// asynchronous stream of messages and events.
				// Important information here: The handler is not called before the client transfer has been finished. It will also be just called once:
				JsonObject apiCall = new JsonObject();
				// The body goes out as raw bytes, and the consumer must read this same key.
				apiCall.put("legacy.api.data", event.getBytes());

				// send the message to the event bus:
				vertx.eventBus().request(eventbusAddress, apiCall, new BasicAPIHttpResponseHandler(request));
			}

		});

	}

}
