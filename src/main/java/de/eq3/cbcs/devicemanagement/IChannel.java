package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;

import java.util.List;

/**
 * Common interface for the channels of a device
 */
public interface IChannel {

    /**
     * @return the description of this channel
     */
    public ChannelDescription getChannelDescription();

    /**
     * Returns the state parameter of this channel's description with the given name
     *
     * @param name parameter name
     * @return the parameter or null if the channel has no such state parameter
     */
    public StateParameter getStateParameter(String name);

    /**
     * Returns the configuration parameter of this channel's description with the given name
     *
     * @param name parameter name
     * @return the parameter or null if the channel has no such configuration parameter
     */
    public ConfigurationParameter getConfigurationParameter(String name);

    /**
     * @param name parameter name
     * @return the last value of the state parameter or null if none was received yet
     */
    public IParameterValue getParameterValue(String name);

    /**
     * Stores a new value of a state parameter
     *
     * @param name parameter name
     * @param timestamp receive timestamp in milliseconds
     * @param value the logical value
     */
    public void setParameterValue(String name, long timestamp, Object value);

    /**
     * Forgets all stored state parameter values
     */
    public void resetParameterValues();

    /**
     * @return the (live) list of the link partners of this channel
     */
    public List<LinkPartner> getLinkPartners();

    /**
     * @param linkPartnerID the id of the link partner device
     * @param channelIndex the channel index on the link partner device
     * @return the link partner or null if the channel has no such link partner
     */
    public LinkPartner getLinkPartner(String linkPartnerID, int channelIndex);

    /**
     * Adds a link partner if it is not known yet
     *
     * @param linkPartner the link partner
     * @return true if the link partner was added, false if it was already known
     */
    public boolean addLinkPartner(LinkPartner linkPartner);
}
