/*
 * Builds and parses one page of the link partner list: a last partner number byte whose bit 7
 * flags the final page, then fixed four byte entries of a three byte address and a channel number.
 * writeContent checks and writes each ConfigurationLinkPartner, and readContent rebuilds the list
 * from the payload.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.nio.ByteBuffer;

/**
 * Link partners a device reports. Content: [1] last partner number (bit 7 set in the last frame), then per partner [3] address, [1] channel.
 */
public class ResponseLinkPartnerListFrame extends ConfigurationFrame {

    /**
     * Each entry is ADDRESS_LENGTH address bytes plus one channel byte, so only three byte
     * addresses fit this list.
     */
    private static final int ENTRY_LENGTH = 4;
    private static final int ADDRESS_LENGTH = 3;

    private byte lastPartnerNumber;
    private List<ConfigurationLinkPartner> configuredLinkPartners = new ArrayList<>();

    public byte getLastPartnerNumber() {
        return lastPartnerNumber;
    }

    public void setLastPartnerNumber(byte lastPartnerNumber) {
        this.lastPartnerNumber = lastPartnerNumber;
    }

    /** @return whether this is the last frame of the link partner list */
    public boolean isEndReached() {
        // Tests bit 7 only: 0x85 gives true, 0x05 gives false.
        return (lastPartnerNumber & 0x80) != 0;
    }

    public List<ConfigurationLinkPartner> getConfiguredLinkPartners() {
        return configuredLinkPartners;
    }

    public void setConfiguredLinkPartners(List<ConfigurationLinkPartner> configuredLinkPartners) {
        this.configuredLinkPartners = configuredLinkPartners;
    }

    public ResponseLinkPartnerListFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.RESPONSE_LINK_PARTNER_LIST);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(lastPartnerNumber);
        for (ConfigurationLinkPartner partner : configuredLinkPartners) {
            // The address length is checked against ADDRESS_LENGTH because the reader slices the
            // content into fixed four byte entries.
            ByteArrayUtils.validateParameterLength(partner.getAddress(), ADDRESS_LENGTH, "Link partner address");
            bb.put(partner.getAddress());
            bb.put(partner.getLinkPartnerChannelNumber());
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, index + 1);
        lastPartnerNumber = payload[index];
        int next = index + 1;
        // Entries after the first byte must fill whole four byte slots: with index 1, a 10 byte
        // payload leaves 8 bytes and yields two entries at 2..5 and 6..9, while 9 bytes would
        // throw.
        if ((payload.length - next) % ENTRY_LENGTH != 0) {
            throw new InvalidParameterLengthException("Link partner entries must be 4 bytes each");
        }
        // A new list replaces the old one, so reading twice does not append entries.
        configuredLinkPartners = new ArrayList<>();
        for (; next < payload.length; next += ENTRY_LENGTH) {
            configuredLinkPartners.add(new ConfigurationLinkPartner(ByteArrayUtils.readBytes(payload, next, ADDRESS_LENGTH),
                    payload[next + ADDRESS_LENGTH]));
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_LINK_PARTNER_LIST;
    }
}
