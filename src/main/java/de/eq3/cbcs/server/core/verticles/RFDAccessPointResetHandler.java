/*
 * Handles reset requests by removing everything the backend holds for one access point. It clears
 * the connected flag and sends compound-management remove requests. It then deletes the access
 * point's devices from persistence and from the shared device map, and deletes the access point
 * itself. Depending on the request, it forces the connection closed, and it publishes a reset
 * notification last. The flag retainAccessPointCompoundMapEntry keeps the access point's own
 * compound entry and its live connection. The flag retainAccessPointDevice keeps the device whose
 * ID equals the access point ID.
 */
package de.eq3.cbcs.server.core.verticles;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.AccessPointCompoundManagementRemoveRequest;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.interfacedefinition.endpoints.RFDAccessPointResetRequest;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class RFDAccessPointResetHandler extends AbstractVerticle {

	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, ShareableHMIPDevice> devices;

	@Override
	public void start() throws Exception {

		super.start();

		this.accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		vertx.eventBus().consumer("/rfd/access.point/reset/request", this.accessPointResetHandler);

		this.logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());

	}

	/**
	 * The access point must be present in the shared map. The local reference keeps it readable
	 * after it is removed from the map further down.
	 */
	Handler<Message<JsonObject>> accessPointResetHandler = message -> {

		RFDAccessPointResetRequest resetRequest = message.body().mapTo(RFDAccessPointResetRequest.class);

		this.logger.info("AP {}: received request to remove associated objects in rfd (preserving AccessPoint HMIPDevice Object = {}", resetRequest.accessPointId, resetRequest.retainAccessPointDevice);

		ShareableHMIPAccessPoint accessPoint = this.accessPoints.get(resetRequest.accessPointId);

		accessPoint.setConnected(false);

		// The access point's own entry uses its ID as both the member ID and the access point ID;
		// the router entries below are removed regardless of this flag.
		if (!resetRequest.retainAccessPointCompoundMapEntry) {

			AccessPointCompoundManagementRemoveRequest removeRequest = new AccessPointCompoundManagementRemoveRequest(accessPoint.getID(), accessPoint.getID());

			vertx.eventBus().request("/rfd/access.point/compound.management/remove/request", JsonObject.mapFrom(removeRequest));
		}

		for (String compoundMemberId : accessPoint.getRouterIds()) {

			AccessPointCompoundManagementRemoveRequest removeRequest = new AccessPointCompoundManagementRemoveRequest(compoundMemberId, accessPoint.getID());

			vertx.eventBus().request("/rfd/access.point/compound.management/remove/request", JsonObject.mapFrom(removeRequest));
		}

		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {

			// Skips only the device whose ID equals the access point ID, and only when
			// retainAccessPointDevice is set. With the flag false, every device, including the
			// access point's own, is deleted from persistence and from the shared device map.
			if (!(resetRequest.retainAccessPointDevice && device.getID().equals(accessPoint.getID()))) {

				PersistenceDeviceCommandDTO deviceCommandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
				vertx.eventBus().request("persistence.hmip", deviceCommandDTO.toJson());

				this.devices.remove(device.getID());
			}
		}

		PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, accessPoint.getID());

		vertx.eventBus().request("persistence.hmip", commandDTO.toJson());

		// Removal from the shared map comes after the device loop. The local reference is still
		// used below for the disconnect command and the notification.
		this.accessPoints.remove(accessPoint.getID());

		// The forced disconnect uses the same condition as the compound entry removal, so a
		// retained entry also keeps the connection open.
		if (!resetRequest.retainAccessPointCompoundMapEntry) {

			JsonObject terminateCommand = new JsonObject();
			terminateCommand.put("sgtin", accessPoint.getID());

			vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", terminateCommand);
		}

		AccessPointNotificationDTO resetNotification = new AccessPointNotificationDTO(accessPoint.getID(), this.getClass().getName(), -1, BackendNotificationType.ACCESS_POINT_RESET);
		vertx.eventBus().publish("backend.notification.hmip", resetNotification.toJson());
	};
}
