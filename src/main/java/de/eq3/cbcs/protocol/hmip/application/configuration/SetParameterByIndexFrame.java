/*
 * Builds and parses the set-parameter-by-index frame, whose whole content is index/value pairs:
 * writeContent emits each ConfigurationData as index then value, and readContent splits the
 * remaining payload into the same pairs.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Writes parameters by index. Content: pairs of [1] index, [1] value.
 */
public class SetParameterByIndexFrame extends ConfigurationFrame {

    /**
     * Starts empty, so an unset frame writes no content at all.
     */
    private ConfigurationData[] configurationParameters = new ConfigurationData[0];

    public ConfigurationData[] getConfigurationParameters() {
        return configurationParameters;
    }

    public void setConfigurationParameters(ConfigurationData[] configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public SetParameterByIndexFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.SET_PARAMETER_BY_INDEX);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        for (ConfigurationData data : configurationParameters) {
            bb.put(data.getIndex());
            bb.put(data.getValue());
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = index;
        // There is no leading byte, so all bytes from index must pair up; a payload ending at
        // index gives an empty array.
        if ((payload.length - next) % 2 != 0) {
            throw new InvalidParameterLengthException("Configuration parameters must come in index/value pairs");
        }
        configurationParameters = new ConfigurationData[(payload.length - next) / 2];
        // Pair i sits at next + 2i and next + 2i + 1, so with index 3 pair 1 uses bytes 5 and 6.
        for (int i = 0; i < configurationParameters.length; i++) {
            configurationParameters[i] = new ConfigurationData(payload[next + 2 * i], payload[next + 2 * i + 1]);
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_SET_PARAMETER_BY_INDEX;
    }
}
