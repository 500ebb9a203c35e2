package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/**
 * Confirmation of a pairing; the payload is kept as received.
 */
public class PairingConfirmationFrame extends MacFrame {

    public PairingConfirmationFrame(NetworkManagementHeader header) {
        super(header);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_PAIRING_CONFIRMATION;
    }
}
