/*
 * Serves one access point websocket connection and bridges it to the event bus. Each binary frame
 * received is wrapped with the connection's SGTIN, handler id and protocol version and sent to the
 * incoming topic. The constructor registers a terminate consumer and an outgoing consumer on
 * topics built from SGTIN and handler id, so commands reach exactly this connection. It then
 * announces the connection as connected. Close, socket exceptions and repeated terminate commands
 * all announce it as disconnected and unregister both consumers.
 */
package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.netty.handler.codec.CorruptedFrameException;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;

import java.io.IOException;

public class AccessPointWebsocketHandler implements Handler<Buffer> {


    /**
     * 4000 lies in the 4000 to 4999 close-code range RFC 6455 leaves for private use.
     */
    public final static short CLOSE_REASON_CHECK_ACTIVE = (short) 4000;
    /**
     * Marker for a terminate command without closeReason; it leads to a close with no explicit
     * code.
     */
    public final static short CLOSE_REASON_NOT_DEFINED  = (short) -1;

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

    final Vertx vertx;
    final ServerWebSocket ws;
    final String handlerId;
    final String sgtin;
    final String protocolVersion;
    private MessageConsumer<JsonObject> terminateConsumer = null;
    private MessageConsumer<JsonObject> outgoingConsumer = null;

    /**
     * Counts terminate commands received so far; never reset.
     */
    private int terminateCounter = 0;

    public AccessPointWebsocketHandler(ServerWebSocket ws, String sgtin, String protocolVersion, Vertx vertx) {
        this.vertx = vertx;
        this.ws = ws;
        // Works as the connection's id because the server enables registration of websocket write
        // handlers.
        this.handlerId = ws.binaryHandlerID();
        this.sgtin = sgtin;
        this.protocolVersion = protocolVersion;


        // Fires however the socket closes, including the closes issued by the terminate consumer
        // below.
        ws.closeHandler(event -> {
            logger.info("AP {}: HandlerId {}: websocket connection was closed", sgtin, handlerId);
            vertx.eventBus().request("topic.accesspoint.connection.disconnected", createIdentificationPayload());
            this.cleanupConsumer();
        });

        ws.endHandler(event -> {
            logger.trace("AP {}: HandlerId {}: end handler was called", sgtin, handlerId);
        });

        ws.exceptionHandler(event -> {

            // Corrupted frames and peer resets are logged at debug only; any other exception is
            // logged as an error with its stack trace.
            if(event instanceof CorruptedFrameException || (event instanceof IOException && event.getMessage() != null && event.getMessage().equals("Connection reset by peer"))) {
                logger.debug("AP {}: HandlerId {}: {}: '{}'", sgtin, handlerId,
                        event.getClass().getSimpleName(), event.getMessage());
            } else {
                logger.error("AP " + sgtin + ": HandlerId " + handlerId + ": " + event.getClass().getSimpleName() + ": '" + event.getMessage() + "'", event);
            }
            vertx.eventBus().request("topic.accesspoint.connection.disconnected", createIdentificationPayload());
            this.cleanupConsumer();
            // Closing afterwards can also fire the close handler, which repeats the disconnected
            // notice; cleanupConsumer then has nothing left to do.
            ws.close();
        });

        String terminateTopic = Constants.createTerminateTopic(sgtin, handlerId);
        terminateConsumer = vertx.eventBus().consumer(terminateTopic, message -> {

            short closeReason = CLOSE_REASON_NOT_DEFINED;
            // The body may lack closeReason; any number there is narrowed to a short.
            if(message != null && message.body() != null &&  message.body().containsKey("closeReason")) {
                closeReason = message.body().getNumber("closeReason").shortValue();
            }

            logger.info("AP {}: HandlerId {}: received terminate command, will close websocket, reason {}", sgtin, handlerId, closeReason);
            terminateCounter++;

            // From the third command on, cleanup is forced here instead of relying on the close
            // handler, e.g. when earlier closes never led to a close event.
            if(terminateCounter > 2) {
                logger.info("AP {}: HandlerId {}: received multiple terminate command, will force cleanup websocket references", sgtin, handlerId);
                vertx.eventBus().request("topic.accesspoint.connection.disconnected", createIdentificationPayload());
                this.cleanupConsumer();
            }

            try {
                // closing the websocket here should trigger the closeHandler event
                if (closeReason != CLOSE_REASON_NOT_DEFINED) {
                    ws.close(closeReason);
                } else {
                    ws.close();
                }
            } catch (IllegalStateException ex) {
                // Closing an already closed socket is only logged.
                logger.warn("AP {} HandlerId {}: tried to close websocket that was already closed", sgtin, handlerId);
            } catch (NullPointerException ex) {
                // if we throw a nullpointer exception that means the websocket instance was already set to null
                // for safety we send disconnect so there is no "zombie" connection state
                logger.info("AP {}: HandlerId {}: null websocket during terminate command, will force cleanup websocket references", sgtin, handlerId);
                vertx.eventBus().request("topic.accesspoint.connection.disconnected", createIdentificationPayload());
                this.cleanupConsumer();
            }
        });

        // enable outgoing handler for frames
        String outgoingTopic = Constants.createOutgoingTopic(sgtin, handlerId);
        // Writes each outgoing frame as one binary buffer; a write on a closed socket is logged
        // and the frame is lost.
        outgoingConsumer = vertx.eventBus().consumer(outgoingTopic, (Handler<Message<JsonObject>>) message -> {
            byte[] data = message.body().getBinary("data");
            try {
                ws.write(Buffer.buffer(data));
            } catch(IllegalStateException ise) {
                logger.warn("AP {}: HandlerId {}: Exception occured: {}", sgtin, handlerId, ise.getMessage());
            }
        });

        // Sent last, after both consumers exist, so topics for this handler id are already live
        // when the connected notice is handled.
        vertx.eventBus().request("topic.accesspoint.connection.connected", createIdentificationPayload());
    }

    /**
     * Null checks make repeated calls do nothing, which matters because close, exception and
     * terminate paths can all call it.
     */
    private void cleanupConsumer() {
        if(terminateConsumer != null) {
            terminateConsumer.unregister();
            terminateConsumer = null;
        }
        if(outgoingConsumer != null) {
            outgoingConsumer.unregister();
            outgoingConsumer = null;
        }
    }

    @Override
    public void handle(Buffer data) {
        // Called once per binary message; the bytes are copied out of the buffer before being put
        // into the payload.
        byte[] hapFrame = data.getBytes();

        JsonObject payload = createIdentificationPayload();
        payload.put("data", hapFrame);

        vertx.eventBus().request("topic.accesspoint.connection.incoming", payload);
    }

    /**
     * Must carry the same three keys the frame handler reads from incoming frames.
     */
    private JsonObject createIdentificationPayload() {
        JsonObject payload = new JsonObject();
        payload.put("sgtin", sgtin);
        payload.put("handlerId", handlerId);
        payload.put("protocolVersion", protocolVersion);

        return payload;
    }
}
