/*
 * Runs when a Vert.x timer for an access point's inclusion mode fires. It switches the mode off,
 * clears the stored timer id and publishes an inclusion-inactive event on
 * "backend.notification.hmip". It relies on the access point holding the id of its current timer,
 * so a timer that has since been replaced fires without effect.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * Ends the inclusion mode of an access point when its inclusion timer runs out.
 */
public class InclusionTimeoutHandler implements Handler<Long> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(InclusionTimeoutHandler.class);

	private final IAccessPoint accessPoint;

	private final Vertx vertx;

	public InclusionTimeoutHandler(IAccessPoint accessPoint, Vertx vertx) {
		this.accessPoint = accessPoint;
		this.vertx = vertx;
	}

	@Override
	public void handle(Long timerId) {
		// a newer timer replaced this one: nothing to do
		if (accessPoint.getInclusionTimerID() != timerId) {
			return;
		}
		logger.debug("AP {}: Inclusion mode timed out", accessPoint.getID());
		accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
		accessPoint.setInclusionTimerID(0);
		// No request caused this notification, so it carries the fixed caller "event" and request
		// id -1 instead of a caller's ids.
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), "event", -1,
				BackendNotificationType.ACCESS_POINT_INCLUSION_MODE_INACTIVE);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}
}
