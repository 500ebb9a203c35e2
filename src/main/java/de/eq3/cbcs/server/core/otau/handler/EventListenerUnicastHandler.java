/*
 * Runs the firmware update of one permanently powered device as a state machine driven by
 * performNextStep. Input comes from three places: transaction responses to init, continue and end
 * frames, event responses while data frames are streamed in an OTAU interval, and backend
 * notifications such as response acks, unreachability and timeouts. currentAddress is the shared
 * position in the image. A device ACK moves it to the address the device expects next. A
 * missed-frame NAK moves it back only while the gap is within tolerableRepeatBytes and the device
 * has had at most ten errors; otherwise the update is aborted. Answers that do not fit the current
 * state suspend the update.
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

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

/**
 * Update Handler for devices with permanently powered on access devices (e.g.
 * Power Switches, Temperature computers). Those devices do not expect a
 * response for their {@link HMIPDevice}, the response is sent as event.
 * 
 */
public class EventListenerUnicastHandler extends AbstractUpdateHandler {

	private final static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(EventListenerUnicastHandler.class);

	/**
	 * The one device updated; it is the first element of the collection, so an empty collection
	 * makes the constructor throw NoSuchElementException.
	 */
	protected final HMIPDevice device;
	/**
	 * Counts interval timeouts; it is private and is only ever increased, so the limit applies
	 * over the whole update.
	 */
	private int timeoutCount = 0;

	public EventListenerUnicastHandler(final Vertx _vertx,
			final ShareableHMIPAccessPoint _accessPoint,
			final FirmwareImage _image, final DeviceType _deviceType,
			final Byte _updateId, final Collection<HMIPDevice> _device) {
		super(_vertx, _accessPoint, _image, _deviceType, _updateId, _device);
		device = _device.iterator().next();
	}

	@Override
	protected void processEventResponse(final HMIPDevice hmipDevice,
			final OTAUFrame frame) {
		switch (frame.getAnswer().getStatusType()) {
		case ACK:
			// log only every 100th chunk
			if (currentAddress / firmwareImage.getChunkSize() % 100 == 0) {
				logger.debug(
						"AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}",
						accessPoint.getID(), hmipDevice.getID(), currentAddress,
						frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
			}
			currentAddress = frame.getAnswer().getExpectedImageDataAddress();
			// Clamps the address to the firmware size before ending. With an expected address of
			// 70000 and a size of 65536, the address becomes 65536 and END follows.
			if (currentAddress >= firmwareImage.getFirmwareSize()) {
				currentAddress = firmwareImage.getFirmwareSize();
				// reached the end
				performNextStep(HandlerState.END);
			} else {
				// If the handler is still in SENDING, it waits for the MAC ack; the RESPONSE_ACK
				// notification then moves it back to SENDING. From any other state it returns to
				// SENDING at once.
				if (getHandlerState() != HandlerState.SENDING) {
					// set back to sending
					performNextStep(HandlerState.SENDING);
				} else {
					// the device confirmed a sent frame with the sending status
					// wait for transaction acknowledge
					performNextStep(HandlerState.SENDING_WAIT_MAC_ACK);
				}
			}
			break;
		case NAK_MISSING_UPDATE_FRAME:
			logger.debug(
					"AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
					accessPoint.getID(), hmipDevice.getID(), currentAddress,
					frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
			incrementInternalErrorCounter(hmipDevice.getID());

			// Example: current 5000 and expected 4000 give 1000 bytes behind. The update aborts if
			// that exceeds tolerableRepeatBytes or this is the device's eleventh error; otherwise
			// sending resumes at 4000.
			final int behind = currentAddress
					- frame.getAnswer().getExpectedImageDataAddress();
			if (behind > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
				abort();
			} else {
				currentAddress = frame.getAnswer()
						.getExpectedImageDataAddress();
				performNextStep(HandlerState.SENDING);
			}
			break;

		default:
			logger.debug("AP {}: Event: Unhandled response - {}", accessPoint.getID(),
					frame.getAnswer().getStatusType());
			performNextStep(HandlerState.SUSPENDED);
		}
	}

	@Override
	protected void processTransactionResponse(final HMIPDevice hmipDevice,
			final OTAUFrame frame) {
		// Dispatches on the state set by the send method that started the transaction, which is
		// sendInit, sendContinue or sendEnd.
		switch (getHandlerState()) {
		case INITIALISING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_INIT:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					// The device may name a starting address other than zero, and sending resumes
					// from there.
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();

					// start the sending phase
					performNextStep(HandlerState.SEND);
					break;

				default:
					logger.debug(
							"AP {}: OTAU Handler {}: OTAU Transaction: State {} got unhandled response: {}",
							hmipDevice.getAccessPoint().getID(), handlerId, getHandlerState(),
							frame.getAnswer().getStatusType());
					performNextStep(HandlerState.SUSPENDED);
				}

				break;

			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer()
								.getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}

			break;
		case CONTINUING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_CONTINUE:
			case UPDATE_DATA:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					// The address moves forward, and the code after the inner switch sends the
					// next data via SEND.
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
					incrementInternalErrorCounter(hmipDevice.getID());
					final int behind = currentAddress
							- frame.getAnswer().getExpectedImageDataAddress();
					// Same rewind rule as for event responses; the return keeps the SEND step
					// below from running after an abort.
					if (behind > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
						return;
					} else {
						currentAddress = frame.getAnswer()
								.getExpectedImageDataAddress();
					}
					break;

				case NAK:
					// re-initiate the update if still near the beginning,
					// otherwise abort
					logger.debug(
							"AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}",
							accessPoint.getID(), hmipDevice.getID(), frame.getAnswer()
									.getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());

					// A restart from INIT is only tried while little data has been sent, up to
					// tolerableRepeatBytes; the return skips SEND in both branches.
					if (currentAddress > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
					} else {
						// send a init for re-initiate the update
						performNextStep(HandlerState.INIT);
					}
					return;
				default:
					logger.debug(
							"AP {}: OTAU Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(), frame.getAnswer()
									.getStatusType());
					performNextStep(HandlerState.SUSPENDED);
					return;
				}

				// send the next data packet
				performNextStep(HandlerState.SEND);
				break;

			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer()
								.getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}

