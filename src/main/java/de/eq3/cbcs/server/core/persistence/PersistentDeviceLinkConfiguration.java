package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.LinkPartner;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration values of one link: channel of the device and link partner. Two link configurations are equal if
 * they belong to the same channel and link partner.
 */
public class PersistentDeviceLinkConfiguration {

	private int channelIndex;

	private LinkPartner linkPartner;

	private HashMap<String, Object> configurationValues;

	private PersistentDeviceLinkConfiguration() {
		// for deserialization
	}

	/**
	 * @param channel the channel of the device
	 * @param channelIndex its index
	 * @param linkPartner the link partner
	 * @param setDefault true: start with the default values of the channel's link configuration description,
	 *            false: start empty
	 */
	public PersistentDeviceLinkConfiguration(IChannel channel, int channelIndex, LinkPartner linkPartner, boolean setDefault) {
		this.channelIndex = channelIndex;
		this.linkPartner = linkPartner;
		this.configurationValues = new HashMap<>();

		if (setDefault && channel != null && channel.getChannelDescription() != null
				&& channel.getChannelDescription().getChannelTypeDescription() != null) {
			ConfigurationDescription linkConfigurationDescription =
					channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
			if (linkConfigurationDescription != null) {
				for (ConfigurationParameter parameter : linkConfigurationDescription.getParameters()) {
					this.configurationValues.put(parameter.getName(), parameter.getDefaultValue());
				}
			}
		}
	}

	public int getChannelIndex() {
		return this.channelIndex;
	}

	public LinkPartner getLinkPartner() {
		return this.linkPartner;
	}

	/**
	 * @return the (live) configuration values
	 */
	public Map<String, Object> getConfigurationValues() {
		return this.configurationValues;
	}

	/**
	 * Puts the given values into the configuration; values not given stay as they are.
	 */
	public void setConfigurationValues(Map<String, Object> values) {
		this.configurationValues.putAll(values);
	}

	public void removeConfigurationValue(String parameterName) {
		this.configurationValues.remove(parameterName);
	}

	/**
	 * @return true if this configuration belongs to the given channel and link partner
	 */
	boolean isFor(int channelIndex, LinkPartner linkPartner) {
		return this.channelIndex == channelIndex && this.linkPartner != null && this.linkPartner.equals(linkPartner);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PersistentDeviceLinkConfiguration)) {
			return false;
		}
		PersistentDeviceLinkConfiguration other = (PersistentDeviceLinkConfiguration) obj;
		return other.isFor(this.channelIndex, this.linkPartner);
	}

	@Override
	public int hashCode() {
		return 31 * this.channelIndex + (this.linkPartner == null ? 0 : this.linkPartner.hashCode());
	}

	@Override
	public String toString() {
		return "PersistentDeviceLinkConfiguration [" + this.channelIndex + " -> " + this.linkPartner + " : " + this.configurationValues + "]";
	}
}
