package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Published on "/rfd/access.point/disconnected/event" when the active websocket connection of an access point ends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDAccessPointDisconnectedEvent {

    /**
     * SGTIN of the access point whose connection was closed.
     */
    public final String accessPointId;

    @SuppressWarnings("unused")
    private RFDAccessPointDisconnectedEvent() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
    }

    public RFDAccessPointDisconnectedEvent(final String accessPointId) {
        this.accessPointId = accessPointId;
    }
}
