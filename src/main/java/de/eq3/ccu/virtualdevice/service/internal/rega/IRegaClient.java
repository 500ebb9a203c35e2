/*
 * Declares the ReGa callback methods; each annotation gives the XML-RPC method name a call is sent
 * as.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;

/**
 * The XML-RPC callback interface of ReGa that the virtual devices are announced on.
 */
public interface IRegaClient {

	/**
	 * Returns the descriptions ReGa holds for the interface; the device update here treats a null
	 * answer as an empty list.
	 */
	@RpcMethod("listDevices")
	DeviceDescription[] listDevices(String interfaceId);

	@RpcMethod("newDevices")
	void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions);

	@RpcMethod("deleteDevices")
	void deleteDevices(String interfaceId, String[] addresses);

	@RpcMethod("event")
	void event(String interfaceId, String address, String valueKey, Object value);

	@RpcMethod("setReadyConfig")
	void setReadyConfig(String interfaceId, String address);
}
