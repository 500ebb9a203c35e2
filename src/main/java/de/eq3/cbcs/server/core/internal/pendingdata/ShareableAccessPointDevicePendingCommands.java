package de.eq3.cbcs.server.core.internal.pendingdata;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The commands that wait for the non permanent listening devices of one access point, by device id.
 */
public class ShareableAccessPointDevicePendingCommands implements Shareable {

	/** Name of the shared map that holds one instance per access point. */
	public static final String MAP_NAME = "server.hmip.core.access.point.device.pending.commands";

	private final String accessPointId;

	private final ConcurrentHashMap<String, PendingDeviceCommandsHolder> devicePendingCommands = new ConcurrentHashMap<>();

	private ShareableAccessPointDevicePendingCommands(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	/**
	 * @return the pending commands of the given access point, created on first use
	 */
	public static ShareableAccessPointDevicePendingCommands getAccessPointDevicePendingCommands(String accessPointId, Vertx vertx) {
		LocalMap<String, ShareableAccessPointDevicePendingCommands> map = vertx.sharedData().getLocalMap(MAP_NAME);
		ShareableAccessPointDevicePendingCommands commands = map.get(accessPointId);
		if (commands == null) {
			ShareableAccessPointDevicePendingCommands created = new ShareableAccessPointDevicePendingCommands(accessPointId);
			commands = map.putIfAbsent(accessPointId, created);
			if (commands == null) {
				commands = created;
			}
		}
		return commands;
	}

	/**
	 * @return the pending commands of the given device, created on first use
	 */
	public PendingDeviceCommandsHolder getPendingDeviceCommands(String deviceId) {
		return devicePendingCommands.computeIfAbsent(deviceId, id -> new PendingDeviceCommandsHolder(accessPointId, id));
	}
}
