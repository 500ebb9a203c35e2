/*
 * Runs an over-the-air update for a group of permanent-listener devices as a state machine. INIT,
 * CONTINUE and END go to one device at a time by unicast, drawn from a shared queue, while
 * firmware chunks go to a fixed multicast address. Transaction responses, device events and
 * backend notifications all end in stepDone or performNextStep, which choose the next state.
 * currentAddress is shared by the data frames, the progress check and the end decision, and each
 * data run restarts it from getLowestAddress(). A data run moves to a CONTINUE round after
 * checkInterval frames, or to END once the image end is reached.
 */
package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUStatus;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Updates several permanent listeners of one device type at once: the data frames go out as multicast on
 * the OTAU interval of the access point's radio module; init, continue and end go to each device by
 * unicast, one after the other. Every checkInterval data frames the devices are asked (continue) which
 * address they expect, and sending goes on from the lowest one.
 */
public class PermanentListenerMulticastHandler extends AbstractUpdateHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(PermanentListenerMulticastHandler.class);

    /**
     * Destination of every data frame built by createDataFrame, so data frames are not addressed
     * to any single device.
     */
    protected static final byte[] MULTICAST_ADDRESS = { (byte) 0xf0, (byte) 0x00, (byte) 0x01 };

    /**
     * Interval (as count of multicast data frames) for asking the devices with CONTINUE frames.
     */
    private final int checkInterval;

    /**
     * Devices still to be addressed by unicast in the current INIT, CONTINUE or END step.
     */
    private final List<String> unicastQueue = new ArrayList<>();

    /**
     * Unicast errors in the current step; a non-zero count repeats the step.
     */
    private int unicastErrorCount = 0;

    /**
     * Multicast data frames sent since sending was last started.
     */
    private int multicastCounter = 0;

    public PermanentListenerMulticastHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final FirmwareImage firmwareImage, final DeviceType deviceType, final Byte updateId,
            final Collection<HMIPDevice> devices, final int checkInterval) {
        super(vertx, accessPoint, firmwareImage, deviceType, updateId, devices);
        // A zero or negative interval is clamped to 1, which starts a CONTINUE round after every
        // single data frame.
        this.checkInterval = Math.max(1, checkInterval);
    }

    /* ----- steps ------------------------------------------------------------------------------------------------ */

    @Override
    protected void sendInit(final boolean force) {
        // The queue is refilled only on entering the step or when forced, so later calls in
        // INITIALISING take the next queued device. currentAddress is reset to 0 because an init
        // starts the image over.
        if (force || getHandlerState() != HandlerState.INITIALISING) {
            initUnicastQueue();
            setHandlerState(HandlerState.INITIALISING);
            currentAddress = 0;
        }
        // On an empty queue the helper has already switched to SUSPENDED and returns null, so no
        // frame is sent.
        final HMIPDevice device = getNextUnicastDeviceFromQueue();
        if (device != null) {
            createAndStartTransaction(createInitFrame(device), device);
        }
    }

    @Override
    protected void sendContinue(final boolean force) {
        // Same queue handling as INIT, but currentAddress is kept, because the answers to CONTINUE
        // report where each device stands.
        if (force || getHandlerState() != HandlerState.CONTINUING) {
            initUnicastQueue();
            setHandlerState(HandlerState.CONTINUING);
        }
        final HMIPDevice device = getNextUnicastDeviceFromQueue();
        if (device != null) {
            createAndStartTransaction(createContinueFrame(device), device);
        }
    }

    @Override
    protected void sendEnd(final boolean force) {
        // Same queue handling as INIT. The follow-up step is decided in processTransactionResponse
        // once every device has answered.
        if (force || getHandlerState() != HandlerState.ENDING) {
            initUnicastQueue();
            setHandlerState(HandlerState.ENDING);
        }
        final HMIPDevice device = getNextUnicastDeviceFromQueue();
        if (device != null) {
            createAndStartTransaction(createEndFrame(device), device);
        }
    }

    @Override
    protected void sendData(final boolean start) {
        boolean first = start;
        // Entering SENDING from any other state counts as a restart even when start is false, so
        // the address and counter are recomputed.
        if (getHandlerState() != HandlerState.SENDING) {
            first = true;
            setHandlerState(HandlerState.SENDING);
        }
        if (first) {
            // A restart resumes at the lowest address any device still expects, and checkInterval
            // counting starts over.
            currentAddress = getLowestAddress();
            multicastCounter = 0;
        }
        // The count rises before sending, so the ACK handler sees the count of frames already out.
        // With checkInterval 3, frames 1 and 2 lead back to SENDING and frame 3 leads to CONTINUE.
        multicastCounter++;
        sendMulticastData(createDataFrame(null), first);
    }

    /**
     * Sends one multicast data frame.
     *
     * @param first true for the first frame after (re)starting to send
     */
    protected void sendMulticastData(final OTAUFrame frame, final boolean first) {
        createAndStartOtauIntervalTransaction(frame, first);
    }

    @Override
    protected void resolveUnknown() {
        // If a CONTINUE is possible the devices are asked where they stand; otherwise the update
        // starts over with INIT.
        if (isContinuable()) {
            performNextStep(HandlerState.CONTINUE);
        } else {
            performNextStep(HandlerState.INIT);
        }
    }

    @Override
    protected OTAUFrame createDataFrame(final HMIPDevice device) {
        // The device argument is not used: the frame always carries the access point address as
        // source, the multicast address as destination and the image chunk at currentAddress.
        return HomeMaticIPFrameFactory.createOtauUpdateDataFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()),
                MULTICAST_ADDRESS, false, accessPoint.getApplicationSequenceNumber(), updateId, false, currentAddress,
                firmwareImage.getImageChunk(currentAddress), ListenerMode.PERMANENT_LISTENER, false);
    }

    /* ----- unicast queue ------------------------------------------------------------------------------------------- */

    private void initUnicastQueue() {
        // Each round starts with every device still in the update and a zeroed error count, so
        // only errors from this round can make stepDone repeat it.
        unicastQueue.clear();
        unicastQueue.addAll(deviceIDs);
        unicastErrorCount = 0;
    }

    private HMIPDevice getNextUnicastDeviceFromQueue() {
        // An entry whose device has left deviceMap or deviceIDs in the meantime is aborted and
        // skipped rather than sent to.
        while (!unicastQueue.isEmpty()) {
            final String deviceId = unicastQueue.remove(0);
            final HMIPDevice device = deviceMap.get(deviceId);
            if (device != null && deviceIDs.contains(deviceId)) {
                return device;
            }
            abortDevice(deviceId);
        }
        // nobody left in this step
        performNextStep(HandlerState.SUSPENDED);
        return null;
    }

    /**
     * The current step is done for one device: go on with the next device or decide the next step.
     */
    private void stepDone(final HandlerState stepInProgress, final HandlerState repeatStep, final HandlerState nextStep) {
        // Order of checks: devices still queued come first, then any error in this round repeats
        // the step, and only an error-free round moves on.
        if (!unicastQueue.isEmpty()) {
            performNextStep(stepInProgress);
        } else if (unicastErrorCount > 0) {
            performNextStep(repeatStep);
        } else {
            performNextStep(nextStep);
        }
    }

    /* ----- incoming ------------------------------------------------------------------------------------------------ */

    @Override
    protected void processEventResponse(final HMIPDevice device, final OTAUFrame response) {
        // Event responses arrive outside a transaction, so they never advance the unicast queue.
        switch (response.getAnswer().getStatusType()) {
            case NAK_MISSING_UPDATE_FRAME:
                logger.debug("AP {}: Event: Device {} missed update frame(s). Current {} - Expected {} of image size {}",
                        accessPoint.getID(), device.getID(), currentAddress, response.getAnswer().getExpectedImageDataAddress(),
                        firmwareImage.getImageDataSize());
                checkDeviceProgress(device);
                // Only during a data run does a missed frame start a CONTINUE round. In unicast
                // steps the event only updates the device's progress count.
                if (getHandlerState() == HandlerState.SENDING || getHandlerState() == HandlerState.SENDING_QUEUED) {
                    // ask all devices and go on from the lowest address
                    performNextStep(HandlerState.CONTINUE);
                }
                break;
            default:
                logger.debug("AP {}: Event: Device {} unhandled event response - {}", accessPoint.getID(), device.getID(),
                        response.getAnswer().getStatusType());
        }
    }

    @Override
    protected void processTransactionResponse(final HMIPDevice device, final OTAUFrame response) {
        final OTAUStatus answer = response.getAnswer();
        final HandlerState state = getHandlerState();
        // Any answer outside these state and frame-type pairs, including answers that arrive in
        // SENDING, suspends the handler. A CONTINUING round also accepts answers to UPDATE_DATA.
        final boolean expectedAnswer = (state == HandlerState.INITIALISING && answer.getAnswerToFrameType() == OTAUFrameType.UPDATE_INIT)
                || (state == HandlerState.CONTINUING && (answer.getAnswerToFrameType() == OTAUFrameType.UPDATE_CONTINUE
                        || answer.getAnswerToFrameType() == OTAUFrameType.UPDATE_DATA))
                || (state == HandlerState.ENDING && answer.getAnswerToFrameType() == OTAUFrameType.UPDATE_END);
        if (!expectedAnswer) {
            logger.debug("AP {}: OTAU Transaction: State {} got unexpected answer to {}: {}", accessPoint.getID(), state,
                    answer.getAnswerToFrameType(), answer.getStatusType());
            performNextStep(HandlerState.SUSPENDED);
            return;
        }
        switch (answer.getStatusType()) {
            case ACK:
            case NAK_MISSING_UPDATE_FRAME:
            case NAK:
                logger.debug("AP {}: OTAU Transaction: Device {} answered {} in state {}. Current {} - Expected {} of image size {}",
                        accessPoint.getID(), device.getID(), answer.getStatusType(), state, currentAddress,
                        answer.getExpectedImageDataAddress(), firmwareImage.getImageDataSize());
                // Only during INIT does a NAK count as a round error that repeats the step. In
                // CONTINUE and END a NAK only feeds checkDeviceProgress.
                if (state == HandlerState.INITIALISING && answer.getStatusType() != OTAUFrameAnswerStatusType.ACK) {
                    unicastErrorCount++;
                }
                checkDeviceProgress(device);
                break;
            default:
                logger.debug("AP {}: OTAU Transaction: State {} got unhandled response: {}", accessPoint.getID(), state,
                        answer.getStatusType());
                performNextStep(HandlerState.SUSPENDED);
                return;
        }
        switch (state) {
            case INITIALISING:
                stepDone(HandlerState.INITIALISING, HandlerState.INIT, HandlerState.SEND);
                break;
            case CONTINUING:
                // After CONTINUE, sending resumes only if the update is still continuable;
                // otherwise it starts over with INIT.
                stepDone(HandlerState.CONTINUING, HandlerState.CONTINUE, isContinuable() ? HandlerState.SEND : HandlerState.INIT);
                break;
            default:
                // The default branch can only be ENDING, since the answer check above allows just
                // three states. If some device still expects an address below the firmware size,
                // END leads to CONTINUE; otherwise the update is DONE.
                stepDone(HandlerState.ENDING, HandlerState.END,
                        getLowestAddress() < firmwareImage.getFirmwareSize() ? HandlerState.CONTINUE : HandlerState.DONE);
                break;
        }
    }

    @Override
    protected void processBackendNotificationHandlerImplementation(final BaseNotificationDTO baseNotification,
            final JsonObject rawNotification) {
        switch (baseNotification.getNotificationType()) {
            case RESPONSE_ACK:
                // An ACK moves the data on only when sending and when it matches this caller and
                // the current interval transaction. Any other ACK is ignored.
                if (getHandlerState() == HandlerState.SENDING && getCallerId().equals(baseNotification.getCallerId())
                        && baseNotification.getRequestId() == getCurrentOtauTransactionId()) {
                    // the multicast data frame is out: advance to the next chunk
                    currentAddress = Math.min(currentAddress + firmwareImage.getChunkSize(), firmwareImage.getFirmwareSize());
                    setRequestedAddress(currentAddress);
                    if (currentAddress >= firmwareImage.getFirmwareSize()) {
                        performNextStep(HandlerState.END);
                    } else if (multicastCounter < checkInterval) {
                        // While sending, this leads back to sendData, which adds one to
                        // multicastCounter before the next frame.
                        performNextStep(HandlerState.SENDING);
                    } else {
                        performNextStep(HandlerState.CONTINUE);
                    }
                }
                break;
            case UNREACH:
                final DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
                deviceDTO.init(rawNotification);
                // Notifications with no device id, or for a device outside this update, are only
                // logged.
                if (deviceDTO.getDeviceId() == null || !deviceIDs.contains(deviceDTO.getDeviceId())) {
                    logger.debug("AP {}: Backend Notification: Any device is unreachable", accessPoint.getID());
                    break;
                }
                logger.debug("AP {}: Backend Notification: Device {} is unreachable", accessPoint.getID(), deviceDTO.getDeviceId());
                final HMIPDevice device = deviceMap.get(deviceDTO.getDeviceId());
                if (device == null) {
                    abortDevice(deviceDTO.getDeviceId());
                } else {
                    // Marking the device as not continuable makes checkDeviceProgress count an
                    // error for it, even when it is not behind.
                    device.getDeviceUpdateMetaData().setContinuable(false);
                    checkDeviceProgress(device);
                }
                // An unreachable device always counts as a round error. Because the repeat and
                // next steps are the same here, the step restarts once its queue is empty.
                unicastErrorCount++;
                switch (getHandlerState()) {
                    case INITIALISING:
                        stepDone(HandlerState.INITIALISING, HandlerState.INIT, HandlerState.INIT);
                        break;
                    case CONTINUING:
                        stepDone(HandlerState.CONTINUING, HandlerState.CONTINUE, HandlerState.CONTINUE);
                        break;
                    case ENDING:
                        stepDone(HandlerState.ENDING, HandlerState.END, HandlerState.END);
                        break;
                    default:
                        // Outside a unicast step, for example during a data run, all devices are
                        // asked where they stand.
                        performNextStep(HandlerState.CONTINUE);
                }
                break;
            case DEVICE_EXCLUDED:
                final DeviceNotificationDTO excludedDTO = new DeviceNotificationDTO();
                excludedDTO.init(rawNotification);
                // A notification with no device id is ignored. Otherwise the device is aborted and
                // the handler suspends.
                if (excludedDTO.getDeviceId() != null) {
                    logger.debug("AP {}: Backend Notification: Device {} was excluded", accessPoint.getID(), excludedDTO.getDeviceId());
                    abortDevice(excludedDTO.getDeviceId());
                    performNextStep(HandlerState.SUSPENDED);
                }
                break;
            case TIMEOUT:
                logger.debug("AP {}: Backend Notification: Timeout. Caller {} Request {}", accessPoint.getID(),
                        baseNotification.getCallerId(), baseNotification.getRequestId());
                // Timeouts are only logged and do not change the state.
                break;
            default:
                logger.debug("AP {}: Backend Notification: Got unhandled Notification: {}", accessPoint.getID(),
                        baseNotification.getNotificationType());
        }
    }

    /**
     * Counts a device that fell behind or cannot go on; takes it out of the update when it fell too far
     * behind or failed too often.
     */
    private void checkDeviceProgress(final HMIPDevice device) {
        // A positive value means the device is behind the handler. If currentAddress is 2048 and
        // the device requested 1536, behind is 512.
        final int behind = currentAddress - device.getDeviceUpdateMetaData().getRequestedAddress();
        // One error is counted when the device is behind or cannot continue, but only while the
        // gap stays under tolerableRepeatBytes.
        if ((behind > 0 || !device.getDeviceUpdateMetaData().isContinuable()) && behind < tolerableRepeatBytes) {
            incrementInternalErrorCounter(device.getID());
            logger.debug("AP {}: Device {} has {} errors", accessPoint.getID(), device.getID(), getInternalErrorCounter(device.getID()));
        }
        // A device is dropped once its gap exceeds the tolerance or on its eleventh counted error.
        // Removing it from the queue stops further unicasts to it in this round.
        if (behind > tolerableRepeatBytes || getInternalErrorCounter(device.getID()) > 10) {
            unicastQueue.remove(device.getID());
            abortDevice(device.getID());
        }
    }
}
