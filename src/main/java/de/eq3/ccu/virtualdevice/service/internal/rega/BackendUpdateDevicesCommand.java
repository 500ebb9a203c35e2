/*
 * Runs on a backend worker and reconciles by address: the addresses ReGa lists are compared with
 * those of the virtual devices and their channels, and only the differences are sent back. The
 * counts of the changes go to the caller's queue through the base class.
 */
package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Brings ReGa's device list of an interface up to date: asks ReGa which devices it knows, deletes those that
 * are no virtual devices any more and announces the virtual devices ReGa does not know.
 */
public class BackendUpdateDevicesCommand extends BackendCommand {

	private final IRegaClient regaClient;
	private final String interfaceId;
	private final List<VirtualDevice> virtualDevices;

	public BackendUpdateDevicesCommand(IRegaClient regaClient, String interfaceId, BlockingQueue<JsonObject> resultQueue, List<VirtualDevice> virtualDevices) {
		super(resultQueue);
		this.regaClient = regaClient;
		this.interfaceId = interfaceId;
		// Copies the list, so the command works on the set of devices present when it was made;
		// the device objects themselves are shared.
		this.virtualDevices = new ArrayList<>(virtualDevices);
	}

	@Override
	protected JsonObject run() {
		Set<String> known = new HashSet<>();
		DeviceDescription[] knownDevices = regaClient.listDevices(interfaceId);
		// A null answer counts as an empty list, so every virtual device and channel is then
		// announced as new.
		if (knownDevices != null) {
			for (DeviceDescription device : knownDevices) {
				known.add(device.getAddress());
			}
		}
		Set<String> present = new HashSet<>();
		List<DeviceDescription> newDevices = new ArrayList<>();
		for (VirtualDevice device : virtualDevices) {
			List<DeviceDescription> descriptions = new ArrayList<>();
			// The device's own description goes in with those of its channels, so channel
			// addresses count as present too.
			descriptions.add(device.getDeviceDescription());
			for (VirtualChannel channel : device.getChannels()) {
				descriptions.add(channel.getDeviceDescription());
			}
			for (DeviceDescription description : descriptions) {
				present.add(description.getAddress());
				if (!known.contains(description.getAddress())) {
					newDevices.add(description);
				}
			}
		}
		List<String> deleted = new ArrayList<>();
		// Known addresses that no virtual device or channel has are deleted; for example, ReGa
		// knows A and A:1 while only B, without channels, exists: both A addresses are deleted and
		// B is new.
		for (String address : known) {
			if (!present.contains(address)) {
				deleted.add(address);
			}
		}
		// Deletion runs before the announcement, and each call is skipped when its list is empty.
		if (!deleted.isEmpty()) {
			regaClient.deleteDevices(interfaceId, deleted.toArray(new String[0]));
		}
		if (!newDevices.isEmpty()) {
			regaClient.newDevices(interfaceId, newDevices.toArray(new DeviceDescription[0]));
		}
		// For the example above the result holds new 1 and deleted 2.
		return new JsonObject().put("interface_id", interfaceId).put("new", newDevices.size()).put("deleted", deleted.size());
	}
}
