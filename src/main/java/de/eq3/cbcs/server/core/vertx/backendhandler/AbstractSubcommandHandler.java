/*
 * Gives subcommand handlers shared plumbing on one Vert.x instance: lookups in the node-local
 * shared maps of access points and devices, JSON notification bodies built from DTOs, and event
 * bus sends. Persistence commands go out as requests to "persistence.hmip", optionally with a
 * reply handler. Backend notifications are published to "backend.notification.hmip". getDevice
 * ties the two maps together by checking that a device belongs to the access point a command came
 * through.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public abstract class AbstractSubcommandHandler {

	protected final Vertx vertx;

	public AbstractSubcommandHandler(final Vertx vertx) {

		this.vertx = vertx;
	}

	protected LocalMap<String, ShareableHMIPAccessPoint> getAccessPoints() {

		// Local maps live only inside this Vert.x instance; this reads whatever other code has
		// stored under this name.
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		return accessPointMap;
	}

	protected IDevice getDevice(final ShareableHMIPAccessPoint accessPoint, final String deviceID) throws DeviceNotFoundException, WrongAccessPointException {

		// The device is found by ID alone and its ownership is checked afterwards. Device D1
		// registered under access point A but requested through B raises
		// WrongAccessPointException, and an unknown ID raises DeviceNotFoundException.
		final LocalMap<String, ShareableHMIPDevice> deviceMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		final IDevice device = deviceMap.get(deviceID);
		if (device == null) {
			throw new DeviceNotFoundException();
		}
		if (!device.getAccessPoint().getID().equals(accessPoint.getID())) {
			throw new WrongAccessPointException();
		}
		return device;
	}

	protected JsonObject createBackendNotificationMessage(final String callerID, final int requestID,
	                                                      final BackendNotificationType notificationType) {

		return new BaseNotificationDTO(callerID, requestID, notificationType).toJson();
	}

	protected JsonObject createBackendNotificationMessage(final String accessPointID, final String callerID, final int requestID,
	                                                      final BackendNotificationType notificationType) {

		return new AccessPointNotificationDTO(accessPointID, callerID, requestID, notificationType).toJson();
	}

	protected void sendPersistenceCommandObject(final JsonObject jsonObject) {

		// With no reply handler, neither the reply nor a failure of this request is observed here.
		this.vertx.eventBus().request("persistence.hmip", jsonObject);
	}

	protected void sendPersistenceCommandObject(final JsonObject jsonObject,
	                                            final Handler<AsyncResult<Message<JsonObject>>> responseHandler) {

		this.vertx.eventBus().request("persistence.hmip", jsonObject, responseHandler);
	}

	protected void sendBackendResponseObject(final JsonObject jsonObject) {

		// Publish delivers to every consumer registered on the address and expects no reply.
		this.vertx.eventBus().publish("backend.notification.hmip", jsonObject);
	}

	protected boolean isChannelTypeNeedingCreateLink(final IChannel channel) {

		// The null checks run left to right, so a channel with no description or type description
		// yields false instead of throwing. Only the two floor climate control transceiver types
		// return true.
		if ((channel != null) && (channel.getChannelDescription() != null)
				&& (channel.getChannelDescription().getChannelTypeDescription() != null)) {
			final ChannelType channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType();
			if ((channelType == ChannelType.CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER)
					|| (channelType == ChannelType.CLIMATECONTROL_FLOOR_TRANSCEIVER)) {
				return true;
			}
		}
		return false;
	}
}
