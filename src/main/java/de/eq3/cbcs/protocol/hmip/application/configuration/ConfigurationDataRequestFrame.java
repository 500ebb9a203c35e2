/*
 * Builds and parses a configuration data request. ConfigurationFrame writes the channel and
 * request type; this class adds the shared link partner fields and one parameter id byte after
 * them, and reads them back in the same order.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Requests configuration data. Content: link partner address, [1] link partner channel, [1] parameter list, [1] first parameter id.
 */
public class ConfigurationDataRequestFrame extends ConfigurationFrame {

    private byte parameterId;

    public byte getParameterId() {
        return parameterId;
    }

    public void setParameterId(byte parameterId) {
        this.parameterId = parameterId;
    }

    public ConfigurationDataRequestFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.CONFIGURATION_DATA_REQUEST);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        // The parameter id must follow the parameter list number, because readContent looks for it
        // there.
        writeLinkPartnerParameterList(bb);
        bb.put(parameterId);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerParameterList(payload, index);
        // With a link partner address of n bytes, readLinkPartnerParameterList returns n + 4, so
        // the parameter id sits at that index and the payload needs n + 5 bytes.
        requireLength(payload, next + 1);
        parameterId = payload[next];
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_CONFIGURATION_DATA_REQUEST;
    }
}
