package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets status values of devices and publishes the changes on "backend.notification.hmip".
 */
public final class VertxNotificationUtil {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(VertxNotificationUtil.class);

	private static final String BACKEND_NOTIFICATION = "backend.notification.hmip";

	private static final String DUTY_CYCLE_LEVEL = "DUTY_CYCLE_LEVEL";

	private VertxNotificationUtil() {
	}

	/**
	 * Sets CONFIG_PENDING of the device's maintenance channel to whether a configuration transmission is pending and
	 * notifies it.
	 */
	public static void createAndSendConfigPending(Vertx vertx, IDevice device) {
		Map<String, Object> values = new HashMap<>();
		values.put("CONFIG_PENDING", device.isAnyConfigurationTransmissionPending());
		String accessPointId = device.getAccessPoint() == null ? null : device.getAccessPoint().getID();
		setAndNotify(vertx, accessPointId, device, 0, values, true);
	}

	/**
	 * Sets UNREACH of the device's maintenance channel and notifies it if it changed.
	 */
	public static void setDeviceToUnreach(Vertx vertx, String accessPointId, String deviceId) {
		Map<String, Object> values = new HashMap<>();
		values.put("UNREACH", Boolean.TRUE);
		tryToSetDeviceChannelStatusAndNotify(vertx, accessPointId, deviceId, 0, values);
	}

	/**
	 * Sets BURST_LIMIT_WARNING of the device's maintenance channel and notifies it if it changed.
	 */
	public static void setDeviceToBurstWarnLimit(Vertx vertx, String accessPointId, String deviceId, boolean warnLimitReached) {
		Map<String, Object> values = new HashMap<>();
		values.put("BURST_LIMIT_WARNING", warnLimitReached);
		tryToSetDeviceChannelStatusAndNotify(vertx, accessPointId, deviceId, 0, values);
	}

	/**
	 * Sets the given status values of a device channel, as far as the channel has them, and notifies those that
	 * changed.
	 */
	public static void tryToSetDeviceChannelStatusAndNotify(Vertx vertx, String accessPointId, String deviceId,
			int channelIndex, Map<String, Object> values) {
		IDevice device = getDevice(vertx, deviceId);
		if (device == null) {
			logger.trace("AP {}: Device {} unknown, status not set", accessPointId, deviceId);
			return;
		}
		setAndNotify(vertx, accessPointId, device, channelIndex, values, false);
	}

	/**
	 * Sets the duty cycle of the access point to the highest duty cycle of the access point itself and of its LAN
	 * routers, and notifies it.
	 *
	 * @param dutyCycle the new duty cycle of the access point's own adapter, null if only a router's value changed
	 */
	public static void setAndNotifyAggregatedAccessPointDutyCycleValue(Vertx vertx, Float dutyCycle,
			ShareableHMIPAccessPoint accessPoint) {
		if (accessPoint == null) {
			return;
		}
		float aggregated;
		if (dutyCycle != null) {
			aggregated = dutyCycle;
		} else {
			Float own = getDutyCycleLevel(getDevice(vertx, accessPoint.getID()));
			aggregated = own != null ? own : 0f;
		}
		if (accessPoint.getRouterIds() != null) {
			for (String routerId : accessPoint.getRouterIds()) {
				Float routerDutyCycle = getDutyCycleLevel(getDevice(vertx, routerId));
				if (routerDutyCycle != null && routerDutyCycle > aggregated) {
					aggregated = routerDutyCycle;
				}
			}
		}
		accessPoint.setDutyCycle(aggregated);
		AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO(accessPoint.getID(),
				"event", -1, BackendNotificationType.DUTY_CYCLE_EVENT, aggregated);
		vertx.eventBus().publish(BACKEND_NOTIFICATION, notification.toJson());
	}

	private static Float getDutyCycleLevel(IDevice device) {
		if (device == null) {
			return null;
		}
		for (IChannel channel : device.getChannelList()) {
			if (channel != null && channel.getStateParameter(DUTY_CYCLE_LEVEL) != null) {
				IParameterValue value = channel.getParameterValue(DUTY_CYCLE_LEVEL);
				if (value != null && value.getValue() instanceof Number) {
					return ((Number) value.getValue()).floatValue();
				}
			}
		}
		return null;
	}

	private static IDevice getDevice(Vertx vertx, String deviceId) {
		LocalMap<String, IDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		return deviceMap.get(deviceId);
	}

	private static void setAndNotify(Vertx vertx, String accessPointId, IDevice device, int channelIndex,
			Map<String, Object> values, boolean notifyUnchanged) {
		IChannel channel = device.getChannel(channelIndex);
		if (channel == null) {
			return;
		}
		long timestamp = System.currentTimeMillis();
		HashMap<String, Object> changed = new HashMap<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (channel.getStateParameter(entry.getKey()) == null) {
				continue;
			}
			IParameterValue oldValue = channel.getParameterValue(entry.getKey());
			channel.setParameterValue(entry.getKey(), timestamp, entry.getValue());
			if (notifyUnchanged || oldValue == null || oldValue.getValue() == null || !oldValue.getValue().equals(entry.getValue())) {
				changed.put(entry.getKey(), entry.getValue());
			}
		}
		if (!changed.isEmpty()) {
			DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointId,
					device.getID(), channelIndex, "event", -1, BackendNotificationType.RECEIVED_STATUS_DATA, changed);
			vertx.eventBus().publish(BACKEND_NOTIFICATION, notification.toJson());
		}
	}
}
