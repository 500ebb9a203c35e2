/*
 * Runs the HTTP server that accepts access point websocket connections. The server is only created
 * and bound when a message arrives on the open-connector queue after start. Each websocket
 * handshake is held open by a future that checks the SGTIN and HAP-Protocol-Version headers and
 * optionally asks a throttling check. It completes with 101 to accept, 400 for missing headers or
 * 429 when throttled. Accepted sockets get an AccessPointWebsocketHandler. Plain HTTP requests are
 * ended without content, and both paths can log the remote IP and report it to IP-based
 * throttling.
 */
package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.throttling.interfacedefinition.outputs.throttler.internal.v1.IPBasedTokenConsumeEvent;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.JMXManaged;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.util.IPLogging;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;

import java.util.Collections;

@JMXManaged
@WaitForCondition("backend.ready")
public class AccessPointWebsocketServer extends AbstractVerticle {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());
    /**
     * Logs remote IPs through a separate logger so they can be routed apart from the rest.
     */
    private static IEQ3Logger ipLogger = EQ3LoggerFactory.getLogger(IPLogging.class);

    public static final String QUEUE_START_HAP_CONNECTOR = "access.point.connector.open";


    private HttpServer server;

    /**
     * The handshake result is the future's status code: 101 accepts the upgrade, any other code
     * rejects it with that status.
     */
    Handler<ServerWebSocket> websocketHandler = ws -> {
        // the default behaviour is to return a valid http(s) response
        // we provide our own
        final Future<Integer> future = Future.future(promise -> {

            // evaluate IP of connecting partner
            if (ServiceProperties.getBool("Log.External.IP.Adresses", true)) {
                // Logged by default unless the property turns it off.
                ipLogger.info("SYSTEM: AccessPoint WebSocket connection from IP {}", ws.remoteAddress().host());
            }

            if (ServiceProperties.getBool("Throttling.IP.Based.Enabled", false)) {
                // pass on connection info to throttle service
                IPBasedTokenConsumeEvent event = new IPBasedTokenConsumeEvent(
                        "ip.accesspoint.websocket",
                        ws.remoteAddress().host());
                // Fire-and-forget; the connection proceeds regardless of what the throttling
                // service decides.
                vertx.eventBus().publish("throttling/bucket/internal/ip/token/consume/event/v1", JsonObject.mapFrom(event));
            }

            // perform check for header information (this is using our extension the HAP protocol)
            // if these headers are not present we reject the websocket connection
            MultiMap httpHeaders = ws.headers();
            String sgtin;
            String protocolVersion;
            if(httpHeaders.contains("SGTIN") && httpHeaders.contains("HAP-Protocol-Version")) {
                // Upper-cased so the SGTIN matches map keys and topic names whatever case the
                // client sends.
                sgtin = httpHeaders.get("SGTIN").toUpperCase();
                protocolVersion = httpHeaders.get("HAP-Protocol-Version");


                boolean isThrottlingEnabled = ServiceProperties.getBool("AccessPoint.WebSocket.Throttling.Enabled", false);
                if(isThrottlingEnabled) {

                    // Any successful reply lets the connection in; a failure reply, no consumer or
                    // a timeout all reject it with 429.
                    vertx.eventBus().request("topic.accesspoint.connection.throttling.check", sgtin, asyncResult -> {
                        if(asyncResult.succeeded()) {
                            // we should be good now and are allowed to connect a websocket
                            this.successfullyEstablishedWebsocket(ws, sgtin, protocolVersion);
                            // The frame handler is attached before the handshake completes, so no
                            // frame after the upgrade reaches the socket without it.
                            promise.complete(HttpResponseStatus.SWITCHING_PROTOCOLS.code());
                        } else {
                            logger.warn("AP {}: HandlerId {}: websocket connection was rejected because of throttling",
                                    sgtin, ws.binaryHandlerID());

                            promise.complete(HttpResponseStatus.TOO_MANY_REQUESTS.code());
                        }
                    });
                } else {
                    // we should be good now and are allowed to connect a websocket
                    this.successfullyEstablishedWebsocket(ws, sgtin, protocolVersion);
                    promise.complete(HttpResponseStatus.SWITCHING_PROTOCOLS.code());
                }

            } else {
                logger.warn("SYSTEM: websocket connection was rejected because of missing header information");
                // Both headers are required; missing either one gives 400.
                promise.complete(HttpResponseStatus.BAD_REQUEST.code());
            }
        });
        ws.setHandshake(future);
    };

    /**
     * Requests that are not websocket upgrades end with the default status and no body, then the
     * connection is closed.
     */
    Handler<HttpServerRequest> requestHandler = (HttpServerRequest req) -> {

        if (ServiceProperties.getBool("Log.External.IP.Adresses", true)) {
            ipLogger.warn("SYSTEM: unsolicited HTTP Request on AccessPoint WebSocket Endpoint from IP {}", req.remoteAddress().host());
        }

        if (ServiceProperties.getBool("Throttling.IP.Based.Enabled", false)) {
            // pass on connection info to throttle service
            IPBasedTokenConsumeEvent event = new IPBasedTokenConsumeEvent(
                    "ip.accesspoint.websocket",
                    req.remoteAddress().host());
            vertx.eventBus().publish("throttling/bucket/internal/ip/token/consume/event/v1", JsonObject.mapFrom(event));
        }

        // we just close the request, for no response
        req.response().end();
        req.response().close();
    };

    /**
     * Deferred so the port is opened only when another part of the system sends the open-connector
     * message; each such message creates and binds a new server.
     */
    Handler<Message<JsonObject>> openConnectorPostDeployment = new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> message) {
            try {

                HttpServerOptions httpServerOptions = new HttpServerOptions();
                httpServerOptions.setAcceptBacklog(10000);
                // The idle timeout unit defaults to seconds, so 1800 is 30 minutes.
                httpServerOptions.setIdleTimeout(1800); // idle timeout after 30 minutes of inactivity
                // Only the HAP-Protocol subprotocol is offered during the handshake.
                httpServerOptions.setWebSocketSubProtocols(Collections.singletonList("HAP-Protocol"));
                httpServerOptions.setRegisterWebSocketWriteHandlers(true); // binaryHandlerID() names the connection

                server = vertx.createHttpServer(httpServerOptions);

                server.webSocketHandler(websocketHandler);
                server.requestHandler(requestHandler);

                // Port comes from service properties, 9292 if unset; a bind failure is only
                // logged.
                server.listen(ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292), listenResult -> {
                    if (listenResult.succeeded()) {
                        logger.info("SYSTEM: Started Accesspoint Websocket Server on port {}",
                                ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
                    } else {
                        logger.error("SYSTEM: Failed to start Accesspoint Websocket Server");
                    }
                });
            } catch (Exception e) {
                logger.error("SYSTEM: Failed to start Accesspoint Websocket Server");
                // Only synchronous setup errors land here; listen failures arrive in the callback
                // above.
                throw e;
            }
        }
    };


    @Override
    public void start() throws Exception {
        super.start();
        // The consumer must be registered in start, before the open-connector message is sent, or
        // the server is never created.
        this.vertx.eventBus().consumer(QUEUE_START_HAP_CONNECTOR, this.openConnectorPostDeployment);

        Condition.fulfilled(this);

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }


    private void successfullyEstablishedWebsocket(ServerWebSocket ws, String sgtin, String protocolVersion) {
        logger.info("AP {}: HandlerId {}: established websocket connection, will create handler",
                sgtin, ws.binaryHandlerID());

        // The handler registers its consumers and announces the connection in its constructor.
        ws.handler(new AccessPointWebsocketHandler(ws, sgtin, protocolVersion, vertx));
    }

}
