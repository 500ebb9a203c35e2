package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Configuration frame. Payload: [0] channel, [1] request type, then the content of the request type.
 * The link partner fields are shared by the request types that name a link partner; a link partner
 * address is written as its serialized bytes ({@link LinkPartnerAddress#getSerialData()}).
 */
public class ConfigurationFrame extends MacFrame {

    private byte channelNumber;
    private ConfigurationRequestType requestType;
    private LinkPartnerAddress linkPartnerAddress = LinkPartnerAddress.getDeviceConfigurationLinkPartner();
    private byte linkPartnerChannelNumber;
    private byte parameterListNumber;
    private byte[] content = new byte[0];

    public ConfigurationFrame(ApplicationHeader header) {
        this(header, null);
    }

    protected ConfigurationFrame(ApplicationHeader header, ConfigurationRequestType requestType) {
        super(header);
        this.requestType = requestType;
    }

    public byte getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(byte channelNumber) {
        this.channelNumber = channelNumber;
    }

    public LinkPartnerAddress getLinkPartnerAddress() {
        return linkPartnerAddress;
    }

    public void setLinkPartnerAddress(LinkPartnerAddress linkPartnerAddress) {
        this.linkPartnerAddress = linkPartnerAddress;
    }

    public byte getLinkPartnerChannelNumber() {
        return linkPartnerChannelNumber;
    }

    public void setLinkPartnerChannelNumber(byte linkPartnerChannelNumber) {
        this.linkPartnerChannelNumber = linkPartnerChannelNumber;
    }

    public byte getParameterListNumber() {
        return parameterListNumber;
    }

    public void setParameterListNumber(byte parameterListNumber) {
        this.parameterListNumber = parameterListNumber;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        bb.put(channelNumber);
        bb.put(requestType.getValue());
        writeContent(bb);
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        requireLength(payload, 2);
        channelNumber = payload[0];
        requestType = ConfigurationRequestType.getByValue(payload[1]);
        readContent(payload, 2);
    }

    /**
     * Writes the content after channel and request type.
     */
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(content);
    }

    /**
     * Reads the content that starts at {@code index}.
     */
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        content = ByteArrayUtils.readToEnd(payload, index);
    }

    /** Writes link partner address, link partner channel and parameter list number. */
    protected void writeLinkPartnerParameterList(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(linkPartnerAddress.getSerialData());
        bb.put(linkPartnerChannelNumber);
        bb.put(parameterListNumber);
    }

    /** Reads link partner address, link partner channel and parameter list number; returns the next index. */
    protected int readLinkPartnerParameterList(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerAddress(payload, index);
        requireLength(payload, next + 2);
        linkPartnerChannelNumber = payload[next++];
        parameterListNumber = payload[next++];
        return next;
    }

    /** Reads the link partner address; returns the next index. */
    protected int readLinkPartnerAddress(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        linkPartnerAddress = LinkPartnerAddress.parse(payload, index);
        return index + linkPartnerAddress.getAddress().length;
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION;
    }
}
