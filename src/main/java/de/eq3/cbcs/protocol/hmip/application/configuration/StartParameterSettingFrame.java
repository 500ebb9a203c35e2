/*
 * Builds and parses the start-parameter-setting frame: the inherited link partner address, channel
 * and parameter list fields, then one operation mode byte, written and read in that order.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Starts writing a parameter list. Content: link partner address, [1] link partner channel, [1] parameter list, [1] link partner operation mode.
 */
public class StartParameterSettingFrame extends ConfigurationFrame {

    /**
     * Stays 0 until setLinkPartnerOperationMode is called.
     */
    private byte linkPartnerOperationMode;

    public void setLinkPartnerOperationMode(byte linkPartnerOperationMode) {
        this.linkPartnerOperationMode = linkPartnerOperationMode;
    }

    public StartParameterSettingFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.START_PARAMETER_SETTING);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        writeLinkPartnerParameterList(bb);
        bb.put(linkPartnerOperationMode);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerParameterList(payload, index);
        // next is the index after the parameter list field; one more byte must exist for the mode,
        // and bytes after it are ignored.
        requireLength(payload, next + 1);
        linkPartnerOperationMode = payload[next];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING;
    }
}
