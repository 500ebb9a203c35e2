/*
 * Runs an over-the-air firmware update for a group of devices through one access point. INIT,
 * CONTINUE and END exchanges go to each device in turn as unicast transactions taken from a queue,
 * while image data goes out as multicast frames paced by a periodic Vert.x timer. Transaction
 * responses and backend notifications choose the next state and pass it to performNextStep; a
 * non-zero unicast error count makes the current unicast round repeat from the first device. The
 * send methods, the timer handler and the response handlers share the queue, the error count, the
 * timer id, the queued frame and currentAddress.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelParameterNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PermanentListenerMulticastInternalIntervalHandler
		extends AbstractUpdateHandler {

	/**
	 * Period of the multicast pacing timer in milliseconds, as Vert.x setPeriodic expects. Each
	 * tick sends at most one queued data frame, so after the first frame the data goes out at no
	 * more than one frame every 13 seconds.
	 */
	private static final long RF_UPDATE_INTERVAL = 13000;

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(PermanentListenerMulticastInternalIntervalHandler.class);

	/**
	 * Destination of every multicast data frame; unicast frames are addressed to the device's own
	 * address instead.
	 */
	private static final byte[] MULTICAST_ADDRESS = { (byte) 0xf0, (byte) 0x00,
			(byte) 0x01 };

	/**
	 * Interval (as count of multicast frames) for issuing CONTINUE frames.
	 */
	private int checkInterval = 20;

	/**
	 * Unicast queue, used for sending unicast for CONTINUE, INIT, END.
	 */
	private List<String> unicastQueue = new ArrayList<String>();

	/**
	 * Counter of unicast errors in the current sequence. A non-zero value
	 * causes the sequence to be repeated.
	 */
	private long unicastErrorCount = 0;

	/**
	 * Counts the multicast data frames sent since sending was last started.
	 */
	private long multicastCounter = 0;

	/**
	 * Timer-ID of multicast sending timer.
	 */
	private long timerId;

	/**
	 * Queued multicast frame, latest data frame to be sent. If not null, it
	 * will be sent on the next interval tick.
	 */
	private OTAUFrame queuedFrame = null;

	/**
	 * The checkCycleInterval argument replaces the default of 20 multicast frames between CONTINUE
	 * rounds.
	 */
	public PermanentListenerMulticastInternalIntervalHandler(final Vertx vertx,
			final ShareableHMIPAccessPoint ap,
			final FirmwareImage firmwareImage, final DeviceType deviceType,
			final Byte updateId, final Collection<HMIPDevice> linkedDevices,
			final int checkCycleInterval) {
		super(vertx, ap, firmwareImage, deviceType, updateId,
				linkedDevices);
		checkInterval = checkCycleInterval;
	}

	/**
	 * Starts a unicast round: the queue is refilled with the IDs from deviceIDs in their order,
	 * and the error count is cleared so that errors from an earlier round cannot force another
	 * repeat.
	 */
	private void initUnicastQueue() {
		unicastQueue.clear();
		unicastQueue.addAll(deviceIDs);
		unicastErrorCount = 0;
	}

	/**
	 * Takes devices from the front of the queue, so each device is visited once per round. It
	 * returns null when the queue is empty or when deviceMap has no entry for the ID.
	 */
	private HMIPDevice getNextUnicastDeviceFromQueue() {
		if (unicastQueue.isEmpty()) {
			return null;
		}
		final String id = unicastQueue.remove(0);
		return deviceMap.get(id);
	}

	@Override
	protected void sendContinue(final boolean force) {
		// A new CONTINUE round starts only when forced or when the handler is in another state;
		// otherwise the call serves the next queued device of the running round. Restarting the
		// interval here also drops any multicast frame still waiting in queuedFrame.
		if (force || (getHandlerState() != HandlerState.CONTINUING)) {
			initUnicastQueue();
			setHandlerState(HandlerState.CONTINUING);
			startOtauInterval();
		}
		final HMIPDevice currentDevice = getNextUnicastDeviceFromQueue();
		// Permanent listeners, wired or not, are sent the current image chunk directly as a
		// unicast data frame instead of a CONTINUE frame.
		if ((currentDevice.getListenerMode() == ListenerMode.PERMANENT_LISTENER)
				|| (currentDevice
						.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED)) {
			createAndStartTransaction(createUnicastDataFrame(currentDevice),
					currentDevice);
		} else {
			createAndStartTransaction(createContinueFrame(currentDevice),
					currentDevice);
		}
	}

	@Override
	protected void sendInit(final boolean force) {
		// Starting an INIT round resets currentAddress to 0, so multicast sending later starts
		// from the beginning of the image.
		if (force || (getHandlerState() != HandlerState.INITIALISING)) {
			initUnicastQueue();
			setHandlerState(HandlerState.INITIALISING);
			currentAddress = 0;
			startOtauInterval();
		}
		final HMIPDevice currentDevice = getNextUnicastDeviceFromQueue();
		createAndStartTransaction(createInitFrame(currentDevice),
				currentDevice);
	}

	@Override
	protected void sendEnd(final boolean force) {
		// Unlike INIT and CONTINUE, starting an END round leaves the pacing timer running.
		if (force || (getHandlerState() != HandlerState.ENDING)) {
			initUnicastQueue();
			setHandlerState(HandlerState.ENDING);
		}
		final HMIPDevice currentDevice = getNextUnicastDeviceFromQueue();
		createAndStartTransaction(createEndFrame(currentDevice), currentDevice);
	}

	@Override
	protected void sendData(final boolean firstTime) {
		boolean first = firstTime;
		// Entering SENDING from any other state is always treated as a first send, whatever the
		// caller passed.
		if (getHandlerState() != HandlerState.SENDING) {
			first = true;
			setHandlerState(HandlerState.SENDING);
		}
		if (first) {
			// The first frame is sent at once from the lowest address any device has requested.
			// The timer is then restarted and the counter zeroed; the increment at the end makes
			// it 1, which the ACK handler uses to log the first frame.
			currentAddress = getLowestAddress();
			createAndStartTransaction(createDataFrame(null), false);
			startOtauInterval();
			multicastCounter = 0;
		} else {
			// Later frames are only queued and sent on the next timer tick, so a frame not yet
			// sent is replaced by the newer one. If the timer stopped itself after an empty tick
			// (timerId 0), it is started again here.
			final OTAUFrame frame = createDataFrame(null);
			queuedFrame = frame;
			if (timerId == 0) {
				timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
			}
		}
		multicastCounter++;
	}

	@Override
	protected void resolveUnknown() {
		// A fresh INIT is chosen only when isContinuable() is false and no unicast errors were
		// counted; in every other case the handler tries a CONTINUE round.
		if (!isContinuable() && unicastErrorCount <= 0) {
			performNextStep(HandlerState.INIT);
		} else {
			performNextStep(HandlerState.CONTINUE);
		}
	}

	@Override
	protected OTAUFrame createDataFrame(final HMIPDevice device) {
		// The device argument is ignored, and callers pass null. The frame carries the access
		// point as source, the multicast address as destination and the image chunk at
		// currentAddress. It differs from the unicast variant below only in destination and in the
		// last flag.
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				ByteArrayUtils.getBytes(accessPoint.getAddress()),
				MULTICAST_ADDRESS, false,
				accessPoint.getApplicationSequenceNumber(), updateId, false,
				currentAddress, firmwareImage.getImageChunk(currentAddress),
				ListenerMode.PERMANENT_LISTENER, false);
	}

	protected OTAUFrame createUnicastDataFrame(final HMIPDevice slave) {
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				ByteArrayUtils.getBytes(accessPoint.getAddress()),
				ByteArrayUtils.getBytes(slave.getAddress()), false,
				accessPoint.getApplicationSequenceNumber(), updateId, false,
				currentAddress, firmwareImage.getImageChunk(currentAddress),
				ListenerMode.PERMANENT_LISTENER, true);
	}

	@Override
	protected void processEventResponse(final HMIPDevice hmipDevice,
			final OTAUFrame response) {
		// A missing-frame event stops multicast pacing, unless the handler is already suspended,
		// and then suspends the update. Any other event also suspends it.
		switch (response.getAnswer().getStatusType()) {
		case NAK_MISSING_UPDATE_FRAME:
			logger.debug(
					"AP {}: Event: Device {} missed update frame(s). Current {} - Expected {} of image size {}",
					accessPoint.getID(), hmipDevice.getID(), currentAddress,
					hmipDevice.getDeviceUpdateMetaData().getRequestedAddress(),
					firmwareImage.getImageDataSize());
			if (getHandlerState() != HandlerState.SUSPENDED) {
				createAndStartCancelTransaction();
			}
			performNextStep(HandlerState.SUSPENDED);
			break;
		default:
			logger.debug("AP {}: Event: Unhandled event response - {}",
					accessPoint.getID(), response.getAnswer().getStatusType());
			performNextStep(HandlerState.SUSPENDED);
		}
	}

	@Override
	protected void processTransactionResponse(final HMIPDevice hmipDevice,
			final OTAUFrame response) {
		// Dispatches on the handler state first, then on which frame type was answered, then on
		// the status. Any combination not listed suspends the update.
		switch (getHandlerState()) {
		case INITIALISING:
			switch (response.getAnswer().getAnswerToFrameType()) {
			case UPDATE_INIT:
				switch (response.getAnswer().getStatusType()) {
				case ACK:
					// Stores the address the device expects next and marks it continuable, then
					// checks its progress, which may abort the device.
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress(),
							firmwareImage.getImageDataSize());
					// perform next step
					if (unicastQueue.isEmpty()) {
						// After the last device of the round, a clean round moves on to multicast
						// sending, and a round with errors repeats INIT for all devices. While
						// devices remain, INITIALISING serves the next one.
						if (unicastErrorCount == 0) {
							performNextStep(HandlerState.SEND);
						} else {
							performNextStep(HandlerState.INIT);
						}
					} else {
						performNextStep(HandlerState.INITIALISING);
					}
					break;
				default:
					logger.debug(
							"AP {}: OTAU Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(),
							response.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
				}
				break;
			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(),
						response.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}
			break;
		case CONTINUING:
			switch (response.getAnswer().getAnswerToFrameType()) {
			case UPDATE_CONTINUE:
			case UPDATE_DATA:
				switch (response.getAnswer().getStatusType()) {
				// A missing-frame NAK still leaves the device continuable at its expected address,
				// whereas a plain NAK below marks it as not continuable.
				case NAK_MISSING_UPDATE_FRAME:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress(),
							firmwareImage.getImageDataSize());
					break;
				case ACK:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress(),
							firmwareImage.getImageDataSize());
					break;
				case NAK:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(),
							false,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress());
					break;
				default:
					logger.debug(
							"AP {}: OTAU Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(),
							response.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					return;
				}
				// perform next step
				if (unicastQueue.isEmpty()) {
					// When the round is finished, errors repeat the CONTINUE round. Without
					// errors, sending resumes if isContinuable() holds, and otherwise the update
					// restarts with INIT.
					if (unicastErrorCount == 0) {
						if (isContinuable()) {
							performNextStep(HandlerState.SEND);
						} else {
							performNextStep(HandlerState.INIT);
						}
					} else {
						performNextStep(HandlerState.CONTINUE);
					}
				} else {
					performNextStep(HandlerState.CONTINUING);
				}
				break;
			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(),
						response.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}
			break;
		case ENDING:
			switch (response.getAnswer().getAnswerToFrameType()) {
			case UPDATE_END:
				switch (response.getAnswer().getStatusType()) {
				case NAK_MISSING_UPDATE_FRAME:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress());
					break;
				case ACK:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(), true,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							currentAddress,
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress());
					break;
				case NAK:
					updateAndCheckDeviceUpdateMetaData(hmipDevice.getID(),
							false,
							response.getAnswer().getExpectedImageDataAddress());
					logger.debug(
							"AP {}: OTAU Transaction: Device {} cannot end update. Expected {}",
							accessPoint.getID(), hmipDevice.getID(),
							hmipDevice.getDeviceUpdateMetaData()
									.getRequestedAddress());
					break;
				default:
					logger.debug(
							"AP {}: OTAU Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(),
							response.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					return;
				}
				// perform next step
				if (unicastQueue.isEmpty()) {
					if (unicastErrorCount == 0) {
						// When the lowest requested address is still below the firmware size, some
						// device lacks data and the update returns to CONTINUE. Example: with a
						// size of 1000, a device expecting 960 forces CONTINUE, while all devices
						// at 1000 give DONE.
						if (getLowestAddress() < firmwareImage.getFirmwareSize()) {
							performNextStep(HandlerState.CONTINUE);
						} else {
							performNextStep(HandlerState.DONE);
						}
					} else {
						performNextStep(HandlerState.END);
					}
				} else {
					performNextStep(HandlerState.ENDING);
				}
				break;
			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(),
						response.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}
			break;
		case SENDING:
			// While multicasting, a transaction response is handled like an asynchronous event,
			// which always ends in SUSPENDED.
			processEventResponse(hmipDevice, response);
			break;
		default:
			logger.debug(
					"AP {}:  OTAU Transaction: State {} no transaction response expected in this state {} {}",
					accessPoint.getID(), getHandlerState(),
					response.getAnswer().getAnswerToFrameType(),
					response.getAnswer().getStatusType());
			performNextStep(HandlerState.SUSPENDED);
		}
	}

	@Override
	protected void processBackendNotificationHandlerImplementation(
			final BaseNotificationDTO baseNotification,
			final JsonObject rawNotification) {
		switch (baseNotification.getNotificationType()) {
		case RESPONSE_ACK:
			switch (getHandlerState()) {
			case SENDING:
				// An ACK counts only if it matches this handler's caller id and the current OTAU
				// transaction id; ACKs for other requests fall through silently.
				if (baseNotification.getCallerId().equals(getCallerId())
						&& baseNotification
								.getRequestId() == getCurrentOtauTransactionId()) {
					// Logs on the first frame and every 100th chunk. Example: with a chunk size of
					// 128, currentAddress 12800 gives chunk 100, and 100 % 100 is 0.
					if ((multicastCounter == 1)
							|| (((currentAddress
									/ firmwareImage.getChunkSize())
									% 100) == 0)) {
						logger.debug(
								"AP {}: Backend Notification: Sent {} of image size {}",
								accessPoint.getID(), multicastCounter,
								checkInterval);
					}
					// advance to the next chunk
					currentAddress += firmwareImage.getChunkSize();
					setRequestedAddress(currentAddress);

					// check whether end is reached
					if (currentAddress >= firmwareImage.getFirmwareSize()) {
						// Clamps the address so the final chunk cannot overshoot. Example: with
						// size 1000 and chunk size 128, eight ACKs reach 1024, which is set back
						// to 1000 before END.
						currentAddress = firmwareImage.getFirmwareSize();
						setRequestedAddress(currentAddress);
						performNextStep(HandlerState.END);
					} else if (multicastCounter < checkInterval) {
						performNextStep(HandlerState.SENDING);
					} else {
						performNextStep(HandlerState.CONTINUE);
					}
				}
				break;
			default:
				logger.debug(
						"AP {}: Backend Notification: got unhandled ACK in state {} with callerID {} and requestID {}",
						getAccessPoint().getID(), getHandlerState(),
						baseNotification.getCallerId(),
						baseNotification.getRequestId());
			}
			break;
		case TIMEOUT:
			logger.debug("AP {}: Backend Notification: Timeout. Caller {} Request {}",
					accessPoint.getID(), baseNotification.getCallerId(),
					baseNotification.getRequestId());
			break;
		case UNREACH:
			// An unreachable device is marked not continuable with requested address 0 and counts
			// as a unicast error. When the queue is empty the current round is repeated, with
			// CONTINUE for any state other than INITIALISING or ENDING; otherwise the current
			// state carries on with the next device. Without a device id the notification is only
			// logged.
			DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);
			String xErrorDevice = "UNKNOWN";
			if (deviceDTO.getDeviceId() != null) {
				xErrorDevice = deviceDTO.getDeviceId();
				logger.debug("AP {}: Backend Notification: Device {} is unreachable",
						accessPoint.getID(), xErrorDevice);
				updateAndCheckDeviceUpdateMetaData(deviceDTO.getDeviceId(),
						false, 0);
				unicastErrorCount++;
				if (unicastQueue.isEmpty()) {
					switch (getHandlerState()) {
					case INITIALISING:
						performNextStep(HandlerState.INIT);
						break;
					case CONTINUING:
						performNextStep(HandlerState.CONTINUE);
						break;
					case ENDING:
						performNextStep(HandlerState.END);
						break;
					default:
						performNextStep(HandlerState.CONTINUE);
					}
				} else {
					performNextStep(getHandlerState());
				}
				break;
			}
			logger.debug("AP {}: Backend Notification: Device {} is unreachable",
					accessPoint.getID(), xErrorDevice);
			break;
		case DEVICE_EXCLUDED:
			// An excluded device is aborted and the whole update is suspended; without a device id
			// the notification is only logged.
			deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);
			xErrorDevice = "UNKNOWN";
			if (deviceDTO.getDeviceId() != null) {
				xErrorDevice = deviceDTO.getDeviceId();
				logger.debug("AP {}: Backend Notification: Device {} was excluded",
						accessPoint.getID(), xErrorDevice);
				abortDevice(deviceDTO.getDeviceId());
				performNextStep(HandlerState.SUSPENDED);
				break;
			}
			logger.debug("AP {}: Backend Notification: Device {} was excluded",
					accessPoint.getID(), xErrorDevice);
			break;
		case UNKNOWN_PARAMETER:
			// Logs the parameter details; with no break, execution then continues into the default
			// case as well.
			DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
			deviceCPNDTO.init(rawNotification);
			logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}",
					accessPoint.getID(), baseNotification.getNotificationType(),
					deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(),
					deviceCPNDTO.getParameterName());
		default:
			logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}",
					accessPoint.getID(), baseNotification.getNotificationType());
		}
	}

	/**
	 * Updates the device's update meta data and checks its progress.
	 */
	protected void updateAndCheckDeviceUpdateMetaData(final String deviceID,
			final boolean isContinuable, final int requestedAddress) {
		// An ID with no entry in deviceMap is aborted instead of updated.
		final HMIPDevice device = deviceMap.get(deviceID);
		if (device != null) {
			device.getDeviceUpdateMetaData().setContinuable(isContinuable);
			device.getDeviceUpdateMetaData().setRequestedAddress(requestedAddress);
			// check for error conditions
			checkDeviceProgress(device);
		} else {
			abortDevice(deviceID);
		}
	}

	private void checkDeviceProgress(final HMIPDevice device) {
		// behind is how far the device lags the multicast position. Example: with currentAddress
		// 2048 and a requested address of 1792, behind is 256. A lag, or a device that is not
		// continuable, counts one error while behind stays under tolerableRepeatBytes. A lag above
		// that limit, or more than 10 errors, aborts the device.
		int behind = currentAddress
				- device.getDeviceUpdateMetaData().getRequestedAddress();
		// check recurrent write faults
		if ((behind > 0 || !device.getDeviceUpdateMetaData().isContinuable())
				&& (behind < tolerableRepeatBytes)) {
			incrementInternalErrorCounter(device.getID());
			logger.debug("AP {}: Device {} has {} errors", accessPoint.getID(),
					device.getID(), getInternalErrorCounter(device.getID()));
		}
		// check exceed acceptable maximum error count (either because of write
		// errors or because of missing update pages)
		if ((behind > tolerableRepeatBytes)
				|| (getInternalErrorCounter(device.getID()) > 10)) {
			abortDevice(device.getID());
		}
	}

	/**
	 * Each tick sends the queued frame and clears it. A tick with nothing queued cancels the timer
	 * and sets timerId to 0, which this code treats as no timer, so sendData must start it again.
	 */
	private Handler<Long> otauIntervalHandler = new Handler<Long>() {

		@Override
		public void handle(final Long event) {
			if (queuedFrame != null) {
				createAndStartTransaction(queuedFrame, false);
				queuedFrame = null;
			} else {
				if (timerId != 0) {
					vertx.cancelTimer(timerId);
					timerId = 0;
				}
			}
		}
	};

	/**
	 * Drops any stale queued frame and replaces a running timer, so the next tick comes a full
	 * interval after this call.
	 */
	private void startOtauInterval() {
		queuedFrame = null;
		if (timerId != 0) {
			vertx.cancelTimer(timerId);
			timerId = 0;
		}
		timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
	}

	/**
	 * Here cancelling only stops multicast pacing by clearing the queued frame and the timer. No
	 * frame is sent, so a transaction already started is not affected.
	 */
	@Override
	public void createAndStartCancelTransaction() {
		queuedFrame = null;
		if (timerId != 0) {
			vertx.cancelTimer(timerId);
			timerId = 0;
		}
	}

}
