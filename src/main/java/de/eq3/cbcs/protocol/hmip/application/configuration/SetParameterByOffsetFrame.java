/*
 * Builds and parses the set-parameter-by-offset frame: one offset byte followed by a run of
 * values, set together through setConfigurationParameters and read back as the offset plus the
 * remaining bytes.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import java.nio.ByteBuffer;

/**
 * Writes consecutive parameters. Content: [1] offset of the first parameter, [n] values.
 */
public class SetParameterByOffsetFrame extends ConfigurationFrame {

    private byte offset;
    /**
     * Starts empty, so only the offset is written until values are set.
     */
    private byte[] values = new byte[0];

    public void setConfigurationParameters(byte offset, byte[] values) {
        this.offset = offset;
        this.values = values;
    }

    public SetParameterByOffsetFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.SET_PARAMETER_BY_OFFSET);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        bb.put(offset);
        bb.put(values);
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The offset byte is required and the values may be empty; with three bytes from index,
        // offset is the first and values holds the next two.
        requireLength(payload, index + 1);
        offset = payload[index];
        values = ByteArrayUtils.readToEnd(payload, index + 1);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_OFFSET;
    }
}
