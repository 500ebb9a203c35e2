/*
 * Network management frame that concludes a device exclusion. One constructor takes an existing
 * header as is, and the other builds a header from source, destination and the conclude frame
 * type.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;

/**
 * Concludes the exclusion of a device. No payload.
 */
public class DeviceExclusionConcludeFrame extends MacFrame {

    public DeviceExclusionConcludeFrame(NetworkManagementHeader header) {
        super(header);
    }

    public DeviceExclusionConcludeFrame(byte[] source, byte[] destination, MacSecurityControl macSecurityControl) {
        super(new NetworkManagementHeader(source, destination, NetworkManagementFrameType.DEVICE_EXCLUDE_CONCLUDE));
        // The security control is set after the header exists, so the caller decides whether this
        // frame is secured.
        getHeader().setMacSecurityControl(macSecurityControl);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_CONCLUDE;
    }
}
