/*
 * Runs the live update of one device through the access point's own radio module, as a step
 * machine driven by event bus messages and timers. start registers the listeners and sends a
 * preparing event through the access point's transaction queue. When that event returns, or for an
 * unreachable device when the later pending event arrives, the reboot transaction is queued. An
 * acknowledged reboot makes the radio module wait for the bootloader's info frame, whose protocol
 * version is used to build the frame sequence; a periodic timer then writes one frame per tick.
 * After the last frame the handler waits for the device to be included again; stop(true) ends it
 * then, and each failure calls stop(false).
 */
package de.eq3.cbcs.server.core.live_otau.handler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.live_otau.LiveOTAUState;
import de.eq3.cbcs.server.core.live_otau.util.FirmwareUpdateSequenceFactory;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPreparingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Live update of a device that the access point's own radio module reaches directly: after the reboot
 * into its bootloader the device announces itself with an info frame, and the firmware goes out as low
 * level MAC frames (init, page parts, page ends, end) of the radio module.
 * <p>
 * Low level MAC frames are [type | 0x80 if an answer is requested][frame counter][device address][payload];
 * the info frame's first payload byte is the bootloader's update protocol version.
 */
public class SingleAdapterLiveUpdateHandler extends AbstractLiveUpdateHandler {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SingleAdapterLiveUpdateHandler.class);

	/**
	 * Together with REBOOT_REQUEST_ID and the access point id, this caller id lets
	 * handleBackendNotification pick the answer to its own reboot transaction out of all backend
	 * notifications.
	 */
	private static final String CALLER_ID = "SINGLE_ADAPTER_LIVE_UPDATE";
	private static final int REBOOT_REQUEST_ID = 1001;
	/**
	 * Transaction id given to the direct adapter calls of this handler: the wait for the info
	 * frame, the frame writes and the receive mode reset.
	 */
	private static final int NO_TRANSACTION = -1;
	/**
	 * Passed to the reboot transaction as its time argument.
	 */
	private static final byte TIME_TO_REBOOT = 5;
	/** seconds the radio module waits for the info frame of the rebooted device */
	private static final int INFO_FRAME_TIMEOUT = 20;
	/** pause between two low level MAC frames (ms) */
	private static final long FRAME_INTERVAL = 100;
	/** header of a low level MAC frame: type, frame counter, 3 byte address */
	private static final int FRAME_HEADER_LENGTH = 5;

	/**
	 * The current step guards every incoming message and timer callback, so a message that arrives
	 * in any step other than the one it belongs to is dropped and cannot restart a step.
	 */
	private enum Step {
		CREATED, PREPARING, KEYPRESS_PENDING, SEND_REBOOT, WAIT_FOR_INFO, SENDING, REBOOTING, FINISHED
	}

	/**
	 * Holds all three registrations made in start, so that stop can unregister them.
	 */
	private final List<MessageConsumer<JsonObject>> messageConsumer = new ArrayList<>();
	private Step step = Step.CREATED;
	private List<FirmwareUpdateFrame> updateFrames = new ArrayList<>();
	/**
	 * Index of the next frame in updateFrames to write; it equals updateFrames.size() once all
	 * frames are sent.
	 */
	private int currentFrame = 0;
	/**
	 * Shared by the info frame timeout and the periodic frame sender, which never run at the same
	 * time; it stays -1 until the first timer is set.
	 */
	private long timerId = -1;

	public SingleAdapterLiveUpdateHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage, HMIPDevice device) {
		super(vertx, accessPoint, firmwareImage, device);
	}

	@Override
	public void start() {
		// The listeners are registered before the preparing transaction is queued, so its
		// returning notification finds them in place.
		messageConsumer.add(vertx.eventBus().consumer("backend.notification.hmip", message -> handleBackendNotification(message.body())));
		messageConsumer.add(vertx.eventBus().consumer("firmware.live.update.notification", message -> handleUpdateNotification(message.body())));
		messageConsumer.add(vertx.eventBus().consumer("firmware.live.update.ll.mac.notification." + accessPoint.getID(),
				message -> handleLowLevelMacFrame(message.body().getString("data"))));

		sendUpdateStatusNotification(LiveOTAUState.PREPARING);
		vertx.eventBus().publish("firmware.live.update.handler.response",
				new OTAUBaseHandlerResponseDTO(handlerId, OTAUHandlerResponseCode.TASK_STARTED).toJson());

		// the preparing event comes back through the access point's transaction queue
		step = Step.PREPARING;
		// handleUpdateNotification answers the returning event with prepared() only while the step
		// is still PREPARING.
		TransactionManagement.queueTransaction(vertx, TransactionTaskFactory.createSendEventbusNotificationTransaction(accessPoint, handlerId,
				"firmware.live.update.notification", new OTAUTransactionPreparingUpdateDeviceEventDTO(accessPoint.getID(), device.getID()).toJson()));
	}

	private void prepared() {
		// A reachable device gets the reboot frame at once. For any other device the record is
		// flagged instead, and the reboot is sent when the pending update event arrives in step
		// KEYPRESS_PENDING.
		if (device.isReachable()) {
			sendReboot();
		} else {
			// the reboot frame goes out when the device shows up (key press)
			device.setRebootFramePending(true);
			sendUpdateStatusNotification(LiveOTAUState.READY_FOR_UPDATE);
			step = Step.KEYPRESS_PENDING;
		}
	}

	private void sendReboot() {
		// The step must be SEND_REBOOT before the answer arrives, because
		// handleBackendNotification accepts the reboot's ACK, NAK, UNREACH or TIMEOUT only in this
		// step.
		step = Step.SEND_REBOOT;
		TransactionManagement.queueTransaction(vertx,
				TransactionTaskFactory.createRebootTransaction(device, accessPoint, CALLER_ID, REBOOT_REQUEST_ID, TIME_TO_REBOOT));
	}

	private void waitForInfoFrame() {
		final HomeMaticIPTRXCommAdapter adapter = getAdapter();
		// Without a radio module of this adapter type the update is aborted before the access
		// point is marked busy.
		if (adapter == null) {
			logger.warn("AP {}: no radio module for the live update of device {}", accessPoint.getID(), device.getID());
			stop(false);
			return;
		}
		step = Step.WAIT_FOR_INFO;
		sendUpdateStatusNotification(LiveOTAUState.REBOOT_PRE);
		// From here on the access point counts as busy with this device's live update; stop and
		// the end of sendNextFrame clear this again.
		TransactionManagement.setLiveUpdateInProgress(vertx, accessPoint.getID(), device.getAddressBytes());
		try {
			adapter.waitForHmipLiveOtauInfoFrame(INFO_FRAME_TIMEOUT, ByteArrayUtils.getBytes(device.getID()), accessPoint.getID(), NO_TRANSACTION);
		} catch (Exception e) {
			logger.error("AP " + accessPoint.getID() + ": live update of device " + device.getID() + " could not wait for the device", e);
			stop(false);
			return;
		}
		// The guard timer runs 100 ms longer than the radio module's own wait: 20 × 1000 + 100 =
		// 20100 ms. It aborts only if no info frame has moved the step on in the meantime.
		timerId = vertx.setTimer(INFO_FRAME_TIMEOUT * 1000L + FRAME_INTERVAL, id -> {
			if (step == Step.WAIT_FOR_INFO) {
				logger.warn("AP {}: device {} did not announce its bootloader", accessPoint.getID(), device.getID());
				stop(false);
			}
		});
	}

	private void handleLowLevelMacFrame(final String hexData) {
		// Frames are taken only while waiting for the info frame, so a repeated info frame
		// arriving after sending has started is ignored.
		if (step != Step.WAIT_FOR_INFO || hexData == null) {
			return;
		}
		final byte[] data = ByteArrayUtils.getBytes(hexData);
		// Bytes 2 to 4 hold the sender address; a frame shorter than the 5 byte header, or one
		// from another device, is dropped. For example, the data 01 07 12 AB 34 02 for device
		// address "12AB34" passes with protocol version 2.
		if (data.length < FRAME_HEADER_LENGTH
				|| !ByteArrayUtils.getHexString(Arrays.copyOfRange(data, 2, FRAME_HEADER_LENGTH)).equals(device.getAddress())) {
			return;
		}
		// An info frame without a payload byte counts as protocol version 0.
		final int protocolVersion = data.length > FRAME_HEADER_LENGTH ? data[FRAME_HEADER_LENGTH] & 0xFF : 0;
		logger.debug("AP {}: device {} is in its bootloader (update protocol {}), sending firmware {}", accessPoint.getID(),
				device.getID(), protocolVersion, firmwareImage.getVersion());
		// The info frame has arrived, so the timeout must not fire; the same field then holds the
		// periodic sender.
		vertx.cancelTimer(timerId);
		updateFrames = FirmwareUpdateSequenceFactory.createUpdateSequence(firmwareImage.getEncryptedImage(), device.getAddressBytes(), protocolVersion);
		currentFrame = 0;
		step = Step.SENDING;
		device.setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE);
		sendDeviceUpdateStateChangedNotification();
		saveDevice();
		// A periodic timer gives a fixed 100 ms pause between frames; sendNextFrame cancels it
		// after the last frame.
		timerId = vertx.setPeriodic(FRAME_INTERVAL, id -> sendNextFrame());
	}

	private void sendNextFrame() {
		if (step != Step.SENDING) {
			return;
		}
		final HomeMaticIPTRXCommAdapter adapter = getAdapter();
		if (adapter == null) {
			stop(false);
			return;
		}
		try {
			// Every frame is written with the FREQUENCY_BITRATE_869_50K option. Any write error
			// aborts the whole update, with no retry of the frame.
			adapter.writeFirmwareUpdateFrame(EnumSet.of(LowLevelMacOption.FREQUENCY_BITRATE_869_50K), 0, updateFrames.get(currentFrame),
					accessPoint.getID(), NO_TRANSACTION);
		} catch (Exception e) {
			logger.error("AP " + accessPoint.getID() + ": live update frame " + currentFrame + " of device " + device.getID() + " not sent", e);
			stop(false);
			return;
		}
		currentFrame++;
		// Progress is reported every ten frames and after the last one. With 250 frames, for
		// example, the reports read 4 % after frame 10, 8 % after frame 20 and 100 % after frame
		// 250.
		if (currentFrame % 10 == 0 || currentFrame == updateFrames.size()) {
			sendUpdateStatusNotification(LiveOTAUState.DATA_TRANSFER, 100d * currentFrame / updateFrames.size());
		}
		// After the last frame the periodic timer is cancelled and the radio module is set back to
		// its default receive mode; a failure there is only logged. The handler then waits in
		// REBOOTING for the device to be included.
		if (currentFrame >= updateFrames.size()) {
			vertx.cancelTimer(timerId);
			try {
				adapter.rxModeDefault(accessPoint.getID(), NO_TRANSACTION);
			} catch (Exception e) {
				logger.warn("AP {}: radio module not set back to default receive mode: {}", accessPoint.getID(), e.getMessage());
			}
			// release the access point and wait for the device to come back with its new firmware
			TransactionManagement.setNoLiveUpdateInProgress(vertx, accessPoint.getID());
			step = Step.REBOOTING;
			sendUpdateStatusNotification(LiveOTAUState.REBOOT_POST);
		}
	}

	private HomeMaticIPTRXCommAdapter getAdapter() {
		final ICommunicationAdapter adapter = commAdapterMap.get(accessPoint.getID());
		// Returns null for a missing adapter as well as for one of another type; the callers abort
		// in both cases.
		return adapter instanceof HomeMaticIPTRXCommAdapter ? (HomeMaticIPTRXCommAdapter) adapter : null;
	}

	private void handleUpdateNotification(final JsonObject body) {
		final OTAUBaseNotificationDTO baseDTO = new OTAUBaseNotificationDTO();
		baseDTO.init(body);
		final OTAUDeviceEventDTO event = new OTAUDeviceEventDTO();
		event.init(body);
		// Every live update listens on this address, so events for other access points or devices
		// are skipped.
		if (!accessPoint.getID().equals(event.getAccessPointId()) || !device.getID().equals(event.getDeviceId())) {
			return;
		}
		switch (baseDTO.getNotificationType()) {
			case FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT:
				if (step == Step.PREPARING) {
					prepared();
				}
				break;
			case FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT:
				if (step == Step.KEYPRESS_PENDING) {
					sendReboot();
				}
				break;
			default:
				break;
		}
	}

	private void handleBackendNotification(final JsonObject body) {
		final BaseNotificationDTO baseDTO = new BaseNotificationDTO();
		baseDTO.init(body);
		if (baseDTO.getNotificationType() == BackendNotificationType.UNKNOWN) {
			return;
		}
		switch (baseDTO.getNotificationType()) {
			case DEVICE_INCLUDED:
			case DEVICE_REINCLUDED:
				final AccessPointDevicesNotificationDTO devicesDTO = new AccessPointDevicesNotificationDTO();
				devicesDTO.init(body);
				// The update counts as finished only in REBOOTING, and only if the first device of
				// the notification is this device at this access point.
				if (step == Step.REBOOTING && accessPoint.getID().equals(devicesDTO.getAccessPointId()) && !devicesDTO.getDeviceDTOs().isEmpty()
						&& device.getID().equals(devicesDTO.getDeviceDTOs().iterator().next().getDeviceId())) {
					logger.debug("AP {}: Device {} was reincluded after update. Update finished", accessPoint.getID(), device.getID());
					stop(true);
				}
				break;
			case RESPONSE_ACK:
			case RESPONSE_NAK:
			case UNREACH:
			case TIMEOUT:
				// Caller id, request id and access point id must all match, so answers to other
				// transactions are ignored. Only an ACK moves on to the bootloader wait; any other
				// result aborts.
				if (step == Step.SEND_REBOOT && CALLER_ID.equals(baseDTO.getCallerId()) && baseDTO.getRequestId() == REBOOT_REQUEST_ID
						&& accessPoint.getID().equals(body.getValue("accesspoint.id"))) {
					if (baseDTO.getNotificationType() == BackendNotificationType.RESPONSE_ACK) {
						waitForInfoFrame();
					} else {
						logger.warn("AP {}: device {} did not take the reboot: {}", accessPoint.getID(), device.getID(), baseDTO.getNotificationType());
						stop(false);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void stop(boolean successful) {
		// The FINISHED guard makes stop run only once, so a second call does nothing, such as one
		// from a frame error after the update has already ended.
		if (step == Step.FINISHED) {
			return;
		}
		step = Step.FINISHED;
		if (timerId != -1) {
			vertx.cancelTimer(timerId);
		}
		// The access point is released here as well, since the update may end while it is still
		// marked busy.
		TransactionManagement.setNoLiveUpdateInProgress(vertx, accessPoint.getID());
		for (MessageConsumer<JsonObject> consumer : messageConsumer) {
			consumer.unregister();
		}
		messageConsumer.clear();
		// Subscribers receive TASK_FINISHED for stop(true) and TASK_ABORTED for stop(false),
		// followed by the device's state and an INACTIVE status.
		vertx.eventBus().publish("firmware.live.update.handler.response",
				new OTAUBaseHandlerResponseDTO(handlerId, successful ? OTAUHandlerResponseCode.TASK_FINISHED : OTAUHandlerResponseCode.TASK_ABORTED).toJson());
		sendDeviceUpdateStateChangedNotification();
		sendUpdateStatusNotification(LiveOTAUState.INACTIVE);
	}
}
