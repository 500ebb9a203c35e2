package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Published on "/rfd/access.point/connected/event" when the websocket connection of an access point was accepted and
 * is the active connection of its compound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDAccessPointConnectedEvent {

    /**
     * SGTIN of the access point whose connection was accepted.
     */
    public final String accessPointId;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private RFDAccessPointConnectedEvent() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public RFDAccessPointConnectedEvent(final String accessPointId, final String primaryAccessPointId) {
        this.accessPointId = accessPointId;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
