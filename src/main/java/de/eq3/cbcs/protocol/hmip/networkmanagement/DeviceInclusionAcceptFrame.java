/*
 * Accept frame answering a device inclusion request; it adds only its frame type, and the shared
 * accept base holds the accept data that form its payload.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Accept of a device inclusion request.
 */
public class DeviceInclusionAcceptFrame extends AbstractInclusionAcceptFrame {

    public DeviceInclusionAcceptFrame(NetworkManagementHeader header) {
        super(header);
    }

    public DeviceInclusionAcceptFrame(byte[] source, byte[] destination) {
        super(source, destination, NetworkManagementFrameType.DEVICE_INCLUSION_ACCEPT);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_DEVICE_INCLUSION_ACCEPT;
    }
}
