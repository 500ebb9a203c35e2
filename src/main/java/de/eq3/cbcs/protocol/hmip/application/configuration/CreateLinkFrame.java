/*
 * Builds and parses the create-link configuration frame: writeContent emits the serialized link
 * partner address followed by additional data A, additional data B and the link partner operation
 * mode, and readContent reads the same layout back into the fields. The three single-byte fields
 * stay 0 until their setters are called.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Creates a link. Content: link partner address, [1] additional data A, [1] additional data B, [1] link partner operation mode.
 */
public class CreateLinkFrame extends ConfigurationFrame {

    private byte additionalDataA;
    private byte additionalDataB;

    public void setAdditionalDataA(byte additionalDataA) {
        this.additionalDataA = additionalDataA;
    }

    public void setAdditionalDataB(byte additionalDataB) {
        this.additionalDataB = additionalDataB;
    }

    private byte linkPartnerOperationMode;

    public void setLinkPartnerOperationMode(byte linkPartnerOperationMode) {
        this.linkPartnerOperationMode = linkPartnerOperationMode;
    }

    public CreateLinkFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.CREATE_LINK);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // The serialized address is the raw address bytes, so its length of 3, 4 or 16 bytes
        // follows from the address type.
        bb.put(getLinkPartnerAddress().getSerialData());
        bb.put(additionalDataA);
        bb.put(additionalDataB);
        bb.put(linkPartnerOperationMode);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerAddress(payload, index);
        // next is the index after the address; requiring next + 3 bytes keeps the reads at next,
        // next + 1 and next + 2 in bounds, so next 5 needs a payload of at least 8 bytes.
        requireLength(payload, next + 3);
        additionalDataA = payload[next++];
        additionalDataB = payload[next++];
        linkPartnerOperationMode = payload[next];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CREATE_LINK;
    }
}
