package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * What the persistence stores of a device: the device itself, its current and pending channel configuration and its
 * current and pending link configurations.
 */
public class PersistentDevice {

	private ShareableHMIPDevice device;

	private PersistentDeviceConfiguration configuration;

	private PersistentDeviceConfiguration pendingConfiguration;

	private List<PersistentDeviceLinkConfiguration> linkConfigurations;

	private List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations;

	protected PersistentDevice() {
		// for deserialization
	}

	/**
	 * Fresh data of a device without stored configuration: the current configuration holds the default values, the
	 * pending configuration and the link configurations are empty.
	 *
	 * @param device the device
	 */
	public PersistentDevice(ShareableHMIPDevice device) {
		this.device = device;
		this.configuration = new PersistentDeviceConfiguration(device, true);
		this.pendingConfiguration = new PersistentDeviceConfiguration(device, false);
		this.linkConfigurations = new ArrayList<>();
		this.pendingLinkConfigurations = new ArrayList<>();
	}

	/**
	 * A copy holding the same parts as the given one
	 */
	protected PersistentDevice(PersistentDevice persistentDevice) {
		this.device = persistentDevice.device;
		this.configuration = persistentDevice.configuration;
		this.pendingConfiguration = persistentDevice.pendingConfiguration;
		this.linkConfigurations = persistentDevice.linkConfigurations != null ? persistentDevice.linkConfigurations : new ArrayList<>();
		this.pendingLinkConfigurations =
				persistentDevice.pendingLinkConfigurations != null ? persistentDevice.pendingLinkConfigurations : new ArrayList<>();
	}

	public ShareableHMIPDevice getDevice() {
		return this.device;
	}

	public void setDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	public PersistentDeviceConfiguration getConfiguration() {
		return this.configuration;
	}

	public PersistentDeviceConfiguration getPendingConfiguration() {
		return this.pendingConfiguration;
	}

	public void setPendingConfiguration(PersistentDeviceConfiguration pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	public List<PersistentDeviceLinkConfiguration> getLinkConfigurations() {
		return this.linkConfigurations;
	}

	public void setLinkConfigurations(List<PersistentDeviceLinkConfiguration> linkConfigurations) {
		this.linkConfigurations = linkConfigurations;
	}

	public List<PersistentDeviceLinkConfiguration> getPendingLinkConfigurations() {
		return this.pendingLinkConfigurations;
	}

	public void setPendingLinkConfigurations(List<PersistentDeviceLinkConfiguration> pendingLinkConfigurations) {
		this.pendingLinkConfigurations = pendingLinkConfigurations;
	}

	/**
	 * @return the current configuration of the link or null
	 */
	public PersistentDeviceLinkConfiguration getLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(this.linkConfigurations, channelIndex, linkPartner);
	}

	/**
	 * @return the pending configuration of the link or null
	 */
	public PersistentDeviceLinkConfiguration getPendingLinkConfiguration(int channelIndex, LinkPartner linkPartner) {
		return find(this.pendingLinkConfigurations, channelIndex, linkPartner);
	}

	private static PersistentDeviceLinkConfiguration find(List<PersistentDeviceLinkConfiguration> linkConfigurations, int channelIndex,
			LinkPartner linkPartner) {
		for (PersistentDeviceLinkConfiguration linkConfiguration : linkConfigurations) {
			if (linkConfiguration.isFor(channelIndex, linkPartner)) {
				return linkConfiguration;
			}
		}
		return null;
	}
}
