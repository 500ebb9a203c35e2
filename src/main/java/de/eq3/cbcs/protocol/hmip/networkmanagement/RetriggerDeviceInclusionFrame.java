/*
 * Carries, as the whole payload, the 12-byte SGTIN of a device whose inclusion should be triggered
 * again. A frame built from a source address goes to the all-devices multicast address. A received
 * frame gets its SGTIN through setPayload, and getPayload checks the length before handing the
 * array out.
 */
package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

/**
 * Asks the access point to repeat a device inclusion. Payload: [12] SGTIN of the device.
 */
public class RetriggerDeviceInclusionFrame extends MacFrame {

    /**
     * Starts as 12 zero bytes. setSGTIN stores any array as given, so a wrong length is only
     * caught in getPayload.
     */
    private byte[] sgtin = new byte[AbstractInclusionRequestFrame.SGTIN_LENGTH];

    public RetriggerDeviceInclusionFrame(NetworkManagementHeader header) {
        super(header);
    }

    public RetriggerDeviceInclusionFrame(byte[] source) {
        super(new NetworkManagementHeader(source, MacHeader.MULTICAST_ADDRESS_ALL_DEVICES,
                NetworkManagementFrameType.RETRIGGER_DEVICE_INCLUSION));
    }

    public byte[] getSGTIN() {
        return sgtin;
    }

    public void setSGTIN(byte[] sgtin) {
        this.sgtin = sgtin;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteArrayUtils.validateParameterLength(sgtin, AbstractInclusionRequestFrame.SGTIN_LENGTH, "SGTIN");
        // Returns the field itself, not a copy, so a caller changing the array changes this
        // frame's payload.
        return sgtin;
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        sgtin = readBytes(payload, 0, AbstractInclusionRequestFrame.SGTIN_LENGTH);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_NM_RETRIGGER_DEVICE_INCLUSION;
    }
}
