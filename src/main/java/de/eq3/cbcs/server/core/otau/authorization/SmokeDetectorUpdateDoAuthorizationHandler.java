/*
 * Waits for a passed smoke detector self-test on one device, then sends an update start command so
 * its firmware update goes ahead without manual approval. start() registers this object as a
 * consumer on "backend.notification.hmip" and sets a five-minute timer that unregisters it again.
 * handle() matches each notification to the device and reads SMOKE_DETECTOR_TEST_RESULT, either
 * directly or from channel 1 of a transaction notification. On SMOKE_TEST_OK it sends the command
 * on "firmware.update.subsystem.command", cancels the timer and unregisters, so one passed test
 * yields one command. start() must run before handle() or unregister(), because it is what sets
 * the consumer.
 */
package de.eq3.cbcs.server.core.otau.authorization;

import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.SmokeDetectorTestResult;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUCommandType;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUGenericDeviceCommandDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

/**
 * Helper class for automatic authorization of smoke detector updates
 *
 */
public class SmokeDetectorUpdateDoAuthorizationHandler implements
		Handler<Message<JsonObject>> {
	// 5 Minutes
	private final static long AUTHORIZATION_TIMEOUT = 5 * 60 * 1000;
	/**
	 * Device whose test result is awaited; its ID filters notifications, and its ID and access
	 * point ID go into the command.
	 */
	private final IDevice device;
	/**
	 * Null until start() runs, so unregister() depends on start() having been called first.
	 */
	private MessageConsumer<JsonObject> messageConsumer;
	private final Vertx vertx;
	/**
	 * Zero means no timer has been set yet; start() uses that to decide whether an earlier timer
	 * must be cancelled.
	 */
	private long timerId;

	public SmokeDetectorUpdateDoAuthorizationHandler(final Vertx _vertx,
			final IDevice _device) {
		vertx = _vertx;
		device = _device;
	}

	/**
	 * Cancels a timer from an earlier start() before setting a new one, so only the latest
	 * five-minute window unregisters the consumer.
	 */
	public void start() {
		if (timerId != 0) {
			vertx.cancelTimer(timerId);
		}

		// register myself on the event bus
		messageConsumer = vertx.eventBus().consumer("backend.notification.hmip", this);

		// set the timeout timer to 5 minutes
		timerId = vertx.setTimer(AUTHORIZATION_TIMEOUT,
				new Handler<Long>() {
					@Override
					public void handle(final Long timeout) {
						// The window ended without a passed test, so listening stops and no
						// command is sent.
						unregister();
					}
				}
				);

	}

	protected void unregister() {
		messageConsumer.unregister();
	}

	@Override
	public void handle(final Message<JsonObject> message) {
		// The body is parsed once as a base notification only to read its type, then parsed again
		// into the DTO that matches that type.
		final INotificationDTO bnoDTO = new BaseNotificationDTO();
		bnoDTO.init(message.body());

		if (bnoDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA) {
			final DeviceChannelValuesNotificationDTO inDTO = new DeviceChannelValuesNotificationDTO();
			inDTO.init(message.body());
			// Notifications for other devices are ignored, and the consumer stays registered.
			if (inDTO.getDeviceId().equals(device.getID())) {
				if (inDTO.getDeviceParameterKeys().contains("SMOKE_DETECTOR_TEST_RESULT")) {
					// Enum valueOf throws IllegalArgumentException if the text is not exactly the
					// name of a SmokeDetectorTestResult constant.
					final SmokeDetectorTestResult result = SmokeDetectorTestResult.valueOf(inDTO.getDeviceParameter("SMOKE_DETECTOR_TEST_RESULT").toString());
					if (result == SmokeDetectorTestResult.SMOKE_TEST_OK) {
						// create the command to do the authorization
						final OTAUGenericDeviceCommandDTO authCommand = new OTAUGenericDeviceCommandDTO(
								"OTAU_AUTHORIZATION",
								(int) System.currentTimeMillis(),
								OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE,
								device.getAccessPoint().getID(),
								device.getID());

						// Uses request without a reply handler, so the reply is not examined here.
						vertx.eventBus().request(
								"firmware.update.subsystem.command",
								authCommand.toJson());

						// Stopping the timer and the consumer after sending makes sure a later
						// notification with a passed test does not send a second command.
						vertx.cancelTimer(timerId);
						unregister();
					}
				}
			}
		} else if (bnoDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION) {
			final DeviceChannelsValuesNotificationDTO inDTO = new DeviceChannelsValuesNotificationDTO();
			inDTO.init(message.body());
			if (inDTO.getDeviceId().equals(device.getID())) {
				// Transaction notifications carry parameters per channel; only channel 1 is
				// checked, and the null check skips notifications without channel 1.
				if (inDTO.getDeviceChannelParameterKeys(1) != null
						&& inDTO.getDeviceChannelParameterKeys(1).contains("SMOKE_DETECTOR_TEST_RESULT")) {
					final SmokeDetectorTestResult result = SmokeDetectorTestResult.valueOf(inDTO.getDeviceParameter(1, "SMOKE_DETECTOR_TEST_RESULT").toString());
					if (result == SmokeDetectorTestResult.SMOKE_TEST_OK) {
						// create the command to do the authorization
						final OTAUGenericDeviceCommandDTO authCommand = new OTAUGenericDeviceCommandDTO(
								"OTAU_AUTHORIZATION",
								(int) System.currentTimeMillis(),
								OTAUCommandType.FIRMWARE_UPDATE_COMMAND_START_UPDATE,
								device.getAccessPoint().getID(),
								device.getID());

						vertx.eventBus().request(
								"firmware.update.subsystem.command",
								authCommand.toJson());

						vertx.cancelTimer(timerId);
						unregister();
					}
				}
			}
		}
	}

}
