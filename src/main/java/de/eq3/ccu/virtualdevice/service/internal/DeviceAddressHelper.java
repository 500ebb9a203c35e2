package de.eq3.ccu.virtualdevice.service.internal;

/**
 * Splits virtual device addresses: "INT0000001" is a device, "INT0000001:3" its channel 3.
 */
public final class DeviceAddressHelper {

	private DeviceAddressHelper() {
	}

	/**
	 * @return the channel index of a channel address, -1 for a device address
	 */
	public static int getChannelIdFromVirtualDeviceAddress(String address) {
		int separator = address.indexOf(':');
		if (separator == -1) {
			return -1;
		}
		try {
			return Integer.parseInt(address.substring(separator + 1));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String getDeviceSerialNumberFromChannelOrDeviceAddress(String address) {
		int separator = address.indexOf(':');
		return separator == -1 ? address : address.substring(0, separator);
	}
}
