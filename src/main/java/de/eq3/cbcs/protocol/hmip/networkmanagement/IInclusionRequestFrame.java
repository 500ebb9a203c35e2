package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;

/**
 * An inclusion request of a joining device.
 */
public interface IInclusionRequestFrame extends IHomeMaticIPFrame {

    byte[] getSGTIN();

    byte[] getNonce();

    byte[] getJoiningDeviceOTK();

    int getManufacturerFirmwareVersion();
}
