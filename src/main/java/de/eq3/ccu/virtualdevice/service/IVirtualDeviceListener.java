package de.eq3.ccu.virtualdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Learns what ReGa does with the virtual devices it is responsible for.
 */
public interface IVirtualDeviceListener {

	void virtualDeviceDeleted(VirtualDevice virtualDevice);

	void valueChanged(VirtualDevice virtualDevice, String address, String valueKey, Object value);

	void paramsetChanged(String address, String paramsetKey, Paramset paramset);

	/**
	 * @return true if the listener handles the virtual device or channel with the address
	 */
	boolean isResponsible(String address);
}
