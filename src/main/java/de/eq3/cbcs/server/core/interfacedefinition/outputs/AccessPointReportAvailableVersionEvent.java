package de.eq3.cbcs.server.core.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;

/**
 * A device reported the firmware version available to it (live server update capable devices).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointReportAvailableVersionEvent {

    public static final String ENDPOINT = "/rfd/access.point/report/version/event";

    /**
     * SGTIN of the access point that received the report.
     */
    public final String accessPointId;

    /**
     * SGTIN of the device that reported.
     */
    public final String deviceId;

    /**
     * Available firmware version before the report (major << 16 | minor << 8 | patch).
     */
    public final int oldAvailableVersion;

    /**
     * Available firmware version reported (major << 16 | minor << 8 | patch).
     */
    public final int newAvailableVersion;

    /**
     * Live server update state before the report.
     */
    public final HMIPDeviceFirmwareLiveUpdateState oldLiveServerUpdateState;

    /**
     * Live server update state after the report.
     */
    public final HMIPDeviceFirmwareLiveUpdateState newLiveServerUpdateState;

    @SuppressWarnings("unused")
    private AccessPointReportAvailableVersionEvent() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceId = "3014F711A0000000000000001";
        this.oldAvailableVersion = 0x010000;
        this.newAvailableVersion = 0x010200;
        this.oldLiveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
        this.newLiveServerUpdateState = HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE;
    }

    public AccessPointReportAvailableVersionEvent(final String accessPointId, final String deviceId, final int oldAvailableVersion, final int newAvailableVersion,
            final HMIPDeviceFirmwareLiveUpdateState oldLiveServerUpdateState, final HMIPDeviceFirmwareLiveUpdateState newLiveServerUpdateState) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.oldAvailableVersion = oldAvailableVersion;
        this.newAvailableVersion = newAvailableVersion;
        this.oldLiveServerUpdateState = oldLiveServerUpdateState;
        this.newLiveServerUpdateState = newLiveServerUpdateState;
    }
}
