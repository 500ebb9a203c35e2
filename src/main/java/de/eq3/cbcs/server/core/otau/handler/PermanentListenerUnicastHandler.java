/*
 * Runs an over-the-air firmware update for one device, the first in the given collection, by
 * sending unicast frames through the access point. Three inputs move the handler between
 * HandlerState values through performNextStep: unsolicited device events, answers to started
 * transactions, and backend notifications. The inherited currentAddress holds the next image byte
 * to send, and device answers keep overwriting it. Each send method sets the state before it
 * starts its transaction, so the answer is read against that state. Per-device error counters,
 * together with tolerableRepeatBytes, decide whether a failure is retried, restarted from init or
 * aborted.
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
 * Uses permanent listeners and unicast for updating. This must also work for wired devices! 
 */
public class PermanentListenerUnicastHandler extends AbstractUpdateHandler {
	
	private static IEQ3Logger logger								= EQ3LoggerFactory.getLogger(PermanentListenerUnicastHandler.class);
	
	/* ------------------------------------------------------------------------------------------------------------------ */
	/* -----------------------------  Variables  ------------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------------------------------------ */
	
	protected final HMIPDevice device;
	
	
	/* ------------------------------------------------------------------------------------------------------------------ */
	/* -----------------------------  Constructor  ---------------------------------------------------------------------- */
	/* ------------------------------------------------------------------------------------------------------------------ */
	
