/*
 * Drives an over-the-air firmware update to one device as a state machine on top of
 * AbstractUpdateHandler. The send methods set the handler state and start a transaction.
 * Transaction and event answers then move currentAddress to the image address the device expects
 * next and choose the next step through performNextStep. A periodic Vert.x timer sends at most one
 * queued data frame per tick, and it cancels itself on a tick with nothing queued. Backend
 * notifications about interval timeouts, unreachable devices and excluded devices trigger a
 * resend, a suspend or an abort.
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

import java.util.Collection;

/**
 * Handler for over the air firmware update
 */
public class EventListenerUnicastInternalIntervalHandler extends AbstractUpdateHandler {

	/**
	 * 13 * 1000 milliseconds, so the send timer fires every 13 seconds.
	 */
	private static final long RF_UPDATE_INTERVAL = 13 * 1000;

	// Logger
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(EventListenerUnicastInternalIntervalHandler.class);

	/**
	 * Only this first device of the collection is addressed by the send methods and the interval
	 * timer.
	 */
	protected final HMIPDevice device; // Use first device

	/**
	 * Id of the running periodic timer. 0 means no timer is running, and every start and cancel
	 * path checks or restores that value.
	 */
	private long timerId;

	/**
	 * Data frame waiting for the next timer tick. When the timer fires while this is null, the
	 * timer is cancelled.
	 */
	private OTAUFrame queuedFrame = null;

	/**
	 * Counts interval timeouts. Nothing in this class resets it, so the limit of five resends
	 * applies across the whole update.
	 */
	private int timeoutCount = 0;

