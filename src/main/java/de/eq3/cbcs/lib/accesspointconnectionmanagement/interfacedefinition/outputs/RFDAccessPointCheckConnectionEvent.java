package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Published on "/rfd/access.point/checkconnection/event" when the active connection of an access point has to show
 * that it is still alive (another connection of its compound was attempted, or it has been idle too long).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDAccessPointCheckConnectionEvent {

    /**
     * SGTIN of the access point that holds the active connection.
     */
    public final String connectedAccessPointId;

    /**
     * HAP protocol version of the active connection.
     */
    public final String protocolVersion;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private RFDAccessPointCheckConnectionEvent() {
        // for example and JSON (de-)serialisation only
        this.connectedAccessPointId = "3014F711A0000000000000000";
        this.protocolVersion = "4";
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public RFDAccessPointCheckConnectionEvent(final String connectedAccessPointId, final String protocolVersion,
            final String primaryAccessPointId) {
        this.connectedAccessPointId = connectedAccessPointId;
        this.protocolVersion = protocolVersion;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
