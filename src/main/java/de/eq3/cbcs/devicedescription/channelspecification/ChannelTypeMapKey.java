/*
 * Immutable key that pairs a channel type name with a definition version, so one map can hold
 * several versions of the same channel type side by side.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Objects;

/**
 * Key of a channel type definition: the channel type's name and the version of its definition.
 */
public class ChannelTypeMapKey {

    private final String channelTypeName;
    private final String channelTypeVersion;

    public ChannelTypeMapKey(String channelTypeName, String channelTypeVersion) {
        this.channelTypeName = channelTypeName;
        this.channelTypeVersion = channelTypeVersion;
    }

    public String getChannelTypeName() {
        return channelTypeName;
    }

    public String getChannelTypeVersion() {
        return channelTypeVersion;
    }

    @Override
    public int hashCode() {
        // hashCode and equals use the same two fields, which keeps the hash map contract. Either
        // field may be null, because Objects.hash and Objects.equals accept null.
        return Objects.hash(channelTypeName, channelTypeVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChannelTypeMapKey)) {
            return false;
        }
        ChannelTypeMapKey other = (ChannelTypeMapKey) obj;
        return Objects.equals(channelTypeName, other.channelTypeName)
            && Objects.equals(channelTypeVersion, other.channelTypeVersion);
    }

    @Override
    public String toString() {
        // Joins the name, " v" and the version, e.g. name A with version 2 prints "A v2". A null
        // field prints as "null".
        return channelTypeName + " v" + channelTypeVersion;
    }
}
