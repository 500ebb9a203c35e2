/*
 * Receives the event-bus reply for one HTTP request and completes that request. A failed reply
 * becomes an empty 500 response, and a successful one becomes a text/xml body.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

/**
 * Writes the reply of "legacy.api" (the XML-RPC methodResponse in "legacy.api.data") as the HTTP response.
 */
public class BasicAPIHttpResponseHandler implements Handler<AsyncResult<Message<Object>>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(BasicAPIHttpResponseHandler.class);

    private final HttpServerRequest request;

    public BasicAPIHttpResponseHandler(HttpServerRequest request) {
        this.request = request;
    }

    @Override
    public void handle(AsyncResult<Message<Object>> reply) {
        // Ending the response here keeps the HTTP client from waiting forever when the event-bus
        // call fails or times out.
        if (reply.failed()) {
            logger.warn("The API call could not be answered: " + reply.cause().getMessage());
            request.response().setStatusCode(500).end();
            return;
        }
        Object body = reply.result().body();
        // A reply body that is not a JsonObject produces an empty body, sent with Vert.x's default
        // status 200.
        byte[] data = body instanceof JsonObject ? ((JsonObject) body).getBinary("legacy.api.data") : new byte[0];
        request.response().putHeader("Content-Type", "text/xml").end(Buffer.buffer(data));
    }
}
