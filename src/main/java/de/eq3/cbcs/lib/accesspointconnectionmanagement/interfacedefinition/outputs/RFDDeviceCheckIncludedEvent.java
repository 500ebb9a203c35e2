package de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Sent as request on "/rfd/device/checkincluded/event": asks whether the device (here an access point with an idle
 * connection) is still included; the connection is only checked on a successful answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDDeviceCheckIncludedEvent {

    /**
     * SGTIN of the device.
     */
    public final String deviceId;

    @SuppressWarnings("unused")
    private RFDDeviceCheckIncludedEvent() {
        // for example and JSON (de-)serialisation only
        this.deviceId = "3014F711A0000000000000000";
    }

    public RFDDeviceCheckIncludedEvent(final String deviceId) {
        this.deviceId = deviceId;
    }
}
