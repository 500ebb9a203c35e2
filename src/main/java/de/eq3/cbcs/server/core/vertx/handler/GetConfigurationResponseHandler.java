/*
 * Turns the persistence reply to a configuration request into a notification that is published on
 * "backend.notification.hmip". The constructor captures the access point, device, channel, caller
 * and request id, because the reply itself carries only the configuration values. On success those
 * values are copied into a parameter map for a config data response. On failure the cause is
 * logged and a NAK with the same caller and request id is published instead.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;

/**
 * Answers a get configuration command (of a channel or of a link) with the configuration values the persistence
 * replied.
 */
public class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GetConfigurationResponseHandler.class);

	private final Vertx vertx;

	private final String accessPointId;

	private final String deviceId;

	private final int channelIndex;

	private final String callerID;

	private final int requestID;

	public GetConfigurationResponseHandler(Vertx vertx, String accessPointId, String deviceId, int channelIndex,
			String callerID, int requestID) {
		this.vertx = vertx;
		this.accessPointId = accessPointId;
		this.deviceId = deviceId;
		this.channelIndex = channelIndex;
		this.callerID = callerID;
		this.requestID = requestID;
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		JsonObject notification;
		if (responseMessage.succeeded()) {
			JsonObject configuration = responseMessage.result().body();
			HashMap<String, Object> parameters = new HashMap<>();
			// A successful reply with no body is still answered with an empty parameter map rather
			// than a NAK.
			if (configuration != null) {
				parameters.putAll(configuration.getMap());
			}
			notification = new DeviceChannelValuesNotificationDTO(accessPointId, deviceId, channelIndex, callerID, requestID,
					BackendNotificationType.RESPONSE_CONFIG_DATA, parameters).toJson();
		} else {
			logger.debug("AP " + accessPointId + ": Could not load the configuration of " + deviceId + ":" + channelIndex,
					responseMessage.cause());
			notification = new AccessPointNotificationDTO(accessPointId, callerID, requestID,
					BackendNotificationType.RESPONSE_NAK).toJson();
		}
		// publish delivers to every consumer registered on the address; the callerID and requestID
		// in the body identify which request is being answered.
		vertx.eventBus().publish("backend.notification.hmip", notification);
	}
}
