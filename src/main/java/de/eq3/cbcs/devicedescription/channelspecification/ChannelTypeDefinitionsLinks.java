package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the link role, link types and link configuration parameter keys of every channel type definition, as read
 * by {@link ChannelTypeReader}.
 */
public final class ChannelTypeDefinitionsLinks {

    private static final ChannelTypeDefinitionsLinks INSTANCE = new ChannelTypeDefinitionsLinks();

    private volatile Map<ChannelTypeMapKey, ArrayList<String>> linkTypes = new HashMap<>();
    private volatile Map<ChannelTypeMapKey, String> linkRoles = new HashMap<>();
    private volatile Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> linkConfiguration = new HashMap<>();

    private ChannelTypeDefinitionsLinks() {
    }

    public static ChannelTypeDefinitionsLinks get() {
        return INSTANCE;
    }

    public void setLinkTypes(Map<ChannelTypeMapKey, ArrayList<String>> linkTypes) {
        this.linkTypes = linkTypes;
    }

    public void setLinkRoles(Map<ChannelTypeMapKey, String> linkRoles) {
        this.linkRoles = linkRoles;
    }

    public void setLinkConfiguration(Map<ChannelTypeMapKey, ArrayList<ParameterMapKey>> linkConfiguration) {
        this.linkConfiguration = linkConfiguration;
    }

    /** @return the link type names of the channel type, or null if it has none */
    public ArrayList<String> getLinkTypes(ChannelTypeMapKey key) {
        return linkTypes.get(key);
    }

    /** @return the link role name of the channel type, or null if the channel type is unknown */
    public String getLinkRole(ChannelTypeMapKey key) {
        return linkRoles.get(key);
    }

    /** @return the link configuration parameter keys of the channel type, or null if it has none */
    public ArrayList<ParameterMapKey> getLinkConfiguration(ChannelTypeMapKey key) {
        return linkConfiguration.get(key);
    }
}
