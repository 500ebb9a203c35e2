package de.eq3.cbcs.server.core.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.eq3.cbcs.protocol.hmip.application.remote.live.update.RemoteLiveUpdateStatusEventCode;

/**
 * Status event of a remote live update, reported by the device next to the device under update.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteLiveUpdateStatusEvent {

    public static final String ENDPOINT = "/rfd/device/liveupdate/statusevent";

    /**
     * SGTIN of the access point that received the event.
     */
    public final String accessPointId;

    /**
     * SGTIN of the device that sent the event (next hop of the update).
     */
    public final String nextHopDeviceId;

    /**
     * Address (hex) the event came from.
     */
    public final String sourceAddress;

    /**
     * Status reported.
     */
    public final RemoteLiveUpdateStatusEventCode statusEventCode;

    /**
     * SGTIN of the device under update (update abort only).
     */
    public final String deviceUnderUpdateSgtin;

    /**
     * Bootloader version as major.minor.patch (update abort only).
     */
    public final String bootloaderVersionString;

    @SuppressWarnings("unused")
    private RemoteLiveUpdateStatusEvent() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.nextHopDeviceId = "3014F711A0000000000000001";
        this.sourceAddress = "00AB12";
        this.statusEventCode = RemoteLiveUpdateStatusEventCode.UPDATE_ABORT;
        this.deviceUnderUpdateSgtin = "3014F711A0000000000000002";
        this.bootloaderVersionString = "1.0.0";
    }

    public RemoteLiveUpdateStatusEvent(final String accessPointId, final String nextHopDeviceId, final String sourceAddress, final RemoteLiveUpdateStatusEventCode statusEventCode) {
        this.accessPointId = accessPointId;
        this.nextHopDeviceId = nextHopDeviceId;
        this.sourceAddress = sourceAddress;
        this.statusEventCode = statusEventCode;
        this.deviceUnderUpdateSgtin = null;
        this.bootloaderVersionString = null;
    }

    public RemoteLiveUpdateStatusEvent(final String accessPointId, final String nextHopDeviceId, final String sourceAddress, final RemoteLiveUpdateStatusEventCode statusEventCode, final String deviceUnderUpdateSgtin, final String bootloaderVersionString) {
        this.accessPointId = accessPointId;
        this.nextHopDeviceId = nextHopDeviceId;
        this.sourceAddress = sourceAddress;
        this.statusEventCode = statusEventCode;
        this.deviceUnderUpdateSgtin = deviceUnderUpdateSgtin;
        this.bootloaderVersionString = bootloaderVersionString;
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }

    public String getNextHopDeviceId() {
        return this.nextHopDeviceId;
    }

    public RemoteLiveUpdateStatusEventCode getStatusEventCode() {
        return this.statusEventCode;
    }

    public String getDeviceUnderUpdateSgtin() {
        return this.deviceUnderUpdateSgtin;
    }

    public String getBootloaderVersionString() {
        return this.bootloaderVersionString;
    }
}
