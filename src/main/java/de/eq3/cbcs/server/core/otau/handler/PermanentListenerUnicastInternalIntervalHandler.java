/*
 * Drives a firmware update for one device over an access point. It moves to the next state through
 * performNextStep when the device answers (as a transaction or an event) or when a backend
 * notification arrives. currentAddress is the shared cursor: device answers set it to the address
 * the device expects next, and createDataFrame reads the image chunk at that address. Init,
 * continue and forced data sends send a frame and restart a periodic Vert.x timer. Non-forced data
 * sends only queue a frame for the timer's next tick, and a tick that finds nothing queued stops
 * the timer.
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

//reuse the generic handler.
//only difference here: init, continue and data frames start a 13 s interval
//that sends the last queued data frame; the interval stops once nothing is queued.
//timers are cancelled by a cancel transaction and restarted by init, continue and immediate data sends.
public class PermanentListenerUnicastInternalIntervalHandler extends AbstractUpdateHandler {
    /**
     * Milliseconds, as Vert.x setPeriodic expects, so ticks come every 13 seconds.
     */
    private static final long RF_UPDATE_INTERVAL = 13000;
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(PermanentListenerUnicastInternalIntervalHandler.class);;

    /**
     * All frames built and sent by this class go to this one device, even though the constructor
     * receives a collection.
     */
    protected final HMIPDevice device;
    /**
     * Zero is used here as "no interval running"; every cancel resets it to zero so the checks in
     * sendData, startOtauInterval and the tick handler stay consistent.
     */
    private long timerId;
    /**
     * Holds at most one pending data frame; null means nothing is waiting, which also makes the
     * next tick stop the timer.
     */
    private OTAUFrame queuedFrame = null;

    public PermanentListenerUnicastInternalIntervalHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareData, DeviceType deviceType, Byte updateId, Collection<HMIPDevice> devices) {
        super(vertx, accessPoint, firmwareData, deviceType, updateId, devices);
        // Takes the first element only; an empty collection makes iterator().next() throw
        // NoSuchElementException, so construction fails.
        device = devices.iterator().next();
    }

    @Override
    protected void processEventResponse(HMIPDevice device, OTAUFrame otauFrame) {
        switch (otauFrame.getAnswer().getStatusType()) {
        case ACK:
            // Logs only on every hundredth chunk; e.g. with a chunk size of 64 and currentAddress
            // 6400, 6400/64 = 100 and 100 % 100 = 0, so it logs, while 6464 gives 101 and stays
            // silent.
            if(currentAddress/firmwareImage.getChunkSize()%100 == 0){
                logger.debug("AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
            }
            // The device's expected address becomes the cursor, so the next data frame starts
            // exactly where the device says it is.
            currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
            // Once the device expects an address at or past the firmware size, the cursor is
            // clamped to that size, so the cursor never passes the end, and the update moves to
            // END.
            if(currentAddress >= firmwareImage.getFirmwareSize()) {
                currentAddress = firmwareImage.getFirmwareSize();
                performNextStep(HandlerState.END);
            } else {
                performNextStep(HandlerState.SENDING);
            }
            break;
        case NAK_MISSING_UPDATE_FRAME:
            logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
            incrementInternalErrorCounter(device.getID());
            // How far the cursor has run ahead of the device; e.g. cursor 1000 and expected 800
            // give 200 bytes to repeat. A negative value, where the device is ahead, always passes
            // the byte check.
            int behind = currentAddress - otauFrame.getAnswer().getExpectedImageDataAddress();
            // The counter is checked after the increment, so the count that includes this miss
            // must still be at most 10, and the gap at most tolerableRepeatBytes, to resend
            // instead of aborting.
            if(behind <= tolerableRepeatBytes && getInternalErrorCounter(device.getID()) <= 10){
                // resend new data
                currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
                performNextStep(HandlerState.SENDING);
            } else {
                abort();
            }
            break;
        // Any other status, such as a plain NAK, suspends the update.
        default:
            logger.debug("AP {}: Event: Unhandled response - {}", accessPoint.getID(), otauFrame.getAnswer().getStatusType());
            performNextStep(HandlerState.SUSPENDED);
        }
    }


    @Override
    protected void processTransactionResponse(HMIPDevice device, OTAUFrame otauFrame) {
        // Dispatches on handler state first, then on which frame type is being answered, then on
        // the status; any combination not listed suspends the update.
        switch (getHandlerState()) {
            case INITIALISING:
                switch (otauFrame.getAnswer().getAnswerToFrameType()) {
                case UPDATE_INIT:
                    switch (otauFrame.getAnswer().getStatusType()) {
                    case ACK:
                        logger.debug("AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
                        // After sendInit set the cursor to 0, the device's expected address may
                        // still be nonzero, so sending resumes wherever the device reports.
                        currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
                        performNextStep(HandlerState.SEND);
                        break;
                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getStatusType());
                        performNextStep(HandlerState.SUSPENDED);
                        break;
                    }
                    break;
                default:
                    logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getAnswerToFrameType());
                    performNextStep(HandlerState.SUSPENDED);
                    break;
                }
                break;
            case CONTINUING:
                switch (otauFrame.getAnswer().getAnswerToFrameType()) {
                // Answers to data frames are accepted here because sendContinue sends a data frame
                // instead of a continue frame to permanent listeners.
                case UPDATE_DATA:
                case UPDATE_CONTINUE:
                    switch (otauFrame.getAnswer().getStatusType()) {
                    case ACK:
                        logger.debug("AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
                        currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
                        // ACK and a tolerated missing-frame NAK both break out of the inner switch
                        // to reach the SEND step after it.
                        break;
                    case NAK_MISSING_UPDATE_FRAME:
                        logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
                        incrementInternalErrorCounter(device.getID());
                        int behind = currentAddress - otauFrame.getAnswer().getExpectedImageDataAddress();
                        if(behind <= tolerableRepeatBytes && getInternalErrorCounter(device.getID()) <= 10){
                            currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
                        } else {
                            abort();
                            // Returns so that the SEND step after the inner switch is not run
                            // after an abort.
                            return;
                        }
                        break;
                    case NAK:
                        logger.debug("AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}", accessPoint.getID(), device.getID(), otauFrame.getAnswer().getExpectedImageDataAddress());
                        incrementInternalErrorCounter(device.getID());
                        // A restart from INIT is allowed only while the cursor is still within
                        // tolerableRepeatBytes of the image start, that is, while little sent data
                        // would be repeated.
                        if(currentAddress <= tolerableRepeatBytes && getInternalErrorCounter(device.getID()) <= 10){
                            performNextStep(HandlerState.INIT);
                        } else {
                            abort();
                        }
                        // Returns so that neither the INIT restart nor the abort is followed by
                        // the SEND step.
                        return;
                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getStatusType());
                        performNextStep(HandlerState.SUSPENDED);
                        return;
                    }
                    performNextStep(HandlerState.SEND);
                    break;
                default:
                    logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getAnswerToFrameType());
                    performNextStep(HandlerState.SUSPENDED);
                    break;
                }
                break;
            case END:
            case ENDING:
                switch (otauFrame.getAnswer().getAnswerToFrameType()) {
                case UPDATE_END:
                    switch (otauFrame.getAnswer().getStatusType()) {
                    case ACK:
                        logger.debug("AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - next Expected {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress());
                        performNextStep(HandlerState.DONE);
                        break;
                    // Unlike the data and continue paths, there is no byte or counter limit here:
                    // the cursor moves back to the device's expected address and the update goes
                    // to CONTINUE.
                    case NAK_MISSING_UPDATE_FRAME:
                        logger.debug("AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {}", accessPoint.getID(), device.getID(), currentAddress,otauFrame.getAnswer().getExpectedImageDataAddress());
                        incrementInternalErrorCounter(device.getID());
                        currentAddress = otauFrame.getAnswer().getExpectedImageDataAddress();
                        performNextStep(HandlerState.CONTINUE);
                        break;
                    case NAK:
                        logger.debug("AP {}: OTAU Transaction: Device {} cannot end update. next Expected {}", accessPoint.getID(), device.getID(), otauFrame.getAnswer().getExpectedImageDataAddress());
                        incrementInternalErrorCounter(device.getID());
                        // Same rule as for a NAK to continue: restart only while little of the
                        // image has been sent, otherwise abort.
                        if(currentAddress <= tolerableRepeatBytes && getInternalErrorCounter(device.getID()) <= 10){
                            performNextStep(HandlerState.INIT);
                        } else {
                            abort();
                        }
                        break;
                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getStatusType());
                        performNextStep(HandlerState.SUSPENDED);
                        break;
                    }
                    break;
                default:
                    logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getAnswerToFrameType());
                    performNextStep(HandlerState.SUSPENDED);
                    break;
                }
                break;
            case SENDING: //Answers from data are processed as event - NOT transaction.
                processEventResponse(device, otauFrame);
                break;
            // Covers states in which no transaction answer is expected; the answer is logged and
            // the update suspended.
            default:
                logger.debug("AP {}: OTAU Transaction: State {} no transaction response expected in this state {} {}", accessPoint.getID(), getHandlerState(), otauFrame.getAnswer().getAnswerToFrameType(), otauFrame.getAnswer().getStatusType());
                performNextStep(HandlerState.SUSPENDED);
                break;
        }

    }

    @Override
    protected OTAUFrame createDataFrame(HMIPDevice device) {
        // Defaults to the plain permanent mode and keeps the wired mode only for wired devices, so
        // the frame tells the device which listener mode to use next.
        ListenerMode nextListenerMode = ListenerMode.PERMANENT_LISTENER;
        if(device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED){
            nextListenerMode = ListenerMode.PERMANENT_LISTENER_WIRED;
        }
        // The chunk is read at the cursor when the frame is built, so a queued frame keeps the
        // address it had when it was queued, even if an answer moves the cursor later.
        return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()), ByteArrayUtils.getBytes(device.getAddress()), false, accessPoint.getApplicationSequenceNumber(),
                updateId, false, currentAddress, firmwareImage.getImageChunk(currentAddress), nextListenerMode, true);
    }

    @Override
    protected void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification, JsonObject rawNotification) {
        switch (baseNotification.getNotificationType()) {
        case UNREACH:
            DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
            deviceDTO.init(rawNotification);
            // If device null we assume it comes from our device
            if(deviceDTO.getDeviceId() == null && !baseNotification.getCallerId().equals(this.getCallerId())){
                logger.debug("AP {}: Backend Notification: Any device is unreachable", accessPoint.getID());
                break;
            }
            String deviceId = deviceDTO.getDeviceId();
            if (deviceId == null) {
                deviceId = this.device.getID();
            }
            logger.debug("AP {}: Backend Notification: Device {} is unreachable", accessPoint.getID(), deviceId);
            incrementInternalErrorCounter(deviceId);
            // The counter is shared with the frame-level errors, so unreachable notifications and
            // missed frames together count toward the limit of 10.
            if (getInternalErrorCounter(deviceId) > 10) {
                abort();
                break;
            }
            // Re-drives the step that was in progress; any other state, such as SENDING, goes to
            // CONTINUING to resend from the current cursor.
            switch (getHandlerState()) {
            case INITIALISING:
                performNextStep(HandlerState.INIT);
                break;
            case CONTINUING:
                performNextStep(HandlerState.CONTINUING);
                break;
            case ENDING:
                performNextStep(HandlerState.END);
                // Return here has the same effect as break, since nothing follows the outer
                // switch.
                return;
            default:
                // resend current position
                performNextStep(HandlerState.CONTINUING);
                break;
            }
            break;
        case DEVICE_EXCLUDED:
            deviceDTO = new DeviceNotificationDTO();
            deviceDTO.init(rawNotification);
            // Aborts for any excluded device ID without comparing it to this.device; without an ID
            // it only logs.
            if(deviceDTO.getDeviceId() != null) {
                logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), deviceDTO.getDeviceId());
                abort();
                break;
            }
            logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), "UNKNOWN");
            break;
        // Timeouts are only logged; retries come from the interval or from other notifications.
        case TIMEOUT:
            logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}", accessPoint.getID(), baseNotification.getCallerId(), baseNotification.getRequestId());
            break;
        // There is no break, so execution falls into default and the unhandled-notification line
        // is logged as well.
        case UNKNOWN_PARAMETER:
            DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
            deviceCPNDTO.init(rawNotification);
            logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}",accessPoint.getID(), baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(), deviceCPNDTO.getChannelIndex(), deviceCPNDTO.getParameterName());
        default:
            logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", accessPoint.getID(), baseNotification.getNotificationType());
            break;
        }
    }

    @Override
    protected void sendEnd(boolean force) {
        // The force flag is ignored, and any running interval or queued frame is left untouched.
        setHandlerState(HandlerState.ENDING);
        OTAUFrame frame = createEndFrame(device);
        createAndStartTransaction(frame, device);
    }

    @Override
    protected void sendContinue(boolean force) {
        setHandlerState(HandlerState.CONTINUING);
        OTAUFrame frame = null;
        if(device.getListenerMode() != ListenerMode.PERMANENT_LISTENER && device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED){
            // not a permanent listener: fall back to a continue frame
            frame = createContinueFrame(device);
        } else {
            // send, impersonate DATA frame for retry interval
            frame = createDataFrame(device);
        }
        // The frame is sent right away; startOtauInterval then clears any queued data frame that
        // was built before the continue.
        createAndStartTransaction(frame, device);
        // The first tick sends nothing on its own. If sendData queued no frame within 13 seconds,
        // the tick finds the queue empty and cancels the timer.
        startOtauInterval();
    }


   // send, set up retry interval
    @Override
    protected void sendInit(boolean force) {
        setHandlerState(HandlerState.INITIALISING);
        // Resets the cursor so the device's ACK to init sets the real start address.
        currentAddress = 0;
        OTAUFrame frame = createInitFrame(device);
        createAndStartTransaction(frame, device);
        // As in sendContinue, the restart drops any queued frame, so nothing built before the init
        // can be sent after it.
        startOtauInterval();
    }

    @Override
    protected void sendData(boolean force) {
        //entering the sending state: send immediately
        if(getHandlerState() != HandlerState.SENDING){
            // Forcing on the first entry to SENDING makes the first data frame go out at once
            // instead of waiting up to 13 seconds.
            force = true;
            setHandlerState(HandlerState.SENDING);
        }
        if(force){
            OTAUFrame frame = createDataFrame(device);
            createAndStartTransaction(frame, device);
            // Restarting here drops any queued frame and resets the 13 second spacing to this
            // send.
            startOtauInterval();
        } else {
            // queue current position, sent by the interval
            OTAUFrame frame = createDataFrame(device);
            // overwrites an earlier queued frame
            queuedFrame = frame;
            // A running interval will pick up the queued frame on its next tick; a new one is
            // started only when none runs. E.g. three non-forced calls within one interval send
            // only the third frame.
            if(timerId == 0) {
                timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
            }
        }
    }

    @Override
    protected void resolveUnknown() {
        // Resolves an unknown state through the CONTINUE step, which resends from the current
        // cursor.
        performNextStep(HandlerState.CONTINUE);
    }

    /**
     * Runs on each 13 second tick and sends at most one frame per tick.
     */
    private Handler<Long> otauIntervalHandler = new Handler<Long>() {
        @Override
        public void handle(Long event) {
            if(queuedFrame != null) {
                createAndStartTransaction(queuedFrame, device);
                // Clearing after the send lets the next tick see an empty queue and stop, so the
                // timer runs one interval past its last send.
                queuedFrame = null;
            } else {
                // Guards against cancelling when the ID is already reset to 0.
                if(timerId != 0) {
                    vertx.cancelTimer(timerId);
                    timerId = 0;
                }
            }
        }
    };

    private void startOtauInterval(){
        // Clearing first keeps a frame queued before an init, continue or forced data send from
        // going out after it.
        queuedFrame = null;
        // Cancels any previous timer so only one interval runs; two timers would send the same
        // queued frame slot twice as often.
        if(timerId != 0){
            //cancel the running interval before starting a new one
            vertx.cancelTimer(timerId);
            timerId = 0;
        }
        // The new interval's first tick comes a full 13 seconds after the send that started it.
        timerId = vertx.setPeriodic(RF_UPDATE_INTERVAL, otauIntervalHandler);
    }

    @Override
    public void createAndStartCancelTransaction() {
        // Stops the interval and drops the queue so no data frame is sent after the cancel; this
        // override sends no frame itself.
        queuedFrame = null;
        if(timerId != 0) {
            vertx.cancelTimer(timerId);
            timerId = 0;
        }
    }
}
