/*
 * Each method's RpcMethod annotation binds it to the XML-RPC method name that the logic layer's
 * callback server expects. LegacyBackendClient implements the interface by forwarding every call
 * to a proxy of that server.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;

/**
 * The callbacks of a logic layer (CCU) that registered with init: this server calls them.
 */
public interface IBackendApi {

	/**
	 * The only callback here that returns data, namely the descriptions deserialized from the
	 * callback server's answer.
	 */
	@RpcMethod("listDevices")
	DeviceDescription[] listDevices(String interfaceId);

	/**
	 * The value is an Object, so its XML-RPC type comes from its runtime Java type when it is
	 * serialized.
	 */
	@RpcMethod("event")
	void event(String interfaceId, String address, String valueKey, Object value);

	@RpcMethod("newDevices")
	void newDevices(String interfaceId, DeviceDescription[] deviceDescriptions);

	@RpcMethod("deleteDevices")
	void deleteDevices(String interfaceId, String[] addresses);

	@RpcMethod("updateDevice")
	void updateDevice(String interfaceId, String address, int hint);

	@RpcMethod("replaceDevice")
	void replaceDevice(String interfaceId, String oldDeviceAddress, String newDeviceAddress);

	@RpcMethod("readdedDevice")
	void readdedDevice(String interfaceId, String[] addresses);

	@RpcMethod("firmwareUpdateStatusChanged")
	void firmwareUpdateStatusChanged(String interfaceId, String address, int status);
}
