/*
 * Network management frame that asks a device to leave the network. One constructor takes an
 * existing header as is, and the other builds one from source, destination and the request frame
 * type.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacSecurityControl;

/**
 * Asks a device to leave the network. No payload.
 */
public class DeviceExclusionRequestFrame extends MacFrame {

    public DeviceExclusionRequestFrame(NetworkManagementHeader header) {
        super(header);
    }

    public DeviceExclusionRequestFrame(byte[] source, byte[] destination, MacSecurityControl macSecurityControl) {
        super(new NetworkManagementHeader(source, destination, NetworkManagementFrameType.DEVICE_EXCLUDE_REQUEST));
        // Applies the caller's security control to the newly built header, which decides whether
        // the frame is secured.
        getHeader().setMacSecurityControl(macSecurityControl);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_EXCLUDE_REQUEST;
    }
}