			break;
		case ENDING:
			switch (frame.getAnswer().getAnswerToFrameType()) {
			case UPDATE_END:
				switch (frame.getAnswer().getStatusType()) {
				case ACK:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());
					performNextStep(HandlerState.DONE);
					break;
				case NAK_MISSING_UPDATE_FRAME:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), currentAddress,
							frame.getAnswer().getExpectedImageDataAddress());

					// continue from this position
					incrementInternalErrorCounter(hmipDevice.getID());
					// Unlike the continuing case, the gap is not checked here; the error count
					// grows and sending continues from the address the device expects.
					currentAddress = frame.getAnswer()
							.getExpectedImageDataAddress();
					performNextStep(HandlerState.CONTINUE);
					break;

				case NAK:
					logger.debug(
							"AP {}: OTAU Transaction: Device {} cannot end update. next Expected {}",
							accessPoint.getID(), hmipDevice.getID(), frame.getAnswer()
									.getExpectedImageDataAddress());
					incrementInternalErrorCounter(hmipDevice.getID());

					// Same rule as a NAK while continuing: restart only near the beginning and
					// with at most ten errors, otherwise abort.
					if (currentAddress > tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
						abort();
					} else {
						// send a init for re-initiate the update
						performNextStep(HandlerState.INIT);
					}

					break;
				default:
					logger.debug(
							"AP {}: OTAU Transaction: State {} got unhandled response: {}",
							accessPoint.getID(), getHandlerState(), frame.getAnswer()
									.getStatusType());
					performNextStep(HandlerState.SUSPENDED);
				}

				break;
			default:
				logger.debug(
						"AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
						accessPoint.getID(), getHandlerState(), frame.getAnswer()
								.getAnswerToFrameType());
				performNextStep(HandlerState.SUSPENDED);
			}

			break;
		default:
			// Device should not be answering in this case!
			logger.debug(
					"AP {}: OTAU Transaction: State {} no transaction response expected in this state {} {}",
					accessPoint.getID(), getHandlerState(), frame.getAnswer()
							.getAnswerToFrameType(),
					frame.getAnswer().getStatusType());
			// Any state other than INITIALISING, CONTINUING or ENDING suspends the update.
			performNextStep(HandlerState.SUSPENDED);
		}
	}

	@Override
	protected OTAUFrame createDataFrame(HMIPDevice device) {
		// if the device is currently using the wired permanent listener mode,
		// keep it that way
		ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;
		// Every other listener mode is replaced by PERMANENT_LISTENER.
		if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
			nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
		}

		// create the chunk
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(
				ByteArrayUtils.getBytes(accessPoint.getAddress()),
				ByteArrayUtils.getBytes(device.getAddress()),
				false,
				accessPoint.getApplicationSequenceNumber(),
				updateId,
				false,
				currentAddress,
				firmwareImage.getImageChunk(currentAddress),
				nextListenerMode, true);
	}

	@Override
	protected void processBackendNotificationHandlerImplementation(
			final BaseNotificationDTO baseNotification,
			final JsonObject rawNotification) {
		switch (baseNotification.getNotificationType()) {
		case RESPONSE_ACK:
			switch (getHandlerState()) {
			case SENDING:
				// got an Response -> ACK -> device is reachable
				if (baseNotification.getCallerId().equals(
						"otau.interval.response")
						&& baseNotification.getRequestId() == -1) {
					setHandlerState(HandlerState.SENDING_QUEUED);
				}
				break;
			case SENDING_WAIT_MAC_ACK:
				// device says: received the frame; doing something
				if (baseNotification.getCallerId().equals(
						"otau.interval.response")
						&& baseNotification.getRequestId() == -1) {
					// Closes the loop opened in processEventResponse: once the MAC ack arrives,
					// the next frame is sent.
					performNextStep(HandlerState.SENDING);
				}
				break;
			default:
			}
			break;

		case UNREACH:
			// Unreachable Notifications can be MAC ACKs or error messages from
			// devices. Suspend the update.
			final DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
			deviceDTO.init(rawNotification);

			// Any notification carrying a device ID suspends the update; that ID is not compared
			// with this handler's device. Without an ID, only the interval notification suspends,
			// and it is logged under this device.
			if (deviceDTO.getDeviceId() != null
					|| (baseNotification.getCallerId().equals(
							"otau.interval.response") && baseNotification
							.getRequestId() == -1)) {

				String deviceId = deviceDTO.getDeviceId();
				if(deviceDTO.getDeviceId() == null) {
					deviceId = device.getID();
				}
				logger.debug(
						"AP {}: Backend Notification: Device {} is unreachable",
						accessPoint.getID(), deviceId);
				suspend();
			} else {
				logger.debug(
						"AP {}: Backend Notification: Any device is unreachable",
						accessPoint.getID());
			}
			break;
		case DEVICE_EXCLUDED:
			// Device was excluded, abort the update
			final DeviceNotificationDTO devicePleaseSuspendDTO = new DeviceNotificationDTO();
			devicePleaseSuspendDTO.init(rawNotification);

			// A DEVICE_EXCLUDED notification that carries any device ID aborts the update; one
			// without an ID is only logged.
			if (devicePleaseSuspendDTO.getDeviceId() != null) {
				logger.debug(
						"AP {}: Backend Notification: Device {} was excluded",
						accessPoint.getID(), devicePleaseSuspendDTO.getDeviceId());
				abort();
			} else {
				logger.debug(
						"AP {}: Backend Notification: Device {} was excluded",
						accessPoint.getID(), "UNKNOWN");
			}

			break;
		case TIMEOUT:
			logger.debug(
					"AP {}: Backend Notification: TIMEOUT. Caller {} Request {}",
					accessPoint.getID(), baseNotification.getCallerId(),
					baseNotification.getRequestId());
			// A OTAU interval reached timeout - device did not answer, resend
			// while sending or suspend the update
			if (baseNotification.getCallerId().equals(
					"otau.interval.response")
					&& baseNotification.getRequestId() == -1) {
				// Only SEND and SENDING are retried. The count is checked before it is increased,
				// so the first five interval timeouts resend and the sixth suspends.
				if ((getHandlerState() != HandlerState.SEND
						&& getHandlerState() != HandlerState.SENDING)
						|| timeoutCount >= 5) {
					suspend();
				} else {
					performNextStep(HandlerState.SEND);
				}
				timeoutCount++;
			}
			break;
		case UNKNOWN_PARAMETER:
			final DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
			deviceCPNDTO.init(rawNotification);

			logger.debug(
					"AP {}: Backend Notification: Got {} for Device {} : {} - {}",
					accessPoint.getID(), baseNotification.getNotificationType(),
					deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(),
					deviceCPNDTO.getParameterName());
			break;

		default:
			logger.debug(
					"AP {}: Backend Notification: Got unhandled Notification: {}",
					accessPoint.getID(), baseNotification.getNotificationType());
		}
	}

	@Override
	protected void sendEnd(boolean force) {
		// ENDING is set before the transaction so that its response takes the ENDING branch of
		// processTransactionResponse.
		setHandlerState(HandlerState.ENDING);

		OTAUFrame frame = createEndFrame(device);
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendContinue(boolean force) {
		setHandlerState(HandlerState.CONTINUING);

		// create the data frame
		OTAUFrame frame = createDataFrame(device);

		// send the creation of the transaction via event bus
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendInit(boolean force) {
		// INITIALISING must be set before the transaction starts, because its response is
		// dispatched on this state.
		setHandlerState(HandlerState.INITIALISING);

		// create the init frame
		OTAUFrame frame = createInitFrame(device);
		// send the creation of the transaction via event bus
		createAndStartTransaction(frame, device);
	}

	@Override
	protected void sendData(boolean start) {

		// The first data frame after any other state always opens a new interval. Later frames in
		// SENDING are queued into the running interval unless start is requested.
		if (getHandlerState() != HandlerState.SENDING) {
			start = true;
			// entering the sending state, start a new interval
			setHandlerState(HandlerState.SENDING);
		}

		// create the data frame
		if (start) {
			// initiate the otau interval
			createAndStartOtauIntervalTransaction(createDataFrame(device), true);
		} else {
			// queue the data frame
			createAndStartOtauIntervalTransaction(createDataFrame(device),
					false);
		}

	}

	@Override
	protected void resolveUnknown() {
		// Resumes with a continue frame when the update can continue, otherwise suspends it.
		if (isContinuable()) {
			performNextStep(HandlerState.CONTINUE);
		} else {
			suspend();
		}
		
	}

}
