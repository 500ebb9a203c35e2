package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request on "access.point.outgoing.raw": writes a frame to the active websocket connection of an access point.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutgoingAccessPointFrameRequest {

    /**
     * SGTIN of the access point whose connection carries the frame.
     */
    public final String connectedAccessPointId;

    /**
     * The frame to write.
     */
    public final byte[] frameData;

    @SuppressWarnings("unused")
    private OutgoingAccessPointFrameRequest() {
        // for example and JSON (de-)serialisation only
        this.connectedAccessPointId = "3014F711A0000000000000000";
        this.frameData = new byte[0];
    }

    public OutgoingAccessPointFrameRequest(final String connectedAccessPointId, final byte[] frameData) {
        this.connectedAccessPointId = connectedAccessPointId;
        this.frameData = frameData;
    }
}
