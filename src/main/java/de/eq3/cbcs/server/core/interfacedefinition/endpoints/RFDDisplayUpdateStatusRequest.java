package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to send the current state to a registered display channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDDisplayUpdateStatusRequest {

    public static final String ENDPOINT = "/rfd/display/update/status/request";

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
    private RFDDisplayUpdateStatusRequest() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceId = "3014F711A0000000000000001";
        this.channelIndex = 1;
    }

    public RFDDisplayUpdateStatusRequest(final String accessPointId, final String deviceId, final int channelIndex) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.channelIndex = channelIndex;
    }
}
