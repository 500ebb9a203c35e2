/*
 * Represents the request-config-update configuration frame, which has no content after the request
 * type: both content methods do nothing, so only the inherited header and request type byte are
 * written or read.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A device asks for its pending configuration. No content.
 */
public class RequestConfigUpdateFrame extends ConfigurationFrame {

    public RequestConfigUpdateFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.REQUEST_CONFIG_UPDATE);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // no content
    }

    /**
     * Any payload bytes from index onward are ignored rather than rejected.
     */
    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // no content
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_REQUEST_CONFIG_UPDATE;
    }
}
