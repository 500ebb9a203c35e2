package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the configuration parameter keys of every channel type definition, as read by {@link ChannelTypeReader}.
 */
public final class ChannelTypeDefinitionsConfiguration {

    private static final ChannelTypeDefinitionsConfiguration INSTANCE = new ChannelTypeDefinitionsConfiguration();

    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitions = new HashMap<>();

    private ChannelTypeDefinitionsConfiguration() {
    }

    public static ChannelTypeDefinitionsConfiguration get() {
        return INSTANCE;
    }

    public void setChannelTypeDefinitions(Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitions) {
        this.channelTypeDefinitions = channelTypeDefinitions;
    }

    /** @return the configuration parameter keys of the channel type, or null if the channel type has no configuration parameters */
    public ArrayList<ParameterMapKey> getParameterKeys(ChannelTypeMapKey key) {
        return channelTypeDefinitions.get(key);
    }
}
