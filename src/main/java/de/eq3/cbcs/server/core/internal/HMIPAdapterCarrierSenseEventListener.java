/*
 * Keeps one access point's carrier-sense level current. The constructor starts a timer that asks
 * the coprocessor for carrier sense on every period. Each tick reads the access point again from
 * the shared map, so the timer stops sending once the entry is gone, and it sends only for access
 * points below protocol version four that support carrier sense. carrierSenseEvent stores an
 * incoming value on the access point, publishes a notification and sets the CARRIER_SENSE_LEVEL
 * channel status.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HMIPAdapterCarrierSenseEventListener implements ICarrierSenseEventListener {

	/**
	 * One random caller ID per class load, shared by every instance of this listener.
	 */
	private final static String CALLER_ID = UUID.randomUUID().toString();
	
	private final Vertx vertx;
	private final String accessPointId;
	/**
	 * 5 × 60 × 1000 = 300000 ms, that is five minutes.
	 */
	private final int DEFAULT_TIMEOUT = 5 * 60 * 1000;

	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/**
	 * One static generator shared by all instances supplies the request IDs.
	 */
	private static SecureRandom reqRandom = new SecureRandom();

	public HMIPAdapterCarrierSenseEventListener(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.accessPointId = accessPointId;

		// create periodic execution of carrier sense get
		int time = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);

		if (time != 0) {
			vertx.setPeriodic(time, h -> {
				LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = this.vertx.sharedData()
						.getLocalMap("devicemanagement.hmip.accesspoints");
				ShareableHMIPAccessPoint accessPoint = accessPointMap.get(this.accessPointId);
				if (accessPoint != null
						&& accessPoint.supportsCarrierSense()) {
					// only for this version, starting with version 4 this is
					// unnecessary
					if (!accessPoint.isWebSocketProtocolVersionFourOrGreater()) {
						AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID,
								nextRequestID(), BackendCommandType.COPROCESSOR_GET_CARRIER_SENSE);
						vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
					}
				}
			});
		}
	}

	@Override
	public void carrierSenseEvent(String accessPointId, float carrierSense, boolean carrierSenseeRising) {
		// The access point is looked up by the event's ID. If it is absent, only the stored value
		// is skipped; the notification and channel update still go out.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		if (accessPoint != null) {
			accessPoint.setCarrierSense(carrierSense);
		}
		

		AccessPointCarrierSenseNotificationDTO notification = new AccessPointCarrierSenseNotificationDTO(accessPointId,
				"event", -1, BackendNotificationType.CARRIER_SENSE_EVENT, carrierSense);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		
		Map<String, Object> parameterMap = new HashMap<>();
		// The float is widened to Double before it is put in the parameter map.
		parameterMap.put("CARRIER_SENSE_LEVEL", new Double(carrierSense));
		
		VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx, accessPointId, accessPointId, 0, parameterMap);
		
	}

	public static int nextRequestID() {

		// The result lies from 0 to Integer.MAX_VALUE − 1 and is never negative.
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}

}
