package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to register a display channel for updates of the state it shows (sent when the device asks for display updates).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDDisplayUpdateStatusRegistrationRequest {

    public static final String ENDPOINT = "/rfd/display/update/status/deregister/request";

    /**
     * SGTIN of the access point of the display device.
     */
    public final String accessPointId;

    /**
     * SGTIN of the display device.
     */
    public final String deviceId;

    /**
     * Index of the display channel.
     */
    public final int channelIndex;

    @SuppressWarnings("unused")
    private RFDDisplayUpdateStatusRegistrationRequest() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceId = "3014F711A0000000000000001";
        this.channelIndex = 1;
    }

    public RFDDisplayUpdateStatusRegistrationRequest(final String accessPointId, final String deviceId, final int channelIndex) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
    }
}
