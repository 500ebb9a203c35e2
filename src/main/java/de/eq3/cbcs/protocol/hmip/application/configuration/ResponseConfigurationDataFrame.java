/*
 * Builds and parses the configuration-data response: after the inherited link partner address,
 * channel and parameter list fields come the last parameter id and then index/value pairs stored
 * as ConfigurationData entries. writeContent and readContent walk the same layout in the same
 * order.
 */
package de.eq3.cbcs.protocol.hmip.application.configuration;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Configuration data a device reports. Content: link partner address, [1] link partner channel, [1] parameter list, [1] last parameter id, pairs of [1] index, [1] value.
 */
public class ResponseConfigurationDataFrame extends ConfigurationFrame {

    private byte lastParameterID;

    public byte getLastParameterID() {
        return lastParameterID;
    }

    public void setLastParameterID(byte lastParameterID) {
        this.lastParameterID = lastParameterID;
    }

    /**
     * Starts empty, so a frame written without setting it carries only the leading fields and the
     * last parameter id.
     */
    private ConfigurationData[] configurationParameters = new ConfigurationData[0];

    public ConfigurationData[] getConfigurationParameters() {
        return configurationParameters;
    }

    public void setConfigurationParameters(ConfigurationData[] configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public ResponseConfigurationDataFrame(ApplicationHeader header) {
        super(header, ConfigurationRequestType.RESPONSE_CONFIGURATION_DATA);
    }

    @Override
    protected void writeContent(ByteBuffer bb) throws InvalidParameterLengthException {
        writeLinkPartnerParameterList(bb);
        bb.put(lastParameterID);
        for (ConfigurationData data : configurationParameters) {
            bb.put(data.getIndex());
            bb.put(data.getValue());
        }
    }

    @Override
    protected void readContent(byte[] payload, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = readLinkPartnerParameterList(payload, index);
        // The last parameter id byte must exist; the pairs after it may be absent.
        requireLength(payload, next + 1);
        lastParameterID = payload[next++];
        // Everything after the last parameter id must split into pairs: with next at 7 after the
        // id, a 13 byte payload gives 3 pairs at 7/8, 9/10 and 11/12, while a 12 byte payload
        // throws.
        if ((payload.length - next) % 2 != 0) {
            throw new InvalidParameterLengthException("Configuration parameters must come in index/value pairs");
        }
        configurationParameters = new ConfigurationData[(payload.length - next) / 2];
        for (int i = 0; i < configurationParameters.length; i++) {
            configurationParameters[i] = new ConfigurationData(payload[next + 2 * i], payload[next + 2 * i + 1]);
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_APP_CONFIGURATION_RESPONSE_CONFIGURATION_DATA;
    }
}
