/*
 * Runs an over-the-air firmware update for one wired device as a state machine driven by the
 * device's answers. Each send method sets the handler state and starts a transaction carrying an
 * init, continue, data or end frame for the single target device. Answers come in as transaction
 * responses or events. They move currentAddress to the image address the device expects next, then
 * request the next step through performNextStep. A per-device internal error counter, the
 * tolerableRepeatBytes limit and backend notifications (unreachable, excluded) decide whether a
 * phase is retried, the update is suspended, or it is aborted.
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
 * Firmware update handler for a single wired device.
 */
public class WiredUnicastHandler extends AbstractUpdateHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(WiredUnicastHandler.class);

    /**
     * Single target of every frame built in this class; it is taken from the devices passed to the
     * constructor.
     */
    protected final HMIPDevice device;
    /**
     * Delay passed to createAndDelayedStartTransaction for data frames after the first one of a
     * sending run, which paces the stream sent to the device.
     */
    private final long frameInterval;

    public WiredUnicastHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
                               final FirmwareImage firmwareImage, final DeviceType fwDeviceType,
                               final Byte updateID, final Collection<HMIPDevice> devices, final long frameInterval) {
        super(vertx, accessPoint, firmwareImage, fwDeviceType, updateID, devices);

        // Only the first element of the collection is used, and the send methods here address only
        // that device. An empty collection makes next() throw NoSuchElementException, so the
        // constructor fails.
        this.device = devices.iterator().next();
        this.frameInterval = frameInterval;
    }

    /**
     * Handles answers that arrive as events while data is streaming. processTransactionResponse
     * also routes transaction answers here while in SENDING. ACK advances to the device's expected
     * address, a missed frame rewinds to it, and any other status suspends the update.
     */
    @Override protected void processEventResponse(final HMIPDevice hmipDevice, final OTAUFrame frame) {

        switch (frame.getAnswer().getStatusType()) {
            case ACK:
                // Throttles logging to roughly every hundredth chunk using integer division. With
                // a chunk size of 64, every address from 6400 to 6463 gives chunk 100 and logs,
                // while 6464 gives 101 and does not.
                if ((this.currentAddress / this.firmwareImage.getChunkSize()) % 100 == 0) {
                    logger.debug(
                            "AP {}: Event: Device {} acknowledged update frame(s). Current {} - next Expected {} of image size {}",
                            this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                            frame.getAnswer().getExpectedImageDataAddress(), this.firmwareImage.getImageDataSize());
                }

                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();

                // A device may report an expected address past the end. The value is clamped to
                // the firmware size so progress never exceeds it before the END step is requested.
                if (this.currentAddress >= this.firmwareImage.getFirmwareSize()) {
                    // update ends
                    this.currentAddress = this.firmwareImage.getFirmwareSize();
                    performNextStep(HandlerState.END);
                } else {
                    performNextStep(HandlerState.SENDING);
                }

                break;

            case NAK_MISSING_UPDATE_FRAME:
                logger.debug(
                        "AP {}: Event: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                        frame.getAnswer().getExpectedImageDataAddress(), this.firmwareImage.getImageDataSize());

                // The counter is incremented before the check, so the eleventh miss for this
                // device is the first one that aborts.
                incrementInternalErrorCounter(hmipDevice.getID());
                // The gap between what was sent and what the device still needs. For example,
                // currentAddress 1024 and expected 896 give behind 128, which is acceptable only
                // if tolerableRepeatBytes is at least 128.
                int behind = this.currentAddress - frame.getAnswer().getExpectedImageDataAddress();

                if (behind > this.tolerableRepeatBytes ||
                    getInternalErrorCounter(hmipDevice.getID()) > 10) {
                    abort();

                    break;
                }

                // Rewinds so the next data frame resends the chunk the device is missing.
                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                performNextStep(HandlerState.SENDING);

                break;

            default:
                logger.debug("AP {}: Event: Unhandled response - {}", this.accessPoint.getID(),
                             frame.getAnswer().getStatusType());
                performNextStep(HandlerState.SUSPENDED);
        }
    }

    /**
     * Dispatches first on the handler state, then on which frame type the answer responds to, then
     * on its status. Any combination not listed leads to SUSPENDED, so an unexpected answer stops
     * progress instead of being ignored.
     */
    @Override protected void processTransactionResponse(final HMIPDevice hmipDevice, final OTAUFrame frame) {

        switch (getHandlerState()) {

            case INITIALISING:
                switch (frame.getAnswer().getAnswerToFrameType()) {

                    case UPDATE_INIT:
                        switch (frame.getAnswer().getStatusType()) {

                            case ACK:
                                logger.debug(
                                        "AP {}: OTAU Transaction: Device {} acknowledged init. Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                                        frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                // The device chooses the start address. sendInit resets
                                // currentAddress to 0, and this ACK then replaces it with whatever
                                // address the device reports.
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                                performNextStep(HandlerState.SEND);

                                break;

                            default:
                                logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}",
                                             this.accessPoint.getID(), getHandlerState(),
                                             frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.SUSPENDED);
                        }

                        break;

                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
                                     this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.SUSPENDED);
                }

                break;

            case CONTINUING:
                switch (frame.getAnswer().getAnswerToFrameType()) {

                    // UPDATE_DATA is accepted here because sendContinue sends a data frame instead
                    // of a continue frame to permanent listeners, wired ones included.
                    case UPDATE_DATA:
                    case UPDATE_CONTINUE:

                        switch (frame.getAnswer().getStatusType()) {

                            case ACK:
                                logger.debug(
                                        "AP {}: OTAU Transaction: Device {} acknowledged continue. Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                                        frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                // Only records the address; the shared SEND step after the inner
                                // switch resumes streaming.
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();

                                break;

                            case NAK_MISSING_UPDATE_FRAME:
                                logger.debug(
                                        "AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {} of image size {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                                        frame.getAnswer().getExpectedImageDataAddress(),
                                        this.firmwareImage.getImageDataSize());

                                incrementInternalErrorCounter(hmipDevice.getID());
                                int behind = this.currentAddress - frame.getAnswer().getExpectedImageDataAddress();

                                if (behind > this.tolerableRepeatBytes ||
                                    getInternalErrorCounter(hmipDevice.getID()) > 10) {
                                    abort();

                                    // Returning instead of breaking skips the SEND step below once
                                    // the update is aborted.
                                    return;
                                }

                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();

                                break;

                            case NAK:
                                logger.debug("AP {}: OTAU Transaction: Device {} cannot continue update. Expected {}",
                                             this.accessPoint.getID(), hmipDevice.getID(),
                                             frame.getAnswer().getExpectedImageDataAddress());

                                incrementInternalErrorCounter(hmipDevice.getID());

                                // This compares currentAddress itself, not a gap. A restart
                                // through INIT resets the address to 0 and may resend everything
                                // already delivered. With tolerableRepeatBytes 1024, an address of
                                // 512 restarts from INIT, while 4096 aborts.
                                if (this.currentAddress > this.tolerableRepeatBytes ||
                                    getInternalErrorCounter(hmipDevice.getID()) > 10) {
                                    // without the internal error counter we would do a infinite loop
                                    abort();
                                } else {
                                    performNextStep(HandlerState.INIT);
                                }

                                return;

                            default:
                                logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}",
                                             this.accessPoint.getID(), getHandlerState(),
                                             frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.SUSPENDED);

                                return;
                        }

                        // Reached only after an ACK or a tolerated missed-frame answer. The other
                        // statuses return before this point.
                        performNextStep(HandlerState.SEND);

                        break;

                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
                                     this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.SUSPENDED);
                }

                break;

            // END and ENDING are handled alike, so an end answer is processed whichever of the two
            // states the handler is in.
            case END:
            case ENDING:
                switch (frame.getAnswer().getAnswerToFrameType()) {

                    case UPDATE_END:
                        switch (frame.getAnswer().getStatusType()) {

                            case ACK:
                                logger.debug(
                                        "AP {}: OTAU Transaction: Device {} acknowledged end. Current {} - next Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                                        frame.getAnswer().getExpectedImageDataAddress());
                                performNextStep(HandlerState.DONE);

                                break;

                            case NAK_MISSING_UPDATE_FRAME:
                                logger.debug(
                                        "AP {}: OTAU Transaction: Device {} missed update frame(s). Current {} - next Expected {}",
                                        this.accessPoint.getID(), hmipDevice.getID(), this.currentAddress,
                                        frame.getAnswer().getExpectedImageDataAddress());

                                incrementInternalErrorCounter(hmipDevice.getID());

                                // Missed frames at the end send the handler back to streaming from
                                // the device's expected address. The update resumes through
                                // CONTINUE instead of finishing.
                                this.currentAddress = frame.getAnswer().getExpectedImageDataAddress();
                                performNextStep(HandlerState.CONTINUE);

                                break;

                            case NAK:
                                logger.debug("AP {}: OTAU Transaction: Device {} cannot end update. next Expected {}",
                                             this.accessPoint.getID(), hmipDevice.getID(),
                                             frame.getAnswer().getExpectedImageDataAddress());
                                incrementInternalErrorCounter(hmipDevice.getID());

                                // Same rule as for a NAK while continuing: restart from INIT only
                                // while the bytes already sent stay within tolerableRepeatBytes,
                                // and abort after more than ten errors.
                                if (this.currentAddress > this.tolerableRepeatBytes ||
                                    getInternalErrorCounter(hmipDevice.getID()) > 10) {
                                    abort();
                                } else {
                                    performNextStep(HandlerState.INIT);
                                }

                                break;

                            default:
                                logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}",
                                             this.accessPoint.getID(), getHandlerState(),
                                             frame.getAnswer().getStatusType());
                                performNextStep(HandlerState.SUSPENDED);
                        }

                        break;

                    default:
                        logger.debug("AP {}: OTAU Transaction: State {} got unhandled answer to frametype: {}",
                                     this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType());
                        performNextStep(HandlerState.SUSPENDED);
                }

                break;

            // While data is streaming, transaction answers are treated exactly like event answers.
            case SENDING:
                processEventResponse(hmipDevice, frame);

                break;

            default:
                logger.debug(
                        "AP {}: OTAU Transaction: State {} no transaction response expected in this state {} {}",
                        this.accessPoint.getID(), getHandlerState(), frame.getAnswer().getAnswerToFrameType(),
                        frame.getAnswer().getStatusType());
                performNextStep(HandlerState.SUSPENDED);
        }
    }

    /**
     * Builds one data frame from the access point's address to the given device. It carries the
     * access point's current application sequence number, this update's id, and the image chunk
     * starting at currentAddress. The frame always uses the wired permanent listener mode,
     * whatever mode the device reports.
     */
    @Override protected OTAUFrame createDataFrame(HMIPDevice device) {

        return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ByteArrayUtils.getBytes(this.accessPoint.getAddress()),
                                                                 ByteArrayUtils.getBytes(device.getAddress()), false,
                                                                 this.accessPoint.getApplicationSequenceNumber(),
                                                                 this.updateId, false, this.currentAddress,
                                                                 this.firmwareImage.getImageChunk(
                                                                         this.currentAddress),
                                                                 ListenerMode.PERMANENT_LISTENER_WIRED, true);
    }

    /**
     * Reacts to backend notifications. An unreachable device retries the current phase until its
     * error counter passes ten, and an excluded device aborts the update. The other types are only
     * logged.
     */
    @Override protected void processBackendNotificationHandlerImplementation(
            BaseNotificationDTO baseNotification, JsonObject rawNotification) {

        switch (baseNotification.getNotificationType()) {

            case UNREACH:
                DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
                deviceDTO.init(rawNotification);

                // Because && binds tighter than ||, this holds when the notification names a
                // device, or when it belongs to this handler's caller and carries request id -1.
                if (deviceDTO.getDeviceId() != null ||
                    baseNotification.getCallerId().equals(getCallerId()) &&
                    baseNotification.getRequestId() == -1) {
                    // seems to be an unreachable device
                    String deviceId = deviceDTO.getDeviceId();

                    // A notification without a device id is charged to this handler's own device.
                    if (deviceId == null) {
                        deviceId = this.device.getID();
                    }

                    logger.debug("AP {}: Backend Notification: Device {} is unreachable", this.accessPoint.getID(),
                                 deviceId);

                    incrementInternalErrorCounter(deviceId);

                    // Stops retries after the eleventh unreachable notice for the same device id,
                    // so the phase retries below cannot repeat without end.
                    if (getInternalErrorCounter(deviceId) > 10) {
                        // without the internal error counter we would do a infinite loop
                        abort();

                        break;
                    }

                    // Repeats the phase that was in progress: INITIALISING goes to INIT,
                    // CONTINUING to CONTINUING, and ENDING to END. Every other state falls back to
                    // CONTINUING. Each case returns, so the log line after this block is skipped.
                    switch (getHandlerState()) {

                        case INITIALISING:
                            performNextStep(HandlerState.INIT);

                            return;

                        case CONTINUING:
                            performNextStep(HandlerState.CONTINUING);

                            return;

                        case ENDING:
                            performNextStep(HandlerState.END);

                            return;

                        default:
                            performNextStep(HandlerState.CONTINUING);

                            return;
                    }
                }

                // Reached only when the notification names no device and does not match this
                // handler's caller with request id -1; such notifications change nothing.
                logger.debug("AP {}: Backend Notification: Any device is unreachable", this.accessPoint.getID());

                break;

            case DEVICE_EXCLUDED:
                deviceDTO = new DeviceNotificationDTO();
                deviceDTO.init(rawNotification);

                // Any excluded device that the notification names aborts the update. The id is not
                // compared with this handler's device.
                if (deviceDTO.getDeviceId() != null) {
                    logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(),
                                 deviceDTO.getDeviceId());
                    abort();

                    break;
                }

                logger.debug("AP {}: Backend Notification: Device {} was excluded", this.accessPoint.getID(), "UNKNOWN");

                break;

            // Timeouts are only logged; they trigger no retry or state change here.
            case TIMEOUT:
                logger.debug("AP {}: Backend Notification: TIMEOUT. Caller {} Request {}", this.accessPoint.getID(),
                             baseNotification.getCallerId(), baseNotification.getRequestId());

                break;

            // There is no break after the detailed log, so control falls through and the generic
            // unhandled-notification line is logged as well.
            case UNKNOWN_PARAMETER:
                DeviceChannelParameterNotificationDTO deviceCPNDTO = new DeviceChannelParameterNotificationDTO();
                deviceCPNDTO.init(rawNotification);
                logger.debug("AP {}: Backend Notification: Got {} for Device {} : {} - {}", this.accessPoint.getID(),
                             baseNotification.getNotificationType(), deviceCPNDTO.getDeviceId(),
                             deviceCPNDTO.getChannelIndex(), deviceCPNDTO.getParameterName());
            default:
                logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", this.accessPoint.getID(),
                             baseNotification.getNotificationType());
        }
    }

    /**
     * State End
     */
    @Override protected void sendEnd(final boolean ignoreForceReliableKill) {
        // The state is set before the transaction starts, so the UPDATE_END answer is dispatched
        // through the END/ENDING branch.
        setHandlerState(HandlerState.ENDING);

        final OTAUFrame f = createEndFrame(this.device);
        createAndStartTransaction(f, this.device);
    }

    /**
     * State Continue
     */
    @Override protected void sendContinue(final boolean ignoreForceReliableKill) {
        // CONTINUING must be set first, because the answer to the frame below is handled under
        // that state.
        setHandlerState(HandlerState.CONTINUING);

        OTAUFrame f = null;
        // Permanent listeners, wired or not, are sent the data chunk at currentAddress right away.
        // Other devices get a continue frame instead.
        if (this.device.getListenerMode() == ListenerMode.PERMANENT_LISTENER ||
            this.device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
            f = createDataFrame(this.device);
        } else {
            f = createContinueFrame(this.device);
        }

        createAndStartTransaction(f, this.device);
    }

    /**
     * State Init
     */
    @Override protected void sendInit(final boolean ignoreForceReliableKill) {
        setHandlerState(HandlerState.INITIALISING);

        // The address starts at 0 until the device's init ACK reports where it wants to resume.
        this.currentAddress = 0;
        final OTAUFrame f = createInitFrame(this.device);
        createAndStartTransaction(f, this.device);
    }

    /**
     * State Send Data
     */
    @Override protected void sendData(boolean start) {
        // The first call after any other state always starts immediately, whatever the argument
        // says. Only later calls made while already SENDING with start false are delayed.
        if (getHandlerState() != HandlerState.SENDING) {
            start = true;
            setHandlerState(HandlerState.SENDING);
        }

        // Both branches build the same frame from currentAddress; they differ only in whether the
        // transaction is started now or after frameInterval.
        if (start) {
            final OTAUFrame f = createDataFrame(this.device);
            createAndStartTransaction(f, this.device);
        } else {
            final OTAUFrame f = createDataFrame(this.device);
            createAndDelayedStartTransaction(f, this.device, this.frameInterval);
        }
    }

    @Override
    protected void resolveUnknown() {
        // An unknown outcome is resolved by requesting the CONTINUE step, the same step used when
        // frames are missing at the end.
        performNextStep(HandlerState.CONTINUE);
    }
}
