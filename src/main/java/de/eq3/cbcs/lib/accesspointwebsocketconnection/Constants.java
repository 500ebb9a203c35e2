package de.eq3.cbcs.lib.accesspointwebsocketconnection;

/**
 * Event bus topics of a single websocket connection of an access point, identified by the SGTIN of the access point
 * and the id of the connection's handler ({@link io.vertx.core.http.ServerWebSocket#binaryHandlerID()}).
 */
public final class Constants {

    private static final String TOPIC_TERMINATE = "topic.accesspoint.connection.terminate.";
    private static final String TOPIC_OUTGOING = "topic.accesspoint.connection.outgoing.";

    private Constants() {
    }

    /**
     * @return the topic that closes the connection (body: "closeReason", -1 for none)
     */
    public static String createTerminateTopic(String sgtin, String handlerId) {
        return TOPIC_TERMINATE + sgtin + "." + handlerId;
    }

    /**
     * @return the topic that writes a frame (body: "data") to the connection
     */
    public static String createOutgoingTopic(String sgtin, String handlerId) {
        return TOPIC_OUTGOING + sgtin + "." + handlerId;
    }
}
