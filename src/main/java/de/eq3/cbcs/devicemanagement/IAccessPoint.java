package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common interface for all access points
 */
public interface IAccessPoint {

	/**
	 * @return the unique identifier (SGTIN) of this access point
	 */
	public String getID();

	/**
	 * @return the HmIP address of this access point
	 */
	public String getAddress();

	public void setAddress(String address);

	public IVersionInformation getVersionInformation();

	public void setVersionInformation(IVersionInformation versionInformation);

	/**
	 * @param hmipAddress HmIP address of the device
	 * @return the device registered on this access point with the given address or null
	 */
	public IDevice getDevice(String hmipAddress);

	/**
	 * Registers a device on this access point
	 *
	 * @param device the device
	 */
	public void addDevice(IDevice device);

	/**
	 * @return the devices of this access point by HmIP address
	 */
	public ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

	public InclusionMode getInclusionMode();

	public void setInclusionMode(InclusionMode inclusionMode);

	public void addToInclusionWhiteList(InclusionMetadata inclusionData);

	public void addToInclusionWhiteList(String id);

	public void addToInclusionWhiteList(Collection<String> ids);

	public InclusionMetadata getInclusionDataFromWhiteList(String id);

	public InclusionMetadata removeFromInclusionWhiteList(String id);

	public void clearInclusionWhiteList();

	public boolean inclusionWhiteListContains(String id);

	public void setInclusionTimerID(long timerID);

	public long getInclusionTimerID();

	public void setInclusionTimeoutTimestamp(long timestamp);

	public long getInclusionTimeoutTimestamp();

	public long getDisconnectTimestamp();

	public void setDisconnectTimestamp(long disconnectTimestamp);

	public boolean isLazyLoad();

	public void setLazyLoad(boolean lazyLoad);

	public boolean isConnected();

	public void setConnected(boolean connected);

	public float getDutyCycle();

	public float getCarrierSense();

	public long getFirstConnectTimestamp();

	public void setFirstConnectTimestamp(long timestamp);

	public long getLastConnectTimestamp();

	public void setLastConnectTimestamp(long timestamp);

	public long getSecurityCounterOffset();

	public void setSecurityCounterOffset(long securityCounterOffset);
}
