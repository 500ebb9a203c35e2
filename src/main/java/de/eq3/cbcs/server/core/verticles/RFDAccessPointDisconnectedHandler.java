/*
 * Reacts to access point disconnect events from the event bus. It looks the access point up in the
 * shared access point map and, for LAN routing versions, marks it and its backbone routers
 * unreachable. It then clears the connected flag, publishes a disconnect notification and asks
 * persistence to save the access point. The verticle must be started first, because start fills
 * the map reference that the handler reads.
 */
package de.eq3.cbcs.server.core.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.interfacedefinition.outputs.RFDAccessPointDisconnectedEvent;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class RFDAccessPointDisconnectedHandler extends AbstractVerticle {

	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;

	@Override
	public void start() throws Exception {

		super.start();

		// This is the same shared map name that the reset handler and the cleanup timer use, so
		// all of them act on the same access point objects.
		this.accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");

		vertx.eventBus().consumer("/rfd/access.point/disconnected/event", this.accessPointDisconnectedHandler);

		this.logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());

	}

	/**
	 * Events whose access point ID is not in the shared map are ignored without logging.
	 */
	Handler<Message<JsonObject>> accessPointDisconnectedHandler = message -> {

		RFDAccessPointDisconnectedEvent disconnectedEvent = message.body().mapTo(RFDAccessPointDisconnectedEvent.class);

		ShareableHMIPAccessPoint accessPoint = this.accessPoints.get(disconnectedEvent.accessPointId);

		if (null != accessPoint) {

			this.logger.debug("AP {}: Connection was closed", disconnectedEvent.accessPointId);

			if (accessPoint.isLanRoutingVersion()) {

				// The access point ID is passed both as the owning access point and as the device
				// to mark, followed by one call per backbone router ID.
				VertxNotificationUtil.setDeviceToUnreach(vertx, accessPoint.getID(), accessPoint.getID());

				for (String backboneRouterId : accessPoint.getRouterIds()) {

					VertxNotificationUtil.setDeviceToUnreach(vertx, accessPoint.getID(), backboneRouterId);
				}
			}

			accessPoint.setConnected(false);

			// SEND NOTIFICATION

			AccessPointNotificationDTO disconnectedNotification = new AccessPointNotificationDTO(accessPoint.getID(), this.getClass().getName(), -1, BackendNotificationType.ACCESS_POINT_DISCONNECTED);

			vertx.eventBus().publish("backend.notification.hmip", disconnectedNotification.toJson());

			// SAVE AP TO DB

			PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());

			// The request is sent with no reply handler, so a failed save goes unnoticed here; the
			// connected flag is already false when it goes out.
			vertx.eventBus().request("persistence.hmip", saveCommandDTO.toJson());

		}
	};
}
