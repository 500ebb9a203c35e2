package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/**
 * Confirmation of a device that it took the inclusion accept; the payload is kept as received.
 */
public class DeviceInclusionConfirmationFrame extends MacFrame {

    public DeviceInclusionConfirmationFrame(NetworkManagementHeader header) {
        super(header);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_CONFIRMATION;
    }
}
