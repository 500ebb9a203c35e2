/*
 * Accept frame answering a backbone inclusion request. Both constructors pass to the shared accept
 * base, which keeps the accept data as payload, while getFrameType reports the backbone variant.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * Accept of a backbone inclusion request.
 */
public class BackboneInclusionAcceptFrame extends AbstractInclusionAcceptFrame {

    public BackboneInclusionAcceptFrame(NetworkManagementHeader header) {
        super(header);
    }

    public BackboneInclusionAcceptFrame(byte[] source, byte[] destination) {
        super(source, destination, NetworkManagementFrameType.BACKBONE_INCLUSION_ACCEPT);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_BACKBONE_INCLUSION_ACCEPT;
    }
}
