/*
 * Handles the persistence reply that holds the pending configuration of a link channel. It either
 * answers the caller directly or passes the configuration on to
 * SendLinkConfigurationResponseHandler, which sends it. A failed reply gives a NAK, and an empty
 * or missing one gives an ACK because there is nothing to send. Otherwise the map is handed on
 * together with the same caller and request id. When the handler is started for pending data that
 * no caller waits for, the request id is the pending marker and notifyCaller publishes nothing.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Takes the pending configuration of a link that the persistence replied and sends it to the device (through a
 * {@link SendLinkConfigurationResponseHandler}).
 */
public class SendLinkPendingConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendLinkPendingConfigurationResponseHandler.class);

	private final Vertx vertx;

	private final IDevice device;

	private final LinkPartner linkPartner;

	private final int channelIndex;

	private final ShareableHMIPAccessPoint accessPoint;

	private final String callerID;

	private final int requestID;

	/**
	 * For the pending data that a device's wake up starts; no caller waits for the result.
	 */
	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner,
			int channelIndex, ShareableHMIPAccessPoint accessPoint) {
		// Delegates with the pending caller id and the pending response id; notifyCaller checks
		// the response id to skip publishing.
		this(vertx, device, linkPartner, channelIndex, accessPoint, TransactionSubsystemHandler.CALLER_ID_PENDING,
				TransactionSubsystemHandler.PENDING_TRANSACTION_RESPONSE_ID);
	}

	public SendLinkPendingConfigurationResponseHandler(Vertx vertx, IDevice device, LinkPartner linkPartner,
			int channelIndex, ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		this.vertx = vertx;
		this.device = device;
		this.linkPartner = linkPartner;
		this.channelIndex = channelIndex;
		this.accessPoint = accessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		if (responseMessage.failed()) {
			logger.debug("AP " + accessPoint.getID() + ": Could not load the pending link configuration of " + device.getID(),
					responseMessage.cause());
			notifyCaller(BackendNotificationType.RESPONSE_NAK);
			return;
		}
		JsonObject pendingConfiguration = responseMessage.result().body();
		// Null and an empty object are treated alike: having no pending data counts as success.
		if (pendingConfiguration == null || pendingConfiguration.isEmpty()) {
			logger.trace("AP {}: No pending link configuration for {} channel {}", accessPoint.getID(), device.getID(), channelIndex);
			notifyCaller(BackendNotificationType.RESPONSE_ACK);
			return;
		}
		// This handler publishes nothing on this path; callerID and requestID go along to the
		// created handler.
		new SendLinkConfigurationResponseHandler(vertx, accessPoint, device, callerID, requestID, channelIndex, linkPartner,
				pendingConfiguration.getMap()).sendConfiguration();
	}

	/**
	 * Publishes only for a real request; with the pending response id there is no caller, so
	 * nothing is sent.
	 */
	private void notifyCaller(BackendNotificationType notificationType) {
		if (requestID != TransactionSubsystemHandler.PENDING_TRANSACTION_RESPONSE_ID) {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					notificationType);
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
	}
}
