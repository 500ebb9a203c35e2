/*
 * Accept frame answering a plain inclusion request; the shared accept base holds the accept data
 * that form its payload, and this class only fixes the frame type.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Accept of an inclusion request.
 */
public class InclusionAcceptFrame extends AbstractInclusionAcceptFrame {

    public InclusionAcceptFrame(NetworkManagementHeader header) {
        super(header);
    }

    public InclusionAcceptFrame(byte[] source, byte[] destination) {
        super(source, destination, NetworkManagementFrameType.INCLUSION_ACCEPT);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_INCLUSION_ACCEPT;
    }
}
