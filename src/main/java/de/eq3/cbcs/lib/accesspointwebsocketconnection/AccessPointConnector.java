package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import de.eq3.vertx.manager.contract.Condition;

import io.vertx.core.Vertx;

/**
 * Joins the access point websocket connector to the start of the server.
 */
public final class AccessPointConnector {

    private AccessPointConnector() {
    }

    /**
     * Fulfils the deployment condition "backend.ready" that the websocket server and its connection verticles wait
     * for: call it once the backend (commands, persistence) is staged, before the deployments are performed.
     */
    public static void backendReady(Vertx vertx) {
        vertx.sharedData().getLocalMap(Condition.DEPLOYMENT_CONDITIONS).put("backend.ready", Boolean.TRUE);
    }

    /**
     * Lets the deployed {@link AccessPointWebsocketServer} listen on "AccessPoint.WebSocket.Port": call it after the
     * deployments were performed.
     */
    public static void open(Vertx vertx) {
        vertx.eventBus().send(AccessPointWebsocketServer.QUEUE_START_HAP_CONNECTOR, null);
    }
}
