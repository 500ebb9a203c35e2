/*
 * Holds the inclusion request, the address given to the joining device, its device local key and a
 * sequence number, so the adapter can build the accept itself. Like the other key-related
 * commands, it uses KEY_CALCULATION_TIMEOUT instead of the default timeout.
 */
package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.protocol.hmip.networkmanagement.AbstractInclusionRequestFrame;

/**
 * Lets the adapter build and send the inclusion accept for a joining device, secured with the
 * device local key.
 */
public class SendInclusionAcceptWithLocalKey extends AbstractCommand {

    private final AbstractInclusionRequestFrame inclusionRequest;
    private final byte[] newDeviceAddress;
    private final byte[] localKey;
    /**
     * Kept as a signed int; GetInclusionDataCommand reads a value of this kind as unsigned by
     * masking it with 0xFFFFFFFFL.
     */
    private final int sequenceNumber;

    public SendInclusionAcceptWithLocalKey(AbstractInclusionRequestFrame inclusionRequest, byte[] newDeviceAddress,
            byte[] localKey, int sequenceNumber) {
        // A null key or address is not rejected here.
        super(CommunicationAdapterCommandType.SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY, KEY_CALCULATION_TIMEOUT, false);
        this.inclusionRequest = inclusionRequest;
        this.newDeviceAddress = newDeviceAddress;
        this.localKey = localKey;
        this.sequenceNumber = sequenceNumber;
    }

    public AbstractInclusionRequestFrame getInclusionRequest() {
        return inclusionRequest;
    }

    public byte[] getNewDeviceAddress() {
        return newDeviceAddress;
    }

    public byte[] getLocalKey() {
        return localKey;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