	/**
	 *
	 * @param vertx
	 * @param accessPoint
	 * @param firmwareImage
	 * @param deviceType
	 * @param updateId
	 * @param devices
	 */
	public EventListenerUnicastInternalIntervalHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
			final FirmwareImage firmwareImage, final DeviceType deviceType, final Byte updateId,
			final Collection<HMIPDevice> devices) {
		super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);

		// iterator().next() throws NoSuchElementException on an empty collection, so at least one
		// device is required.
		this.device = devices.iterator().next();
	}

	@Override
	protected void processEventResponse(final HMIPDevice hmipDevice, final OTAUFrame frame) {
		switch (frame.getAnswer().getStatusType()) {
		case ACK:
			// Integer division gives the chunk index, so logging happens once per 100 chunks. With
			// a chunk size of 64, address 6400 gives chunk 100 and logs; address 6464 gives chunk
			// 101 and does not.
			if (currentAddress / firmwareImage.getChunkSize() % 100 == 0) {

				logger.debug("AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}",
						accessPoint.getID(), hmipDevice.getID(), currentAddress,
						frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
			}
			currentAddress = frame.getAnswer().getExpectedImageDataAddress();
			// The expected address is compared with the firmware size, not the image data size,
			// and is clamped so it never ends past that size.
			if (currentAddress >= firmwareImage.getFirmwareSize()) {
				currentAddress = firmwareImage.getFirmwareSize();
				performNextStep(HandlerState.END);
			} else {
				performNextStep(HandlerState.SENDING);
			}
			break;
		case NAK_MISSING_UPDATE_FRAME:

			logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
					accessPoint.getID(), hmipDevice.getID(), currentAddress,
					frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
			incrementInternalErrorCounter(hmipDevice.getID());

			// Bytes already sent that the device did not get. With currentAddress 1000 and
			// expected 800, behind is 200. If tolerableRepeatBytes were 128, that would abort.
			int behind = currentAddress - frame.getAnswer().getExpectedImageDataAddress();

			// The counter was just incremented, so the eleventh missed-frame report for this
			// device aborts even when the gap is small.
			if (behind > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
				abort();
			} else {
				// Rewinds so the next SENDING step resends from the address the device asked for.
				currentAddress = frame.getAnswer().getExpectedImageDataAddress();
				performNextStep(HandlerState.SENDING);
			}
			break;
		default:
			logger.debug("AP {}: Event: Unhandled response - {}", accessPoint.getID(), frame.getAnswer().getStatusType());
			performNextStep(HandlerState.SUSPENDED);
			break;
		}
	}

	@Override
	protected void processTransactionResponse(final HMIPDevice hmipDevice, final OTAUFrame frame) {

		switch (getHandlerState()) {
		case INITIALISING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_INIT:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug("AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					// Takes the device's expected address, so the transfer starts wherever the
					// device reports it needs data, which need not be zero.
					currentAddress = frame.getAnswer().getExpectedImageDataAddress();
					performNextStep(HandlerState.SEND);
					break;
				default:
					logger.debug("AP {}: OTAU Handler {}: OTAU Transaction: State {} got unhandled response: {}",
							hmipDevice.getAccessPoint().getID(), handlerId, getHandlerState(),
							frame.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					break;
				}
				break;
			default:
				logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
				break;
			}
			break;
		case CONTINUING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_CONTINUE:
			case UPDATE_DATA:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug("AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					currentAddress = frame.getAnswer().getExpectedImageDataAddress();
					// Falls through to the shared SEND step below the inner switch.
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					incrementInternalErrorCounter(hmipDevice.getID());
					int behind = currentAddress - frame.getAnswer().getExpectedImageDataAddress();
					if (behind > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
						// The return skips the SEND step at the end of the
						// UPDATE_CONTINUE/UPDATE_DATA branch after aborting.
						return;
					} else {
						currentAddress = frame.getAnswer().getExpectedImageDataAddress();
					}
					break;
				case NAK:
					logger.debug("AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}", accessPoint.getID(),
							hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());
					// Tests currentAddress itself, not a gap. A restart through INIT is allowed
					// only while progress is at most tolerableRepeatBytes and the error counter is
					// at most 10; otherwise the update aborts.
					if (currentAddress > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
					} else {
						performNextStep(HandlerState.INIT);
					}
					// The return keeps the INIT or abort outcome from being followed by SEND.
					return;
				default:
					logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(),
							getHandlerState(), frame.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					return;
				}
				// Reached only after an ACK or a tolerated missing-frame NAK; both have already
				// set currentAddress.
				performNextStep(HandlerState.SEND);
				break;
			default:
				logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
				break;
			}
			break;
		case ENDING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_END:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug("AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());
					performNextStep(HandlerState.DONE);
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());
					// A refused end with missing frames rewinds and continues without the gap or
					// counter check used in the other branches. The counter is still incremented,
					// so a later NAK check counts these reports.
					currentAddress = frame.getAnswer().getExpectedImageDataAddress();
					performNextStep(HandlerState.CONTINUE);
					break;
				case NAK:
					logger.debug("AP {}: OTAU Transaction: Device {} cannot end update. next Expected {}", accessPoint.getID(),
							hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());
					if (currentAddress > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
					} else {
						performNextStep(HandlerState.INIT);
					}
					break;
				default:
					logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(),
							getHandlerState(), frame.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					break;
				}
				break;
			default:
				logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
				break;
			}
			break;
		// While streaming data, a transaction answer to a data frame is handled exactly like an
		// event answer.
		case SENDING:
			processEventResponse(hmipDevice, frame);
			break;
		default:
			logger.debug("AP {}: OTAU Transaction: State {} no transaction response expected in this state {} {}",
					accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType(),
					frame.getAnswer().getStatusType());
			performNextStep(HandlerState.SUSPENDED);
			break;
		}
	}

	/**
	 * Keeps the device wired if it is a wired permanent listener and uses the plain permanent
	 * listener mode otherwise. The chunk is read at currentAddress, so that address must be set
	 * before this is called.
	 */
	@Override
	protected OTAUFrame createDataFrame(final HMIPDevice device) {
		ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;

		if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
			nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
		}

		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				ByteArrayUtils.getBytes(accessPoint.getAddress()), ByteArrayUtils.getBytes(device.getAddress()), false,
				accessPoint.getApplicationSequenceNumber(), updateId, false, currentAddress,
				firmwareImage.getImageChunk(currentAddress), nextListenerMode, true);
	}

	@Override
	protected void processBackendNotificationHandlerImplementation(final BaseNotificationDTO baseNotification,
			final JsonObject rawNotification) {
		switch (baseNotification.getNotificationType()) {
		case TIMEOUT:
			logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}", accessPoint.getID(),
					baseNotification.getCallerId(), baseNotification.getRequestId());
			// Only timeouts from the interval-response caller with request id -1 are counted; any
			// other timeout is logged and ignored.
			if (!baseNotification.getCallerId().equals("otau.interval.response") || baseNotification.getRequestId() != -1) {
				break;
			}
			// The check happens before the increment, so the first five matching timeouts in SEND
			// or SENDING trigger a resend and the sixth suspends. Timeouts in any other state
			// suspend right away but still count.
			if ((getHandlerState() == HandlerState.SEND || getHandlerState() == HandlerState.SENDING) && timeoutCount < 5) {
				performNextStep(HandlerState.SEND);
			} else {
				suspend();
			}
			timeoutCount++;
			break;
		/* Connection Notifications */
		case UNREACH: {
			final DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);

			// Suspends when the notification carries any device id, which is not compared with
			// this device, or when it carries this handler's caller id.
			if (deviceDTO.getDeviceId() != null || baseNotification.getCallerId().equals(getCallerId())) {

				logger.debug("AP {}: Backend Notification: Device {} is unreachable", accessPoint.getID(),
						deviceDTO.getDeviceId() == null ? device.getID() : deviceDTO.getDeviceId());

				suspend();
			} else {
				logger.debug("AP {}: Backend Notification: Any device is unreachable {} caller {}",
						accessPoint.getID(), deviceDTO.getDeviceId(), baseNotification.getCallerId());
			}
			break;
		}
		case UNKNOWN_PARAMETER: {
			final DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
			deviceCPNDTO.init(rawNotification);

			logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}", accessPoint.getID(),
					baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(),
					deviceCPNDTO.getParameterName());
			break;
		}
		case DEVICE_EXCLUDED: {
			final DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);

			// Any non-null device id aborts the update; the id is not compared with this handler's
			// device.
			if (deviceDTO.getDeviceId() != null) {
				logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), deviceDTO.getDeviceId());
				abort();
			} else {
				logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), "UNKNOWN");
			}
			break;
		}

		default:
			logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", accessPoint.getID(),
					baseNotification.getNotificationType());
			break;
		}
	}

	@Override
	protected void sendEnd(final boolean force) {
		// Unlike the init, continue and data paths, this does not restart the interval timer.
		setHandlerState(HandlerState.ENDING);
		createAndStartTransaction(createEndFrame(device), device);
	}

	@Override
	protected void sendContinue(final boolean force) {
		// Resends the data frame at currentAddress as a new transaction and restarts the timer.
		setHandlerState(HandlerState.CONTINUING);
		createAndStartTransaction(createDataFrame(device), device);
		startOtauInterval();
	}

	@Override
	protected void sendInit(final boolean force) {
		setHandlerState(HandlerState.INITIALISING);
		final OTAUFrame frame = createInitFrame(device);
		createAndStartTransaction(frame, device);
		startOtauInterval();
	}

	@Override
	protected void sendData(boolean start) {
		// Entering SENDING from another state forces an immediate send, whatever the caller
		// passed.
		if (getHandlerState() != HandlerState.SENDING) {
			start = true;
			setHandlerState(HandlerState.SENDING);
		}
		if (start) {
			final OTAUFrame frame = createDataFrame(device);
			createAndStartTransaction(frame, device);
			startOtauInterval();
		} else {
			final OTAUFrame frame = createDataFrame(device);
			// Replaces any frame already waiting, so only the newest frame is sent on the next
			// tick.
			queuedFrame = frame;
			// Starts the timer only when none is running, so repeated queueing cannot create extra
			// timers.
			if (timerId == 0) {
				timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
			}
		}
	}

	@Override
	protected void resolveUnknown() {
		// Resumes through CONTINUE when the base class reports the update as continuable;
		// otherwise it suspends.
		if (isContinuable()) {
			performNextStep(HandlerState.CONTINUE);
		} else {
			suspend();
		}
	}

	/**
	 * Each tick sends the queued frame and clears it. The next tick with nothing queued cancels
	 * the timer, so the timer stops one interval after the last queued send.
	 */
	private Handler<Long> otauIntervalHandler = new Handler<Long>() {
		@Override
		public void handle(final Long event) {
			// Send a queued frame, otherwise stop the timer
			if (queuedFrame != null) {
				createAndStartTransaction(queuedFrame, device);
				queuedFrame = null;
			} else if (timerId != 0) {
				// Stop
				vertx.cancelTimer(timerId);
				timerId = 0;
			}
		}
	};

	/**
	 * Drops any queued frame and (re)starts the periodic send timer.
	 */
	private void startOtauInterval() {
		// A frame queued before this call is dropped, because the new transaction is about to be
		// sent directly.
		queuedFrame = null;
		if (timerId != 0) {
			vertx.cancelTimer(timerId);
			timerId = 0;
		}
		// Restarting, rather than keeping the old timer, puts the next tick a full 13 seconds
		// after the send that was just made.
		timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
	}

	@Override
	public void createAndStartCancelTransaction() {
		// Only drops the queued frame and stops the timer; no cancel frame is built or sent here.
		queuedFrame = null;
		if (timerId != 0) {
			vertx.cancelTimer(timerId);
			timerId = 0;
		}
	}
}
