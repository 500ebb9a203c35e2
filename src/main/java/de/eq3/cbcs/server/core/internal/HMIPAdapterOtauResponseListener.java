package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.OtauResponseEventArgs;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;

/**
 * Reports the result of each frame the radio module sent on its OTAU interval as backend notification of caller
 * "otau.interval.response" (request id -1), which the background update handlers of the access point wait for.
 */
public class HMIPAdapterOtauResponseListener implements IOtauResponseListener {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterOtauResponseListener.class);

	private final Vertx vertx;

	public HMIPAdapterOtauResponseListener(Vertx vertx) {
		this.vertx = vertx;
	}

	@Override
	public void otauResponseReceived(OtauResponseEventArgs event) {
		BackendNotificationType type;
		switch (event.getResponseType()) {
		case ACK:
			type = BackendNotificationType.RESPONSE_ACK;
			break;
		case NO_REPLY:
			type = BackendNotificationType.UNREACH;
			break;
		case TIMEOUT:
			type = BackendNotificationType.TIMEOUT;
			break;
		case DUTY_CYCLE:
			type = BackendNotificationType.DUTY_CYCLE;
			break;
		case BUSY:
			type = BackendNotificationType.STACK_BUSY;
			break;
		default:
			type = BackendNotificationType.RESPONSE_NAK;
			break;
		}
		logger.trace("AP {}: frame on OTAU interval sent: {}", event.getAccessPointId(), event.getResponseType());
		vertx.eventBus().publish("backend.notification.hmip",
				new AccessPointNotificationDTO(event.getAccessPointId(), "otau.interval.response", -1, type).toJson());
	}
}
