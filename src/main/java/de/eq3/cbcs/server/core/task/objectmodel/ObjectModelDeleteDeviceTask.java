package de.eq3.cbcs.server.core.task.objectmodel;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;

import io.vertx.core.shareddata.LocalMap;

/**
 * Removes a device from the device map of its access point and from the shared device map.
 */
public class ObjectModelDeleteDeviceTask extends ObjectModelTask {

	private final IDevice device;

	public ObjectModelDeleteDeviceTask(IDevice device) {
		this.device = device;
	}

	@Override
	public boolean executeCommand() {
		IAccessPoint accessPoint = getAccessPoint();
		if (accessPoint != null) {
			accessPoint.getDeviceMap().remove(device.getAddress());
		}
		LocalMap<String, IDevice> devices = getVertx().sharedData().getLocalMap("devicemanagement.hmip.devices");
		devices.remove(device.getID());
		return true;
	}
}
