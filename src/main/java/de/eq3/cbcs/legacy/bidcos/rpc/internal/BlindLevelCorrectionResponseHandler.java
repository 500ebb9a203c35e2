package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Takes the stored reference running times and corrects LEVEL in values for the slat position. It
 * then always sends the set-value command, corrected or not.
 */
public class BlindLevelCorrectionResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

	private static IEQ3Logger log = EQ3LoggerFactory.getLogger(BlindLevelCorrectionResponseHandler.class);

	private Vertx vertx;
	private String accessPointId;

	private IDevice device;
	private int channelIndex;
	private int requestID;
	private Map<String, Object> values;
	private String deviantAddress;

	public BlindLevelCorrectionResponseHandler(Vertx vertx, String accessPointId, IDevice device, int channelIndex, int requestID, Map<String, Object> values, String deviantAddress) {
		this.vertx = vertx;
		this.accessPointId = accessPointId;
		this.device = device;
		this.channelIndex = channelIndex;
		this.requestID = requestID;
		this.values = values;
		this.deviantAddress = deviantAddress;
		log.debug("Correct shutter level requested");
	}

	@Override
	public void handle(AsyncResult<Message<JsonObject>> event) {
		try {
			// A failed request also lands here, since result() is null on failure. The values are
			// then sent unchanged.
			if (event == null || event.result() == null || event.result().body() == null) {
				if (log.isDebugEnabled()) {
					log.debug("Received null event or body from persistence.");
				}
			} else {
				Object level = values.get("LEVEL");
				Object level2 = values.get("LEVEL_2");
				// Read the target values as double
				double shutterLevel = (level != null && level instanceof Number) ? ((Number) level).doubleValue() : 0;
				double slatsLevel = (level2 != null && level2 instanceof Number) ? ((Number) level2).doubleValue() : 0;

				// Example of the first case: slats of 2 s at LEVEL_2 0.5 need 1 s each way. A
				// shutter of 60 s top to bottom at LEVEL 0.99 needs 0.6 s, which is less than 1 s,
				// so LEVEL becomes (60 - 1) / 60 ≈ 0.983. Example of the second case: 50 s bottom
				// to top at LEVEL 0.01 needs 0.5 s, which is less than 1 s, so LEVEL becomes 1 -
				// 49/50 = 0.02.
				double targetShutterLevel = shutterLevel;

				// The slats runtime for full tilt. Represents the time the slats require to move from fully open to fully closed position. One slat state is 1/reference the time.
				double slatsReferenceTime = getReferenceTimeInSeconds(event.result().body(), "REFERENCE_RUNNING_TIME_SLATS_VALUE", "REFERENCE_RUNNING_TIME_SLATS_UNIT");

				// The time the slats need to close (double)
				double slatsTopRunningTime = slatsReferenceTime * (1 - slatsLevel);

				// The time the slats need to open (double)
				double slatsBottomRunningTime = slatsReferenceTime * slatsLevel;

				// The reference running time of the shutter, when moving from top to bottom. Represents the time of the real shutter state only, not the slats.
				double topToBottomReferenceTime = getReferenceTimeInSeconds(event.result().body(), "REFERENCE_RUNNING_TIME_TOP_BOTTOM_VALUE", "REFERENCE_RUNNING_TIME_TOP_BOTTOM_UNIT");

				// The current time when the shutter moves from closed to opened, seen from down to up. Needed to raise the shutter and to close the slats.
				double shutterTopRunningTime = topToBottomReferenceTime * (1 - shutterLevel);

				// The reference running time of the shutter, when moving from bottom to top.
				double bottomToTopReferenceTime = getReferenceTimeInSeconds(event.result().body(), "REFERENCE_RUNNING_TIME_BOTTOM_TOP_VALUE", "REFERENCE_RUNNING_TIME_BOTTOM_TOP_UNIT");

				// The time the shutter needs to move from fully closed to the provided position
				double shutterBottomRunningTime = bottomToTopReferenceTime * shutterLevel;

				// All required values collected, start correction calculations.

				if (shutterTopRunningTime < slatsTopRunningTime) {
					// The slats are up of closed while the shutter is opened. The only chance to "hide" the errors is to close the shutter to the slat's closing time.
					// The shutter input level need to be scaled between done front the fully closed state to the slats closing state.
					// normally:  shutterTopRunningTime / topToBottomReferenceTime => 1 -(shutterTopRunningTime / topToBottomReferenceTime)
					targetShutterLevel = (topToBottomReferenceTime - slatsTopRunningTime) / topToBottomReferenceTime;
				} else if (shutterBottomRunningTime < slatsBottomRunningTime) {
					// The slats are closed from a previous tilt while the shutter is intended to move to down.
					// The consequence of this scenario is that the shutter is raised again to be able to open the slats without collision the shutter.
					// Therefore the target level is scaled between the closed state and the possible opening position of the slats.
					// normally: shutterBottomRunningTime / bottomToTopReferenceTime
					targetShutterLevel = (bottomToTopReferenceTime - slatsBottomRunningTime) / bottomToTopReferenceTime;
					// From open to top is 1 - the corrected level as seen from top to bottom.
					targetShutterLevel = 1 - targetShutterLevel;
				}

				// Check if target level is in valid range:
				if (targetShutterLevel > 1.0) {
					// The result is clamped to 0..1. A zero reference time gives an infinity
					// rather than an exception, and this clamp turns it into 0 or 1.
					targetShutterLevel = 1.0;
				} else if (targetShutterLevel < 0.0) {
					targetShutterLevel = 0.0;
				}

				log.debug("Correct shutter level from {} to {} for slats level {}", shutterLevel, targetShutterLevel, slatsLevel);
				// values is changed in place. LEVEL is always written as a double, even when it
				// was missing (then 0.0) or was not corrected.
				values.put("LEVEL", targetShutterLevel);
			}
		} catch (Exception ex) {
			// Any exception, such as a missing reference value, is swallowed before LEVEL is
			// written, so the original values are sent.
			if (log.isDebugEnabled()) {
				log.debug("Caught exception on level correction update.", ex);
			}
		}

		// A null deviantAddress selects the plain command, otherwise the command carries the
		// deviant address. The reply to either request is not awaited.
		if (deviantAddress == null) {
			DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(accessPointId, device.getID(), channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, values);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		} else {
			DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPointId, device.getID(), channelIndex, "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress);
			vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
		}
	}

	/**
	 * Read the reference time value and and the reference time unit to determine the effective reference time in seconds based on the property and the property unit.
	 *
	 * @param body          Data from the event bus message
	 * @param valueIdentifier The identifier for the time value
	 * @param untiIdentifier The identifier for the unit of the time value
	 * @return The time in seconds based on the property and the corresponding unit.
	 */
	private double getReferenceTimeInSeconds(JsonObject body, String valueIdentifier, String untiIdentifier) {
		// A missing value throws NullPointerException, which is caught in handle. intValue drops
		// fractions, so 12.7 becomes 12.
		Number factor = (Number) body.getValue(valueIdentifier);
		// A missing unit counts as "1S", and unknown units are also treated as seconds. For
		// example, 125 with "100MS" is 12.5 s.
		String unit = body.getString(untiIdentifier, "1S");

		switch (unit) {
			case "10MS":
				return 0.01 * factor.intValue();
			case "100MS":
				return 0.1 * factor.intValue();
			case "10S":
				return 10.0 * factor.intValue();
			case "1S":
			default:
				return 1.0 * factor.intValue();
		}
	}

}
