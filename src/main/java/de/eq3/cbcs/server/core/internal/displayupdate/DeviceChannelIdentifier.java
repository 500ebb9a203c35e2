/*
 * Value key for one channel of one device: equality and hash code combine the device id and
 * channel index, so separately built instances for the same channel match as map keys or set
 * members.
 */
package de.eq3.cbcs.server.core.internal.displayupdate;

import java.util.Objects;

/**
 * Identifies one channel of one device.
 */
public class DeviceChannelIdentifier {

	private final String deviceId;

	private final int channelIndex;

	public DeviceChannelIdentifier(String deviceId, int channelIndex) {
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceId, channelIndex);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The instanceof test lets a LinkPartnerHmipChannel equal a plain identifier of the same
		// channel, since its HMIPChannel is never compared.
		if (!(obj instanceof DeviceChannelIdentifier)) {
			return false;
		}
		DeviceChannelIdentifier other = (DeviceChannelIdentifier) obj;
		// Objects.equals makes two null device ids count as equal.
		return channelIndex == other.channelIndex && Objects.equals(deviceId, other.deviceId);
	}
}
