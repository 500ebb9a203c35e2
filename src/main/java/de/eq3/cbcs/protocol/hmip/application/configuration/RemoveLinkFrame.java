/*
 * Builds and parses the remove-link configuration frame: writeContent emits the serialized link
 * partner address and then additional data A and B, and readContent reads that layout back. It is
 * the create-link layout without the operation mode byte, and both data bytes stay 0 until set.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Removes a link. Content: link partner address, [1] additional data A, [1] additional data B.
 */
public class RemoveLinkFrame extends ConfigurationFrame {

    private byte additionalDataA;
    private byte additionalDataB;

    public void setAdditionalDataA(byte additionalDataA) {
        this.additionalDataA = additionalDataA;
    }

    public void setAdditionalDataB(byte additionalDataB) {
        this.additionalDataB = additionalDataB;
    }

    public RemoveLinkFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REMOVE_LINK);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(getLinkPartnerAddress().getSerialData());
        bb.put(additionalDataA);
        bb.put(additionalDataB);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerAddress(payload, index);
        // The reads at next and next + 1 need a payload of at least next + 2 bytes; bytes past
        // that are ignored.
        requireLength(payload, next + 2);
        additionalDataA = payload[next++];
        additionalDataB = payload[next];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REMOVE_LINK;
    }
}
