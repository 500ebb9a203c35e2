/*
 * Removes an excluded device from every place the server tracks it. An exclude-ready frame is
 * handed to transaction management as a task response. An exclude-conclude frame locates the
 * device by its destination address and starts the cleanup. The cleanup removes the device from
 * the access point's device map, the duplicate-frame history, the shared device map and the
 * database. It then publishes DEVICE_EXCLUDED and, for a backbone router, drops the router from
 * the access point's router list.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.server.core.task.protocol.NetworkManagementTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashSet;
import java.util.Set;

public abstract class ExclusionHandling {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ExclusionHandling.class);

	public static void handleDeviceExcludeReady(ShareableHMIPAccessPoint accessPoint,
			IHomeMaticIPFrame frame,Vertx vertx) {
		// The response carries the frame's source address and frame type, and is routed to this
		// access point's transactions.
		TransactionManagement.processTaskResponse(vertx, accessPoint.getID(),
				new NetworkManagementTaskResponse(frame.getHeader().getIpSource(), frame.getFrameType()));
	}

	public static void handleDeviceExcludeConcludeSent(IHomeMaticIPFrame frame,Vertx vertx,
			ShareableHMIPAccessPoint accessPoint) {
		// The destination address bytes are turned into a hex string, which is the key format of
		// the access point's device map.
		String destination = ByteArrayUtils.getHexString(frame.getHeader().getIpDestination());
		IDevice device = accessPoint.getDevice(destination);
		if (device == null) {
			// Returning here makes a repeated conclude frame for an already removed device a no-op
			// instead of repeating the cleanup.
			logger.debug("Device with address " + destination + " already deleted");
			return;
		}

		handleExclusionDone(vertx, accessPoint, device);
	}

	public static void handleExclusionDone(Vertx vertx,IAccessPoint accessPoint, IDevice device) {
		// The access point map is keyed by address, while the shared map and the persistence
		// command below use the device ID.
		accessPoint.getDeviceMap().remove(device.getAddress());
		HMIPApplicationFrameDuplicationChecker.removeDeviceHistory(vertx,accessPoint.getID(), device.getID(), false);

		// remove device from device map
		LocalMap<String, IDevice> devicesMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		devicesMap.remove(device.getID());

		// remove device from device database
		PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
		// Fire-and-forget request: deletion failures are not observed here.
		vertx.eventBus().request("persistence.hmip", commandDTO.toJson());

		DeviceNotificationDTO notification = new DeviceNotificationDTO(accessPoint.getID(), device.getID(), "event", -1,
				BackendNotificationType.DEVICE_EXCLUDED);
		// Published rather than requested, so every subscriber on the notification address
		// receives it.
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

		removeRouterOfAccessPointIfNecessary(vertx, accessPoint, device);
	}

	/**
	 * Applies only when the device is a backbone router and is not the access point itself. The
	 * access point must be an HMIPAccessPoint because of the casts below.
	 */
	public static void removeRouterOfAccessPointIfNecessary(Vertx vertx,IAccessPoint accessPoint, IDevice device) {
		if (!accessPoint.getID().equals(device.getID())
				&& DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(),
						device.getDeviceType().getManufacturerCode())) {
			boolean removedRouter = false;

			// The router list is rebuilt without the device's ID; collecting into a set also drops
			// any duplicate IDs in the remaining list.
			Set<String> routerIds = new HashSet<String>();
			for (String routerId : ((HMIPAccessPoint) accessPoint).getRouterIds()) {
				if (routerId.equals(device.getID())) {
					removedRouter = true;
				} else {
					routerIds.add(routerId);
				}
			}
			// Only when the device was actually listed does the access point get a new router
			// array, a compound-management removal request and a save command. Otherwise nothing
			// is sent.
			if (removedRouter) {
				((HMIPAccessPoint) accessPoint).setRouterIds(routerIds.toArray(new String[routerIds.size()]));

				AccessPointCompoundManagementRemoveRequest removeRequest = new AccessPointCompoundManagementRemoveRequest(
						device.getID(), accessPoint.getID());

				vertx.eventBus().request("/rfd/access.point/compound.management/remove/request",
						JsonObject.mapFrom(removeRequest));

				PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
				vertx.eventBus().request("persistence.hmip", saveCommandDTO.toJson());
			}

		}
	}

}
