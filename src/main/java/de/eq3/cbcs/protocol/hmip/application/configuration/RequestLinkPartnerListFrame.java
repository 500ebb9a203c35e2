/*
 * Builds and parses the request-link-partner-list frame, whose content is a single start index
 * byte written by writeContent and restored by readContent.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Requests the link partners of a channel. Content: [1] index of the first link partner to report.
 */
public class RequestLinkPartnerListFrame extends ConfigurationFrame {

    /**
     * Stays 0 until setLinkPartnerListStartIndex is called, so a fresh frame asks from index 0.
     */
    private byte linkPartnerListStartIndex;

    public void setLinkPartnerListStartIndex(byte linkPartnerListStartIndex) {
        this.linkPartnerListStartIndex = linkPartnerListStartIndex;
    }

    public RequestLinkPartnerListFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REQUEST_LINK_PARTNER_LIST);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // Written as a raw byte, so an index above 127 set as a negative byte goes out unchanged.
        bb.put(linkPartnerListStartIndex);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // One byte at index is required; bytes beyond it are ignored.
        requireLength(payload, index + 1);
        linkPartnerListStartIndex = payload[index];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_LINK_PARTNER_LIST;
    }
}
