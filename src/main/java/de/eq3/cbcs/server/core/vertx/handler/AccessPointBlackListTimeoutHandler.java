package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Keeps an access point on the black list (its connections are refused) while its keys are exchanged, and takes it
 * off when the exchange did not end within {@link #BLACK_LIST_TIMEOUT} milliseconds.
 */
public class AccessPointBlackListTimeoutHandler implements Handler<Long> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointBlackListTimeoutHandler.class);

	private static final long BLACK_LIST_TIMEOUT = 5L * 60L * 1000L;

	private final String accessPointId;

	private final Vertx vertx;

	private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;

	public AccessPointBlackListTimeoutHandler(String accessPointId, Vertx vertx) {
		this.accessPointId = accessPointId;
		this.vertx = vertx;
		this.blackListAccessPoints = vertx.sharedData().getLocalMap("shared.map.accesspointid.blacklist");
	}

	/**
	 * Puts the access point on the black list and starts the timer that takes it off again.
	 */
	public void startTimeout() {
		long timerId = vertx.setTimer(BLACK_LIST_TIMEOUT, this);
		blackListAccessPoints.put(accessPointId, new ShareableAccessPointBlackListItem(accessPointId,
				System.currentTimeMillis(), timerId, ShareableAccessPointBlackListItem.BlackListReason.MIGRATION));
	}

	@Override
	public void handle(Long timerId) {
		ShareableAccessPointBlackListItem item = blackListAccessPoints.get(accessPointId);
		if (item != null && item.getTimerId() == timerId) {
			logger.debug("AP {}: Black list timeout, connections are accepted again", accessPointId);
			blackListAccessPoints.remove(accessPointId);
		}
	}
}
