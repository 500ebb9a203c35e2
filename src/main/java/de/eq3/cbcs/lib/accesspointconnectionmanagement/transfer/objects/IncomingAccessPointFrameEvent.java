package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A frame received over the verified websocket connection of an access point, sent to the queue of the connection's
 * protocol version ({@link de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.identifier.TopicIdentifierUtil}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IncomingAccessPointFrameEvent {

    /**
     * SGTIN of the access point that holds the connection.
     */
    public final String connectedAccessPointId;

    /**
     * The frame as received.
     */
    public final byte[] frameData;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private IncomingAccessPointFrameEvent() {
        // for example and JSON (de-)serialisation only
        this.connectedAccessPointId = "3014F711A0000000000000000";
        this.frameData = new byte[0];
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public IncomingAccessPointFrameEvent(final String connectedAccessPointId, final byte[] frameData,
            final String primaryAccessPointId) {
        this.connectedAccessPointId = connectedAccessPointId;
        this.frameData = frameData;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
