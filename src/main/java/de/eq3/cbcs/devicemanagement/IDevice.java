package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

/**
 * Common interface for all devices
 *
 */
public interface IDevice {

	/**
	 * Returns unique identifier for this device.
	 *
	 * @return
	 */
	public String getID();

	/**
	 * Returns the access point with which this device is registered on.
	 *
	 * @return IAccessPoint
	 */
	public IAccessPoint getAccessPoint();

	/**
	 * Sets the access point on which the Device is registered.
	 *
	 * @param adapter - IAccessPoint on which the Device is reachable.
	 */
	public void setAccessPoint(IAccessPoint adapter);

	/**
	 * Gets the inclusion state of the device.
	 *
	 * @return InclusionState
	 */
	public InclusionState getInclusionState();

	/**
	 * Sets the inclusion state of the IDevice. Use the provided InclusionState enum
	 *
	 * @param inclusionState
	 */
	public void setInclusionState(InclusionState inclusionState);

	/**
	 * Get's the current Inclusion Process State
	 *
	 * @return The current Inclusion Process State
	 */
	public InclusionProcessState getInclusionProcessState();

	/**
	 * Set the current Inclusion Process State
	 *
	 * @param inclusionProcessState the current Inclusion Process State
	 */
	public void setInclusionProcessState(InclusionProcessState inclusionProcessState);

	/**
	 * Gets the address of the IDevice.
	 *
	 * @return String
	 */
	public String getAddress();

	/**
	 * Returns a list of Channels.
	 *
	 * @return ArrayList<IChannel>
	 */
	public ArrayList<IChannel> getChannelList();

	/**
	 * This function returns the channel specified by the index.
	 *
	 * @param channelIndex - index of the channel
	 * @return Channel
	 */
	public IChannel getChannel(int channelIndex);

	/**
	 * This function returns the device type of the current device
	 *
	 * @return DeviceType
	 */
	public DeviceType getDeviceType();

	/**
	 * This function return the current listener mode of the device
	 *
	 * @return The current listener mode
	 */
	public ListenerMode getListenerMode();

	/**
	 * Set the current listener mode of the device
	 *
	 * @param listenerMode Listener mode
	 */
	public void setListenerMode(ListenerMode listenerMode);

	/**
	 * Returns the listener mode the device was created with
	 *
	 * @return
	 */
	public ListenerMode getInclusionListenerMode();

	/**
	 * Gets the 1 Byte long TelegramCounter of the IDevice
	 *
	 * @return byte
	 */
	public byte getTelegramCounter();

	/**
	 * Returns the DeviceDescription of the current device
	 *
	 * @return DeviceDescription
	 */
	public IDeviceDescription getDeviceDescription();

	/**
	 * Gets the firmwareVersion of the IDevice.
	 *
	 * @return int
	 */
	public int getFirmwareVersion();

	/**
	 * Setzt die FirmwareVersion des IDevices
	 *
	 * @param firmwareVersion
	 */
	public void setFirmwareVersion(int firmwareVersion);

	/**
	 * Gets the available firmware version
	 *
	 * @return
	 */
	public int getAvailableFirmwareVersion();

	/**
	 * Get the device update state
	 *
	 * @return
	 */
	public HMIPDeviceFirmwareUpdateState getUpdateState();

	/**
	 * Get the current live update state of the device
	 *
	 * @return
	 */
	public HMIPDeviceFirmwareLiveUpdateState getLiveUpdateState();

	/**
	 * Get the live server update state of the device
	 *
	 * @return
	 */
	public HMIPDeviceFirmwareLiveUpdateState getLiveServerUpdateState();

	/**
	 * Indicates if there is any configuration transmission in queue
	 *
	 * @return True if any config transmission is needed
	 */
	public boolean isDeviceConfigPending();

	/**
	 * Set the config pending status
	 *
	 * @param configPending Boolean status to set
	 */
	public void setDeviceConfigPending(boolean configPending);

	/**
	 * Indicates if any link configuration is pending
	 *
	 * @return True if the device/channel has any pending link configuration
	 */
	public boolean isLinkConfigPending();

	/**
	 * Update the linkConfigPending status according to the link partner states
	 */
	public void updateLinkConfigPending();

	/**
	 * Return the need for a firmware update
	 *
	 * @return
	 */
	public boolean isFirmwareUpdatePending();

	/**
	 * Set the need for a firmware update
	 *
	 * @param firmwareUpdatePending
	 */
	public void setFirmwareUpdatePending(boolean firmwareUpdatePending);

	/**
	 * Return if a reboot frame is pending
	 *
	 * @return
	 */
	public boolean isRebootFramePending();

	/**
	 * Set reboot frame pending
	 *
	 * @param rebootFramePending
	 */
	public void setRebootFramePending(boolean rebootFramePending);

	/**
	 * Returns if any type of communication is associated with this device.
	 *
	 * @return
	 */
	public boolean isAnyTransmissionPending();

	/**
	 * This function checks whether there is any outgoing configuration for this device.
	 *
	 * @return True if the device has any configuration associated.
	 */
	public boolean isAnyConfigurationTransmissionPending();

	/**
	 * This function checks if this IDevice should be reachable
	 *
	 * @return
	 */
	public boolean isReachable();

	/**
	 * Returns the cyclic timeout interval of this device.
	 *
	 * @return
	 */
	public long getCyclicTimeoutInterval();

	/**
	 * Set the cyclic timeout interval
	 *
	 * @param cyclicTimeoutInterval
	 */
	public void setCyclicTimeoutInterval(long cyclicTimeoutInterval);

	/**
	 * Get the last cyclic timeout received timestamp
	 *
	 * @return The timestamp;
	 */
	public long getLastCyclicInfoTelegramTimestamp();

	/**
	 * Set the last cyclic timeout received timestamp
	 *
	 * @param timestamp Timestamp to set
	 */
	public void setLastCyclicInfoTelegramTimestamp(long timestamp);

	/**
	 * Get the timestamp in milliseconds since 1970-01-01 00:00:00 UTC of the first
	 * time this device was included
	 *
	 * @return
	 */
	public long getFirstInclusionTimestamp();

	/**
	 * Set the timestamp in milliseconds since 1970-01-01 00:00:00 UTC of the first
	 * time the device was included
	 *
	 * @param timestamp Timestamp to set
	 */
	public void setFirstInclusionTimestamp(long timestamp);

	/**
	 * Get the current device security counter
	 *
	 * @return
	 */
	public int getSecurityCounter();

	/**
	 * Set the current device security counter
	 *
	 * @param securityCounter Security counter to set
	 */
	public void setSecurityCounter(int securityCounter);

}
