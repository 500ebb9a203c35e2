package de.eq3.ccu.virtualdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.NotificationUtil;
import de.eq3.ccu.virtualdevice.service.internal.AbstractVirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the virtual devices of this CCU (addresses starting with "INT") and tells its listeners about the values
 * that ReGa sets.
 */
public class VirtualDeviceHolder {

	private final List<VirtualDevice> virtualDevices = new CopyOnWriteArrayList<>();
	private final List<IVirtualDeviceListener> eventListeners = new CopyOnWriteArrayList<>();
	private VirtualDeviceHandlerRega virtualDeviceHandlerRega;

	public void setVirtualDeviceHandlerRega(VirtualDeviceHandlerRega virtualDeviceHandlerRega) {
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
	}

	public void addEventListener(IVirtualDeviceListener listener) {
		eventListeners.add(listener);
	}

	public List<VirtualDevice> getVirtualDevices() {
		return new ArrayList<>(virtualDevices);
	}

	/**
	 * Sets the given virtual devices (the existing groups of one group service), each in place of the one with its
	 * address; the devices of the other group services stay.
	 */
	public synchronized void setVirtualDevices(List<VirtualDevice> devices) {
		for (VirtualDevice device : devices) {
			addVirtualDevice(device);
		}
	}

	public synchronized void addVirtualDevice(VirtualDevice device) {
		removeVirtualDevice(getVirtualDevice(device.getDeviceDescription().getAddress()));
		virtualDevices.add(device);
	}

	public synchronized void removeVirtualDevice(VirtualDevice device) {
		if (device != null) {
			virtualDevices.remove(device);
		}
	}

	/**
	 * @return the virtual device with the address or the device of the channel with the address, null if unknown
	 */
	public VirtualDevice getVirtualDevice(String address) {
		if (address == null) {
			return null;
		}
		String serialNumber = DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
		for (VirtualDevice device : virtualDevices) {
			if (device.getDeviceDescription().getAddress().equalsIgnoreCase(serialNumber)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * @return the virtual device or channel with the address, null if unknown
	 */
	public AbstractVirtualDevice getVirtualDeviceOrChannel(String address) {
		VirtualDevice device = getVirtualDevice(address);
		if (device == null || DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address) == -1) {
			return device;
		}
		for (VirtualChannel channel : device.getChannels()) {
			if (channel.getDeviceDescription().getAddress().equalsIgnoreCase(address)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * @return the value of the VALUES paramset of the device or channel, null if unknown
	 */
	public Object getValue(String address, String valueKey) {
		AbstractVirtualDevice deviceOrChannel = getVirtualDeviceOrChannel(address);
		if (deviceOrChannel == null) {
			throw new IllegalArgumentException("Unknown virtual device or channel " + address);
		}
		return deviceOrChannel.getParamset("VALUES").get(valueKey);
	}

	/**
	 * Sets the value of the device or channel and tells the listeners responsible for the address; a value that the
	 * VALUES paramset does not describe is refused.
	 */
	public void setValueAndPropagate(String address, String valueKey, Object value) {
		AbstractVirtualDevice deviceOrChannel = getVirtualDeviceOrChannel(address);
		if (deviceOrChannel == null) {
			throw new IllegalArgumentException("Unknown virtual device or channel " + address);
		}
		if (!deviceOrChannel.getParamsetDescription("VALUES").containsKey(valueKey)) {
			throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
		}
		deviceOrChannel.setValue(valueKey, value);
		VirtualDevice device = getVirtualDevice(address);
		for (IVirtualDeviceListener listener : eventListeners) {
			if (listener.isResponsible(address)) {
				listener.valueChanged(device, address, valueKey, value);
			}
		}
	}
}
