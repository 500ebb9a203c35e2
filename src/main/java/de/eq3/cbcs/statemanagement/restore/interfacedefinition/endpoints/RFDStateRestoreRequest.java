package de.eq3.cbcs.statemanagement.restore.interfacedefinition.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the current states of a device to the state management, which answers with the states to restore.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDStateRestoreRequest {

    public static final String ENDPOINT = "/rfd/device/state/restore/request";

    /**
     * SGTIN of the access point of the device.
     */
    public final String accessPointId;

    /**
     * SGTIN of the device.
     */
    public final String deviceId;

    /**
     * Current state parameters of the device by channel index.
     */
    public final Map<Integer, Map<String, Object>> deviceChannelStates;

    @SuppressWarnings("unused")
    private RFDStateRestoreRequest() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceId = "3014F711A0000000000000001";
        this.deviceChannelStates = new HashMap<>();
    }

    public RFDStateRestoreRequest(final String accessPointId, final String deviceId, final Map<Integer, Map<String, Object>> deviceChannelStates) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.deviceChannelStates = deviceChannelStates;
    }
}
