/*
 * Models one device channel: it looks up state and configuration parameter definitions through its
 * channel description, keeps the latest value of each parameter by name, and holds a list of link
 * partners. Parameter values sit in a concurrent map and link partners in a copy-on-write list, so
 * reads can run alongside writes from other threads; only addLinkPartner is synchronized. The
 * lookups return null when the description or a nested part is missing, rather than throwing.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel of a HmIP device: its description, the last values of its state parameters and its link partners
 */
public class HMIPChannel implements IChannel {

    private ChannelDescription channelDescription;

    /**
     * Keyed by parameter name; a later set for the same name replaces the earlier value.
     */
    private final Map<String, IParameterValue> parameterValues = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lets getLinkPartner iterate without locking while partners are added; each add
     * copies the backing array.
     */
    private final List<LinkPartner> linkPartners = new CopyOnWriteArrayList<>();

    public HMIPChannel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return this.channelDescription;
    }

    public void setChannelDescription(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public StateParameter getStateParameter(String name) {
        // Any level of the description chain may be null, and any missing level makes the
        // parameter unknown, so null is returned.
        if (this.channelDescription == null || this.channelDescription.getChannelTypeDescription() == null) {
            return null;
        }
        StateDescription stateDescription = this.channelDescription.getChannelTypeDescription().getStateDescription();
        if (stateDescription == null) {
            return null;
        }
        return stateDescription.getParameter(name);
    }

    @Override
    public ConfigurationParameter getConfigurationParameter(String name) {
        if (this.channelDescription == null || this.channelDescription.getChannelTypeDescription() == null) {
            return null;
        }
        ConfigurationDescription configurationDescription =
                this.channelDescription.getChannelTypeDescription().getConfigurationDescription();
        if (configurationDescription == null) {
            return null;
        }
        return configurationDescription.getParameter(name);
    }

    @Override
    public IParameterValue getParameterValue(String name) {
        return this.parameterValues.get(name);
    }

    @Override
    public void setParameterValue(String name, long timestamp, Object value) {
        // a new value object each time: callers compare the value they read before with the new one
        this.parameterValues.put(name, new ParameterValue(timestamp, value));
    }

    @Override
    public void resetParameterValues() {
        this.parameterValues.clear();
    }

    /**
     * @return the stored state parameter values by parameter name
     */
    public Map<String, IParameterValue> getParameterValues() {
        // Returns the live map, not a copy, so changes made through it act on this channel
        // directly.
        return this.parameterValues;
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return this.linkPartners;
    }

    @Override
    public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex) {
        for (LinkPartner linkPartner : this.linkPartners) {
            // Matches on ID and channel index, the same fields LinkPartner.equals compares;
            // partners without an ID are skipped, and a null linkPartnerID argument never matches.
            if (linkPartner.getChannelIndex() == channelIndex && linkPartner.getLinkPartnerID() != null
                    && linkPartner.getLinkPartnerID().equals(linkPartnerID)) {
                return linkPartner;
            }
        }
        return null;
    }

    @Override
    public synchronized boolean addLinkPartner(LinkPartner linkPartner) {
        // contains and add are separate steps, so the lock keeps two concurrent calls from both
        // adding an equal partner; a duplicate returns false.
        if (this.linkPartners.contains(linkPartner)) {
            return false;
        }
        return this.linkPartners.add(linkPartner);
    }

    /**
     * An immutable parameter value
     */
    private static final class ParameterValue implements IParameterValue {

        private final long timestamp;

        private final Object value;

        private ParameterValue(long timestamp, Object value) {
            this.timestamp = timestamp;
            this.value = value;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        @Override
        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public String toString() {
            // Renders as value@timestamp, e.g. 21.5@1000; a null value prints as null.
            return String.valueOf(this.value) + "@" + this.timestamp;
        }
    }
}