	public PermanentListenerUnicastHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage, DeviceType deviceType, Byte updateId, Collection<HMIPDevice> devices) {
		super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);
		
		// Only the iterator's first element is kept, and every send method targets it. An empty
		// collection throws NoSuchElementException here, because next() is called without a
		// hasNext() check.
		this.device = devices.iterator().next();
	}
	
	
	/* ------------------------------------------------------------------------------------------------------------------ */
	/* -----------------------------  Process Events  ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------------------------------------------------------ */
	
	@Override
	protected void processEventResponse(HMIPDevice hmipDevice, OTAUFrame frame) {
		// Events report progress during interval sending. The status type decides whether to
		// advance, rewind, end or suspend.
		switch (frame.getAnswer().getStatusType()) {
			case ACK:
				/*
				 * Event is only implicit necessary to get current address after tolerable receive errors 
				 */
				if (currentAddress / firmwareImage.getChunkSize()  % 100 == 0) {
					// Runs only when the chunk index is a multiple of 100, which thins the log.
					// With a chunk size of 64, address 6400 gives index 100 and is logged, while
					// 6464 gives index 101 and is not.
					logger.debug("AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
				}
				// The device's expected address is taken as the truth, so bytes sent but not
				// received are sent again.
				currentAddress = frame.getAnswer().getExpectedImageDataAddress();
				// Once the device expects the firmware size or more, the image is complete.
				// Clamping keeps createDataFrame from asking for a chunk past the end.
				if ( currentAddress >= firmwareImage.getFirmwareSize()) {
					currentAddress = firmwareImage.getFirmwareSize(); // Should prevent wrong data frame creation because of greater chunk to send but last chunk already complete inside firmware 
					
					performNextStep(HandlerState.END);
				} else {
					// Sending resumes when the handler had left SENDING. Otherwise it waits in
					// SENDING_WAIT_MAC_ACK, which the backend RESPONSE_ACK branch turns back into
					// SENDING.
					if(getHandlerState() != HandlerState.SENDING) {
						performNextStep(HandlerState.SENDING);
					} else {
						this.performNextStep(HandlerState.SENDING_WAIT_MAC_ACK);
					}
				}
				break;
			case NAK_MISSING_UPDATE_FRAME:
				logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
				
				incrementInternalErrorCounter(hmipDevice.getID());
				
				// This is how far the device lags the handler. For example, if currentAddress is
				// 1024 and the device expects 768, behind is 256. That value aborts the update if
				// it exceeds tolerableRepeatBytes. The update also aborts on the eleventh counted
				// error, because the check is > 10.
				int behind = currentAddress - frame.getAnswer().getExpectedImageDataAddress();
				/*
				 *  we stay at the position to avoid jumping back to this device within an transaction taken for another device in an broadcast.
				 *  (it could be possible that it runs into an error "missing update frame" for every device during the broadcast and we end at the first position
				 */
				if (behind > this.tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
					/*
					 * a new update is more useful than redoes
					 */
					abort();	
				} else {
					// Rewinds to the address the device asked for and sends again from there.
					currentAddress = frame.getAnswer().getExpectedImageDataAddress();
					
					performNextStep(HandlerState.SENDING);
				}
				
				break;
			
			// Every status other than ACK and a tolerated missing frame suspends the handler.
			case NAK_WRONG_UPDATE_MODE:
			case NAK_MISMATCHED_FIRMWARE_TYPE:
			default:
				logger.debug("AP {}: Event: Unhandled response - {}", accessPoint.getID(), frame.getAnswer().getStatusType());
				
				performNextStep(HandlerState.SUSPENDED);	
				break;
		}
	}
	
	
	/* ------------------------------------------------------------------------------------------------------------------ */
	/* -----------------------------  Process transactions  ------------------------------------------------------------- */
	/* ------------------------------------------------------------------------------------------------------------------ */
	
	@Override
	protected void processTransactionResponse(HMIPDevice hmipDevice, OTAUFrame frame) {
		// Answers are matched to the transaction by the state its send method set: INITIALISING,
		// CONTINUING or ENDING/END.
		switch (getHandlerState()) {
		
			case INITIALISING:
				switch (frame.getAnswer().getAnswerToFrameType()) {
					case UPDATE_INIT:
						/*
						 * confirmation
						 */
						switch (frame.getAnswer().getStatusType()) {
							case ACK:
								logger.debug("AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
								// The init ACK carries the address the device wants first. That
								// address replaces the 0 set in sendInit, and SEND follows.
								currentAddress = frame.getAnswer().getExpectedImageDataAddress();
								performNextStep(HandlerState.SEND);	
								break;
							case NAK:
							case NAK_MISSING_UPDATE_FRAME:
							case NAK_MISMATCHED_FIRMWARE_TYPE:
							case NAK_SAVE_BUSY_BROADCAST:
							case NAK_SAVE_BUSY_UNICAST:
							case NAK_WRONG_UPDATE_MODE:
							default:
								/*
								 * irregular
								 */
								logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getStatusType());
								
								performNextStep(HandlerState.SUSPENDED);	
								break;
						}
						break;

					default:
						/*
						 * restore Handler
						 */
						logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
						
						performNextStep(HandlerState.SUSPENDED);	
						break;
				}
				break;

			case CONTINUING:
				switch (frame.getAnswer().getAnswerToFrameType()) {
					// sendContinue sends permanent listeners a data frame instead of a continue
					// frame, so their answer comes back as UPDATE_DATA and is treated the same
					// way.
					case UPDATE_DATA:
						// do no break here fall to next case
					case UPDATE_CONTINUE:
						/*
						 * confirmation
						 */
						switch (frame.getAnswer().getStatusType()) {
							case ACK:
								logger.debug("AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
								currentAddress = frame.getAnswer().getExpectedImageDataAddress();
								// The break leads to the common SEND step after this switch.
								break;
								
							case NAK_MISSING_UPDATE_FRAME:
								logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
								
								incrementInternalErrorCounter(hmipDevice.getID());
								
								int behind = currentAddress - frame.getAnswer().getExpectedImageDataAddress();
								// Uses the same tolerance rule as the event path: a lag above
								// tolerableRepeatBytes, or more than 10 errors for this device,
								// aborts.
								if (behind > this.tolerableRepeatBytes || getInternalErrorCounter(hmipDevice.getID()) > 10) {
									/*
									 * a new update is more useful than redoes
									 */
									abort();	
									// The return skips the SEND step that follows the switch.
									return;
								}
								currentAddress = frame.getAnswer().getExpectedImageDataAddress();
								
								break;

							case NAK:
									logger.debug("AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}", accessPoint.getID(), hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());
								
									incrementInternalErrorCounter(hmipDevice.getID());
								 
									// A restart from INIT is allowed only while little progress
									// would be lost. With tolerableRepeatBytes at 512,
									// currentAddress 300 restarts, while 2000 aborts. It also
									// needs 10 or fewer errors for this device.
									if (currentAddress <= this.tolerableRepeatBytes && getInternalErrorCounter(hmipDevice.getID()) <= 10) {
										performNextStep(HandlerState.INIT);
									} else {
										abort();
									}
									return;

							case NAK_MISMATCHED_FIRMWARE_TYPE:
							case NAK_SAVE_BUSY_BROADCAST:
							case NAK_SAVE_BUSY_UNICAST:
							case NAK_WRONG_UPDATE_MODE:
							default:
								/*
								 * irregular
								 */
								logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getStatusType());
								
								performNextStep(HandlerState.SUSPENDED);	
								return;
						}
						// Reached only after an ACK or a tolerated missing-frame answer. Both have
						// set currentAddress to the device's expected address.
						performNextStep(HandlerState.SEND);							
						
						break;

					default:
						/*
						 * restore Handler
						 */
						logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
						
						performNextStep(HandlerState.SUSPENDED);	
						break;
				}
				break;

			// END and ENDING both accept the answer to the end frame.
			case END:
			case ENDING:
				switch (frame.getAnswer().getAnswerToFrameType()) {
					case UPDATE_END:
						/*
						 * confirmation
						 */
						switch (frame.getAnswer().getStatusType()) {
							case ACK:
								logger.debug("AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - next Expected {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress());
								performNextStep(HandlerState.DONE);
								
								break;
								
							case NAK_MISSING_UPDATE_FRAME:
								logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {}", accessPoint.getID(), hmipDevice.getID(), currentAddress, frame.getAnswer().getExpectedImageDataAddress());
								
								incrementInternalErrorCounter(hmipDevice.getID());
								
								// A missing frame at the end rewinds to the expected address and
								// continues sending. The error counter goes up here, but this path
								// does not check it.
								currentAddress = frame.getAnswer().getExpectedImageDataAddress();
								performNextStep(HandlerState.CONTINUE);
								break;

							case NAK:
									logger.debug("AP {}: OTAU Transaction: Device {} cannot end update. next Expected {}", accessPoint.getID(), hmipDevice.getID(), frame.getAnswer().getExpectedImageDataAddress());
														
									incrementInternalErrorCounter(hmipDevice.getID());
											
									// Uses the same restart-or-abort rule as a NAK to continue.
									if (currentAddress <= this.tolerableRepeatBytes && getInternalErrorCounter(hmipDevice.getID()) <= 10) {
										performNextStep(HandlerState.INIT);
									} else {
										abort();
									}
									break;

							case NAK_MISMATCHED_FIRMWARE_TYPE:
							case NAK_SAVE_BUSY_BROADCAST:
							case NAK_SAVE_BUSY_UNICAST:
							case NAK_WRONG_UPDATE_MODE:
							default:
								/*
								 * irregular
								 */
								logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getStatusType());
								
								performNextStep(HandlerState.SUSPENDED);	
								break;
						}
						break;

					default:
						/*
						 * restore Handler
						 */
						logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());

						performNextStep(HandlerState.SUSPENDED);	
						break;
				}
				break;

			// In these states no transaction is waiting for an answer, so any answer suspends the
			// handler.
			case DONE:
			case NEW:
			case SUSPENDED:
			case ABORTED:
			case SENDING:
			case SENDING_QUEUED:
			case SENDING_WAIT_MAC_ACK:
			default:

				logger.debug("AP {}: OTAU Transaction: State {} no transaction response expected in this state {} {}", accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType(), frame.getAnswer().getStatusType());

				performNextStep(HandlerState.SUSPENDED);	
				break;
		}
	}

	/* ------------------------------------------------------------------------------------------------------------------ */
	/* -----------------------------  implementations  ------------------------------------------------------------------ */
	/* ------------------------------------------------------------------------------------------------------------------ */
	
	@Override
	protected OTAUFrame createDataFrame(HMIPDevice device) {
		// Wired permanent listeners keep their wired mode. Every other listener mode is sent as
		// PERMANENT_LISTENER.
		ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;
		if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED ) {
			nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
		}

		// The chunk starts at currentAddress, so every rewind or advance of currentAddress changes
		// what is sent next. The access point's application sequence number is taken fresh for
		// each frame.
		return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()), ByteArrayUtils.getBytes(device.getAddress()), false, accessPoint.getApplicationSequenceNumber(), updateId, false, currentAddress, firmwareImage.getImageChunk(currentAddress), nextListenerMode, true);
	}

	/**
	 * Backend notifications can change the state directly. Only RESPONSE_ACK, UNREACH and
	 * DEVICE_EXCLUDED act on it; the others are only logged.
	 */
	@Override
	protected void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification, JsonObject rawNotification) {
		/*
		 * Handle CallBack Messages
		 */

		switch (baseNotification.getNotificationType()) {
			case RESPONSE_ACK:
				/*
				 * We got an acknowledge from backend. As far as we know there was no error safe the stream, so everything is fine.
				 */
				switch (getHandlerState()) {
					case SENDING:
						// An ack with caller "otau.interval.response" and request id -1 marks the
						// interval transaction started by sendData. The state changes to
						// SENDING_QUEUED through setHandlerState, without running a step.
						if (baseNotification.getCallerId().equals("otau.interval.response") && baseNotification.getRequestId() == -1) {
							// explicit a sending in progress
							setHandlerState(HandlerState.SENDING_QUEUED);
						}
						break;
					case SENDING_WAIT_MAC_ACK:
						// Marks the same interval ack. Here it releases the wait that an event ACK
						// set, and sending resumes at currentAddress.
						if (baseNotification.getCallerId().equals("otau.interval.response") && baseNotification.getRequestId() == -1) {
							// explicit a sending in progress
							
							// continue with data. The current position of the device will be reset by the next FrameEvent then.
							// if wrong values come up a resend or end will come with nak anyway
							
							performNextStep(HandlerState.SENDING);	
						}
						break;
					default:
						break;
				}
				break;
			case UNREACH:
				// The raw notification is parsed again to read the device id, which the base DTO
				// does not carry.
				DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
				deviceDTO.init(rawNotification);

				// Without a device id, only an unreachable report from the interval transaction is
				// handled. Any other caller or request id is logged and ignored.
				if (deviceDTO.getDeviceId() == null) {
					if (!baseNotification.getCallerId().equals("otau.interval.response") || baseNotification.getRequestId() != -1) {
						logger.debug("AP {}: Backend Notification: Any device is unreachable", accessPoint.getID());
						break;
					}
				}

				String deviceId = deviceDTO.getDeviceId();
				// An interval report without an id is counted against the handled device.
				if(deviceId == null) {
					deviceId = device.getID();
				}
				
				logger.debug("AP {}: Backend Notification: Device {} is unreachable", accessPoint.getID(), deviceId);
				
				incrementInternalErrorCounter(deviceId);
				// More than 10 unreachable reports for this device id abort the update. Otherwise
				// the step is retried according to the current state.
				if (getInternalErrorCounter(deviceId) > 10) {
					abort();
				} else {
					switch (getHandlerState()) {
						case INITIALISING:
							performNextStep(HandlerState.INIT);
							break;
						case CONTINUING:
							performNextStep(HandlerState.CONTINUING);
							break;
						case ENDING:
							performNextStep(HandlerState.END);
							break;
						// States not listed here, such as the sending states, fall back to
						// CONTINUING.
						default:
							performNextStep(HandlerState.CONTINUING);
							break;
					}
				}
				break;
				
			case DEVICE_EXCLUDED:
				DeviceNotificationDTO deviceDTOExc = new DeviceNotificationDTO();
				deviceDTOExc.init(rawNotification);
	
				
				// Any non-null device id aborts. The id is not compared with the handled device.
				if (deviceDTOExc.getDeviceId() != null) {
					logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), deviceDTOExc.getDeviceId());
					abort();
				} else {
					logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), "UNKNOWN");
				}
				break;
			// Timeouts only get a log entry and leave the state unchanged.
			case TIMEOUT:
				// This can be to much as some timeouts can be ok e.g. in progress an cant reach the device meanwhile
				logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}", accessPoint.getID(), baseNotification.getCallerId(), baseNotification.getRequestId());
				break;
			case UNKNOWN_PARAMETER:
				DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
				// The notification is parsed as a channel parameter notification only so its
				// fields can be logged.
				deviceCPNDTO.init(rawNotification);
				
				logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}", accessPoint.getID(), baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(), deviceCPNDTO.getParameterName());
				break;
				
			// These notification types are logged and otherwise ignored.
			case ERROR:
			case ACCESSPOINT_UPDATING:
			case ACCESSPOINT_UPDATEDONE:
			case ACCESSPOINT_UPDATEABORTED:
			case DEVICEMANAGEMENT_INITIALIZING:
			case DEVICEMANAGEMENT_INITIALIZED:
			case DEVICEMANAGEMENT_INITIALIZATION_FAILED:
			case DEVICE_MOVED:
			case DEVICE_JOINED:
			case DEVICE_DISCOVERED:
			case DEVICE_DATA_CHANGED:
			case DEVICE_PRESS_UPDATE:
			case CONNECTION_LOST:
			case CONNECTION_RECONNECTED:
			default:
				
				logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", accessPoint.getID(), baseNotification.getNotificationType());
				break;
		}
	}
	
	
	/**
	 * The state is set to ENDING before the transaction starts, so its answer is read in the
	 * END/ENDING branch.
	 */
	@Override
	protected void sendEnd(boolean force) {
		{

			setHandlerState(HandlerState.ENDING);

			OTAUFrame frame = createEndFrame(this.device);
			createAndStartTransaction(frame, this.device);
		}
	}
	
	
	/**
	 * The state is set to CONTINUING before the frame is built, so the answer is read in the
	 * CONTINUING branch.
	 */
	@Override
	protected void sendContinue(boolean force) {
		{
			setHandlerState(HandlerState.CONTINUING);
			
			OTAUFrame frame = null;
			// Only devices that are not permanent listeners get a continue frame. Permanent and
			// wired permanent listeners are sent the next data chunk directly.
			if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER && device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED) {
				frame = createContinueFrame(this.device);
			} else {
				/*
				 * shortcut: permanent listeners get the data frame directly
				 */
				frame = createDataFrame(device);
			}
			createAndStartTransaction(frame, this.device);
		}
	}
	
	
	/**
	 * Init is the start, or restart, of the whole update.
	 */
	@Override
	protected void sendInit(boolean force) {
		{
			setHandlerState(HandlerState.INITIALISING);
			
			// The address is reset so a restart begins at the image start. The init ACK then
			// replaces it with the device's expected address.
			currentAddress = 0;
			OTAUFrame frame = createInitFrame(this.device);
			createAndStartTransaction(frame, this.device);
		}
	}
	
	
	/**
	 * Sends one data frame at currentAddress through an interval transaction.
	 */
	@Override
	protected void sendData(boolean start) {
		{
			// Coming from any other state forces start to true, so the first frame after
			// SENDING_WAIT_MAC_ACK or a transaction state opens a new interval. Both branches
			// build the same frame and differ only in the flag passed on.
			if (this.getHandlerState() != HandlerState.SENDING) {
				start = true;
				setHandlerState(HandlerState.SENDING);
			}
			
			if (start) {
				OTAUFrame frame = createDataFrame(this.device);
				createAndStartOtauIntervalTransaction(frame, true);
			} else {
				OTAUFrame frame = createDataFrame(this.device);
				createAndStartOtauIntervalTransaction(frame, false);
			}
		}
	}
	
	/**
	 * Simply continues the transaction with a resend.
	 */
	@Override
	protected void resolveUnknown() {
		// Uses CONTINUE, the same step taken after a missing-frame answer to the end frame.
		performNextStep(HandlerState.CONTINUE);
	}
}
