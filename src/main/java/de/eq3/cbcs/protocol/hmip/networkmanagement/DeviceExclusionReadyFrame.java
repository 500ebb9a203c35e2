/*
 * Network management frame in which a device reports readiness for exclusion. One constructor
 * takes an existing header as is, and the other builds one from source, destination and the ready
 * frame type.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;

/**
 * A device tells it is ready to leave the network. No payload.
 */
public class DeviceExclusionReadyFrame extends MacFrame {

    public DeviceExclusionReadyFrame(NetworkManagementHeader header) {
        super(header);
    }

    public DeviceExclusionReadyFrame(byte[] source, byte[] destination, MacSecurityControl macSecurityControl) {
        super(new NetworkManagementHeader(source, destination, NetworkManagementFrameType.DEVICE_EXCLUDE_READY));
        // The header must exist before its security control can be set, so the caller's choice is
        // applied right after construction.
        getHeader().setMacSecurityControl(macSecurityControl);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_READY;
    }
}
