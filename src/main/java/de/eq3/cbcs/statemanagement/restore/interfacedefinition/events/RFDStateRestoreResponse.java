package de.eq3.cbcs.statemanagement.restore.interfacedefinition.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The states the state management wants restored on a device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDStateRestoreResponse {

    public static final String ENDPOINT = "/rfd/device/state/restore/event";

    /**
     * SGTIN of the access point of the device.
     */
    public final String accessPointId;

    /**
     * SGTIN of the device.
     */
    public final String deviceId;

    /**
     * State parameters to set, by channel index.
     */
    public final Map<Integer, Map<String, Object>> targetStateParameters;

    @SuppressWarnings("unused")
    private RFDStateRestoreResponse() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceId = "3014F711A0000000000000001";
        this.targetStateParameters = new HashMap<>();
    }

    public RFDStateRestoreResponse(final String accessPointId, final String deviceId, final Map<Integer, Map<String, Object>> targetStateParameters) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.targetStateParameters = targetStateParameters;
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public Map<Integer, Map<String, Object>> getTargetStateParameters() {
        return this.targetStateParameters;
    }
}
