package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointAllKeysExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;

import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * The operations a persistence provider offers for access points, devices and their (pending) configurations
 */
public interface IPersistenceOperations {

	/**
	 * Loads all stored access points into the access point map.
	 */
	public void loadAllAccessPoints();

	/**
	 * Loads the stored access point and all its stored devices.
	 *
	 * @param accessPointId the id of the access point
	 * @return a reply naming the primary access point id
	 */
	public JsonObject loadAccessPointWithDevices(String accessPointId);

	/**
	 * Loads all stored devices into the device map.
	 */
	public void loadAllDevices();

	/**
	 * @param device the device
	 * @return the stored data of the device, or fresh data if nothing is stored
	 */
	public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device);

	/**
	 * @param device the device
	 * @param fetchConfigOnly true if only the configuration is of interest
	 * @return the stored data of the device, or fresh data if nothing is stored
	 */
	public PersistentDevice loadSpecificDevice(ShareableHMIPDevice device, boolean fetchConfigOnly);

	/**
	 * Stores the device with its configuration.
	 *
	 * @param device the persistent device
	 */
	public void saveDevice(PersistentDevice device);

	/**
	 * Stores the current configuration values of a channel.
	 */
	public void saveDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters, boolean optimize);

	/**
	 * Stores configuration values of a channel that still have to be sent to the device.
	 */
	public void savePendingDeviceConfiguration(ShareableHMIPDevice device, int channelIndex, Map<String, Object> parameters, boolean optimize);

	/**
	 * @return the stored configuration of a channel, pending values included
	 */
	public JsonObject handleGetDeviceConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

	/**
	 * @return the pending configuration of a channel
	 */
	public JsonObject handleGetDevicePendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex);

	/**
	 * @return the stored configuration of a link, pending values included
	 */
	public JsonObject handleGetDeviceLinkConfigurationCommand(int channelIndex, PersistentDevice deviceConfiguration, LinkPartner linkPartner);

	/**
	 * Stores the current configuration values of a link.
	 */
	public void handleSaveDeviceLinkConfigurationCommand(ShareableHMIPDevice device, int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner, Map<String, Object> configParameters);

	/**
	 * Stores configuration values of a link that still have to be sent to the device.
	 */
	public void handleSaveDeviceLinkPendingConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters, boolean optimize);

	/**
	 * Adds a link with the default configuration.
	 */
	public void handleAddDeviceLinkCommand(ShareableHMIPDevice device, int channelIndex, PersistentDevice deviceConfiguration,
			LinkPartner linkPartner);

	/**
	 * Adds a link with the default configuration and the given pending configuration.
	 */
	public void handleAddDeviceLinkWithConfigurationCommand(ShareableHMIPDevice device, int channelIndex,
			PersistentDevice deviceConfiguration, LinkPartner linkPartner, Map<String, Object> configParameters);

	/**
	 * Removes the configuration of links that no longer exist.
	 */
	public void handleRemoveDeviceLinkCommand(int channelIndex, PersistentDevice persistentDevice, String linkPartnerID,
			int linkPartnerChannelIndex);

	/**
	 * Updates the listener mode of the device from the values of BURST_RX and PERMANENT_FULL_RX.
	 */
	public void updateListenerModeByParameter(HMIPDevice device, Map<String, Object> values, boolean notify);

	/**
	 * Stores the network (or backbone) key exchange data of an access point.
	 */
	public void saveNetworkKeyExchangeData(String accessPointId, AccessPointNetworkKeyExchangeDTO keyExchangeDTO, boolean backbone);

	/**
	 * @return the stored network (or backbone) key exchange data of an access point
	 */
	public AccessPointNetworkKeyExchangeDTO loadNetworkKeyExchangeData(String accessPointId, boolean backbone);

	/**
	 * @return the stored network and backbone key exchange data of an access point
	 */
	public AccessPointAllKeysExchangeDTO loadAllKeyExchangeData(String accessPointId);

	/**
	 * Stores the access point black list.
	 */
	public void saveAccessPointBlackList();
}
