/*
 * Holds a device's configuration as a list of per-channel parameter maps, where each list position
 * is the channel's index in the device's channel list. The device constructor builds one map per
 * channel and can prefill it with the defaults from each channel type's configuration description.
 * The list constructor adopts an existing list instead. addChannelConfiguration and
 * addMissingChannelParameter extend the list from the same descriptions. The index-checked
 * setters, remover and getter read or change one channel map, and toString renders every map as
 * JSON.
 */
package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistentDeviceConfiguration {
	
	/**
	 * Position i belongs to channel i of the device, and every method that takes a channel index
	 * relies on this alignment.
	 */
	private final List<HashMap<String, Object>> configuration;
	
	private PersistentDeviceConfiguration() {
		configuration = new ArrayList<>();
	}
	
	/*
	 * initialization context:
	 * 	- setDefault true: every channel gets the default values of its configuration description.
	 * 	- setDefault false: every channel starts with an empty configuration
	 */
	public PersistentDeviceConfiguration(ShareableHMIPDevice device, boolean setDefault) {
		// Starts from an empty list so the loop below can append one map per channel in channel
		// order.
		this();
		
		List<IChannel> channels = device.getChannelList();
		
		for (int i=0;i<channels.size();i++) {
			
			ConfigurationDescription configurationDescription = channels.get(i).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();

			HashMap<String, Object> channelDefaultConfiguration = new HashMap<String, Object>();
			// The map is added even when the channel has no configuration description or defaults
			// are off, so list positions keep matching channel positions.
			configuration.add(channelDefaultConfiguration);
			
			if(configurationDescription != null && setDefault) {
				for(ConfigurationParameter parameter : configurationDescription.getParameters()) {
					channelDefaultConfiguration.put(parameter.getName(), parameter.getDefaultValue());
				}
			}
		}
	}

	public PersistentDeviceConfiguration(List<HashMap<String, Object>> deviceConfiguration) {
		// The given list becomes the backing store by plain assignment, so later changes made
		// through this object show up in the caller's list.
		this.configuration = deviceConfiguration;
	}
	
	public int getConfigurationSize() {
		return configuration.size();
	}
	
	public void addChannelConfiguration(ShareableHMIPDevice device, int channelIndex) {
		
		List<IChannel> channels = device.getChannelList();
		ConfigurationDescription configurationDescription = channels.get(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();

		HashMap<String, Object> channelDefaultConfiguration = new HashMap<String, Object>();
		// Appended at the end whatever channelIndex is, so callers must add channels in index
		// order to keep positions aligned; e.g. with 3 maps stored, the next call must be for
		// channel 3.
		configuration.add(channelDefaultConfiguration);
		
		if(configurationDescription != null) {
			for(ConfigurationParameter parameter : configurationDescription.getParameters()) {
				channelDefaultConfiguration.put(parameter.getName(), parameter.getDefaultValue());
			}
		}
	}
	
	public void addMissingChannelParameter(ShareableHMIPDevice device, int channelIndex) {
		
		List<IChannel> channels = device.getChannelList();
		ConfigurationDescription configurationDescription = channels.get(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();

		HashMap<String, Object> channelDefaultConfiguration = configuration.get(channelIndex);
		
		if(configurationDescription != null) {
			for(ConfigurationParameter parameter : configurationDescription.getParameters()) {
				// Only parameters absent from the stored map get their default, so values already
				// present stay untouched, including ones set to null.
				if(!channelDefaultConfiguration.containsKey(parameter.getName())) {
					channelDefaultConfiguration.put(parameter.getName(), parameter.getDefaultValue());
				}
			}
		}
	}
	
	public void setConfigurationValues(int channelIndex, Map<String, Object> map) throws InvalidChannelIndexException {
		// Only indexes at or past the end become InvalidChannelIndexException; e.g. with 2
		// channels, index 2 throws.
		if(configuration.size() <= channelIndex) {
			throw new InvalidChannelIndexException();
		}
		HashMap<String, Object> channelConfiguration = configuration.get(channelIndex);
		// Entries are merged into the channel map: named parameters are overwritten or added, and
		// all other stored parameters stay.
		for (String parameterName : map.keySet()) {
			channelConfiguration.put(parameterName, map.get(parameterName));
		}
	}
	
	public void removeConfigurationValue(int channelIndex, String parameterName) throws InvalidChannelIndexException {
		if(configuration.size() <= channelIndex) {
			throw new InvalidChannelIndexException();
		}
		HashMap<String, Object> channelConfiguration = configuration.get(channelIndex);
		channelConfiguration.remove(parameterName);
	}
	
	public JsonObject getConfigurationValues(int channelIndex) throws InvalidChannelIndexException {
		if(configuration.size() <= channelIndex) {
			throw new InvalidChannelIndexException();
		}
		// Wraps the stored channel map in a Vert.x JsonObject for the caller.
		return new JsonObject(configuration.get(channelIndex));
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("PersistentDeviceConfiguration [");
		for (int i=0;i<configuration.size();i++) {
			sb.append(" ").append(i).append(" : ").append(new JsonObject(configuration.get(i)).toString()).append(" ");
		}
		sb.append("]");
		return sb.toString();
	}
}
