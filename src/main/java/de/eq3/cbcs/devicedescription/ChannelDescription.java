/*
 * Pairs a channel index with its channel type and keeps a name and a hidden flag.
 */
package de.eq3.cbcs.devicedescription;

/**
 * A channel of a device description: its index and its channel type.
 */
public class ChannelDescription {

    private final ChannelTypeDescription channelTypeDescription;
    private final boolean hidden;
    private final String name;
    private final int index;

    public ChannelDescription(ChannelTypeDescription channelTypeDescription, boolean hidden, String name, int index) {
        this.channelTypeDescription = channelTypeDescription;
        this.hidden = hidden;
        this.name = name;
        this.index = index;
    }

    public ChannelTypeDescription getChannelTypeDescription() {
        return channelTypeDescription;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        // The name and hidden flag have no getters and appear only here; the channel type is
        // printed through its own toString.
        return "ChannelDescription [index=" + index + ", name=" + name + ", hidden=" + hidden + ", type="
            + channelTypeDescription + "]";
    }
}
