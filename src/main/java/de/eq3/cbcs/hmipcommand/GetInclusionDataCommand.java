package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionRequestFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * Asks the adapter (or the key server) for the data of the inclusion accept of a joining device:
 * the network key encrypted for the device, bound to its new address and sequence number.
 */
public class GetInclusionDataCommand extends AbstractCommand {

    private final AbstractInclusionRequestFrame inclusionRequest;
    private final byte[] newDeviceAddress;
    private final byte[] newBackboneDeviceAddress;
    private final int sequenceNumber;
    private final InclusionKeyMode inclusionKeyMode;
    private final byte[] localKey;

    public GetInclusionDataCommand(AbstractInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
            byte[] newBackboneDeviceAddress, int sequenceNumber, InclusionKeyMode inclusionKeyMode, byte[] localKey) {
        super(CommunicationAdapterCommandType.GET_INCLUSION_DATA, KEY_CALCULATION_TIMEOUT, true);
        this.inclusionRequest = inclusionRequest;
        this.newDeviceAddress = newDeviceAddress;
        this.newBackboneDeviceAddress = newBackboneDeviceAddress;
        this.sequenceNumber = sequenceNumber;
        this.inclusionKeyMode = inclusionKeyMode;
        this.localKey = localKey;
    }

    public AbstractInclusionRequestFrame getInclusionRequest() {
        return inclusionRequest;
    }

    public byte[] getNewDeviceAddress() {
        return newDeviceAddress;
    }

    public byte[] getNewBackboneDeviceAddress() {
        return newBackboneDeviceAddress;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /** @return the first backbone sequence number of the device, which starts with its radio sequence number */
    public long getBackboneSequenceNumber() {
        return sequenceNumber & 0xFFFFFFFFL;
    }

    public InclusionKeyMode getInclusionKeyMode() {
        return inclusionKeyMode;
    }

    public byte[] getLocalKey() {
        return localKey;
    }

    /** @return whether the accept data shall be secured with the device local key given */
    public boolean isLocalKeyAcceptDataRequested() {
        return inclusionKeyMode == InclusionKeyMode.VIA_DEVICE_LOCAL_KEY && localKey != null && localKey.length > 0;
    }
}
