/*
 * Keeps track of the display channels registered for each device channel on one access point. It
 * uses a concurrent map of concurrent sets, so threads can add and remove registrations. Keys and
 * members are DeviceChannelIdentifier values, and lookups build new identifiers from a device id
 * and a channel index.
 */
package de.eq3.cbcs.server.core.internal.displayupdate;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccessPointDisplayRegistrations {

	private final String accessPointId;
	/**
	 * Each call builds a new identifier, so keys only match through the identifier's equals and
	 * hashCode.
	 */
	private final ConcurrentHashMap<DeviceChannelIdentifier, ConcurrentHashSet<DeviceChannelIdentifier>> registeredDisplaysMap;

	public AccessPointDisplayRegistrations(String accessPointId) {
		this.registeredDisplaysMap = new ConcurrentHashMap<>();
		this.accessPointId = accessPointId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}


	/**
	 * Returns null, not an empty set, when nothing was ever registered for the channel. A set
	 * emptied by unregistering stays in the map and is returned empty.
	 */
	public Set<DeviceChannelIdentifier> getRegisteredDisplayChannels(String deviceId, int channelIndex) {
		return this.registeredDisplaysMap.get(new DeviceChannelIdentifier(deviceId, channelIndex));
	}

	public void registerDisplay(String deviceId, int channelIndex, DeviceChannelIdentifier displayChannel) {
		DeviceChannelIdentifier deviceChannel = new DeviceChannelIdentifier(deviceId, channelIndex);

		ConcurrentHashSet<DeviceChannelIdentifier> registeredDisplays = this.registeredDisplaysMap.get(deviceChannel);
		// The set is created on the first registration for a channel. Registering the same display
		// again leaves a single entry.
		if(registeredDisplays == null) {
			registeredDisplays = new ConcurrentHashSet<>();
			this.registeredDisplaysMap.put(deviceChannel, registeredDisplays);
		}

		registeredDisplays.add(displayChannel);
	}

	public void unregisterDisplay(String deviceId, int channelIndex, DeviceChannelIdentifier displayChannel) {
		DeviceChannelIdentifier deviceChannel = new DeviceChannelIdentifier(deviceId, channelIndex);

		ConcurrentHashSet<DeviceChannelIdentifier> registeredDisplays = this.registeredDisplaysMap.get(deviceChannel);
		if(registeredDisplays != null) {
			registeredDisplays.remove(displayChannel);
		}
	}

	/**
	 * Removes the display from the set of every device channel. Sets left empty are kept as map
	 * keys.
	 */
	public void unregisterCompleteDisplay(DeviceChannelIdentifier displayChannel) {
		for(DeviceChannelIdentifier deviceChannel : this.registeredDisplaysMap.keySet()) {

			ConcurrentHashSet<DeviceChannelIdentifier> registeredDisplays = this.registeredDisplaysMap.get(deviceChannel);
			if(registeredDisplays != null) {
				registeredDisplays.remove(displayChannel);
			}
		}
	}
}
