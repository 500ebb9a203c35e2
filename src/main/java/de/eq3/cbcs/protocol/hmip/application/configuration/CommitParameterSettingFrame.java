/*
 * Fixes the configuration request type to COMMIT_PARAMETER_SETTING and adds no content, so the
 * payload that ConfigurationFrame builds is just the channel and request type bytes.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Ends and commits the parameter setting started before. No content.
 */
public class CommitParameterSettingFrame extends ConfigurationFrame {

    public CommitParameterSettingFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.COMMIT_PARAMETER_SETTING);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // no content
    }

    /**
     * Bytes after the request type are ignored when parsing.
     */
    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // no content
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_END;
    }
}
