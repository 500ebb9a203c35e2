/*
 * Keeps one access point's duty-cycle level current. The constructor starts a timer, with a period
 * from "Adapter.DutyCyclePeriod" (five minutes by default, 0 disables it), that requests the
 * coprocessor duty cycle on every tick. dutyCycleEvent passes each reported value to the
 * aggregated duty-cycle update and to the DUTY_CYCLE_LEVEL channel status.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HMIPAdapterDutyCycleEventListener implements IDutyCycleEventListener {

	private final static String CALLER_ID = UUID.randomUUID().toString();
	
	private final Vertx vertx;
	private final String accessPointId;
	private final int DEFAULT_TIMEOUT = 5 * 60 * 1000;

	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	private static SecureRandom reqRandom = new SecureRandom();

	public HMIPAdapterDutyCycleEventListener(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.accessPointId = accessPointId;

		int time = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);

		if (time != 0) {
			// Unlike the carrier-sense timer, this sends on every tick without checking that the
			// access point exists or what protocol it speaks.
			vertx.setPeriodic(time, h -> {
					AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID,
							nextRequestID(), BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
					vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
			});
		}
	}

	@Override
	public void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising) {
		// The lookup uses the listener's own access point ID, not the event's. A missing entry
		// yields null, which is passed on unchanged.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(this.accessPointId);
		
		VertxNotificationUtil.setAndNotifyAggregatedAccessPointDutyCycleValue(vertx, dutyCycle, accessPoint);
		Map<String,Object> parameterMap = new HashMap<String,Object>();
		parameterMap.put("DUTY_CYCLE_LEVEL",new Double(dutyCycle));
		// The channel status update uses the event's access point ID for both the access point and
		// the device, on channel 0.
		VertxNotificationUtil.tryToSetDeviceChannelStatusAndNotify(vertx,accessPointId,accessPointId,0,parameterMap);
				
	}

	public static int nextRequestID() {

		// The result lies from 0 to Integer.MAX_VALUE − 1.
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}

}
