package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state parameter keys of every channel type definition, as read by {@link ChannelTypeReader}.
 */
public final class ChannelTypeDefinitionsState {

    private static final ChannelTypeDefinitionsState INSTANCE = new ChannelTypeDefinitionsState();

    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitions = new HashMap<>();

    private ChannelTypeDefinitionsState() {
    }

    public static ChannelTypeDefinitionsState get() {
        return INSTANCE;
    }

    public void setChannelTypeDefinitions(Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> channelTypeDefinitions) {
        this.channelTypeDefinitions = channelTypeDefinitions;
    }

    /** @return the state parameter keys of the channel type, or null if the channel type has no state parameters */
    public ArrayList<ParameterMapKey> getParameterKeys(ChannelTypeMapKey key) {
        return channelTypeDefinitions.get(key);
    }
}
