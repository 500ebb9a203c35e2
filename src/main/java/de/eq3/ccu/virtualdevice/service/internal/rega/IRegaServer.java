package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

/**
 * The XML-RPC methods ReGa calls on the virtual devices' interface beside init, the descriptions and paramsets.
 */
public interface IRegaServer {

	Object getValue(String address, String valueKey);

	void setValue(String address, String valueKey, Object value);

	boolean ping(String callerId);

	boolean reportValueUsage(String address, String valueId, int refCounter);

	boolean replaceDevice(String oldDeviceAddress, String newDeviceAddress);

	DeviceDescription[] listReplaceableDevices(String newDeviceAddress);

	void deleteDevice(String address, Integer flags);
}
