package de.eq3.cbcs.server.core.otau.handler;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.DeviceUpdateMetaData;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUDeviceAbortedHandlerResponse;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Base of every background update handler: sends one firmware image to the devices of one access point.
 * <p>
 * The subclasses step through the {@link HandlerState}s with {@link #performNextStep(HandlerState)}: INIT
 * (announce the image), SEND (data frames), CONTINUE (ask the devices for the address they expect next),
 * END (the image is complete), and finally DONE, SUSPENDED or ABORTED, which are reported to the
 * DeviceBackgroundUpdateSubsystem on "firmware.update.handler.response".
 * <p>
 * The subsystem forwards the OTAU status frames of the handler's devices to
 * "HANDLER_NOTIFICATION_" + caller id and the backend notifications of the handler's transactions to
 * "BACKEND_NOTIFICATION_" + caller id, where the caller id is "OTAU_HANDLER_" + handler id.
 */
public abstract class AbstractUpdateHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractUpdateHandler.class);

    private static final String CALLER_ID_PREFIX = "OTAU_HANDLER_";
    private static final String HANDLER_RESPONSE_ADDRESS = "firmware.update.handler.response";

    /**
     * A device may fall back this many chunks before a resend is no longer worth it.
     */
    private static final int TOLERABLE_REPEAT_CHUNKS = 100;

    /**
     * States of an update handler. The states without -ING are steps to take (the step is started anew),
     * the -ING states are steps in progress (the step goes on with the next frame).
     */
    public enum HandlerState {
        NEW,
        INIT,
        INITIALISING,
        SEND,
        SENDING,
        SENDING_QUEUED,
        SENDING_WAIT_MAC_ACK,
        CONTINUE,
        CONTINUING,
        END,
        ENDING,
        DONE,
        SUSPENDED,
        ABORTED
    }

    protected final Vertx vertx;
    protected final ShareableHMIPAccessPoint accessPoint;
    protected final FirmwareImage firmwareImage;
    protected final DeviceType deviceType;
    protected final byte updateId;
    protected final Set<String> deviceIDs = new LinkedHashSet<>();
    protected final LocalMap<String, ShareableHMIPDevice> deviceMap;
    protected final int tolerableRepeatBytes;

    /**
     * Address in the image of the next data chunk to send.
     */
    protected int currentAddress = 0;

    protected final String handlerId;
    private HandlerState handlerState = HandlerState.NEW;
    private final Map<String, Integer> internalErrorCounters = new HashMap<>();
    private final Set<Long> delayTimerIds = new HashSet<>();
    private int lastRequestId = 0;
    private int currentOtauTransactionId = -1;
    private boolean otauIntervalStarted = false;
    private MessageConsumer<JsonObject> frameConsumer;
    private MessageConsumer<JsonObject> notificationConsumer;

    protected AbstractUpdateHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint, final FirmwareImage firmwareImage,
            final DeviceType deviceType, final Byte updateId, final Collection<HMIPDevice> devices) {
        this.vertx = vertx;
        this.accessPoint = accessPoint;
        this.firmwareImage = firmwareImage;
        this.deviceType = deviceType;
        this.updateId = updateId;
        for (HMIPDevice device : devices) {
            this.deviceIDs.add(device.getID());
        }
        this.deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        this.tolerableRepeatBytes = TOLERABLE_REPEAT_CHUNKS * firmwareImage.getChunkSize();
        this.handlerId = UUID.randomUUID().toString();
    }

    /* ----- steps of the subclasses ----------------------------------------------------------------------------- */

    protected abstract void processEventResponse(HMIPDevice device, OTAUFrame frame);

    protected abstract void processTransactionResponse(HMIPDevice device, OTAUFrame frame);

    protected abstract void processBackendNotificationHandlerImplementation(BaseNotificationDTO baseNotification, JsonObject rawNotification);

    protected abstract OTAUFrame createDataFrame(HMIPDevice device);

    /**
     * @param force true: start the step anew, false: go on with the step in progress
     */
    protected abstract void sendInit(boolean force);

    /**
     * @param start true: start sending, false: send the next data frame
     */
    protected abstract void sendData(boolean start);

    protected abstract void sendContinue(boolean force);

    protected abstract void sendEnd(boolean force);

    /**
     * Decides how to go on with devices whose progress is not known (an interrupted update).
     */
    protected abstract void resolveUnknown();

    /* ----- life cycle ------------------------------------------------------------------------------------------- */

    /**
     * Starts the update.
     *
     * @param resetDevices true: send the image from its start, false: continue an interrupted update
     */
    public void start(final boolean resetDevices) {
        final String callerId = getCallerId();
        frameConsumer = vertx.eventBus().consumer("HANDLER_NOTIFICATION_" + callerId, message -> handleOtauFrame(message.body()));
        notificationConsumer = vertx.eventBus().consumer("BACKEND_NOTIFICATION_" + callerId, message -> handleBackendNotification(message.body()));

        for (HMIPDevice device : getDevices()) {
            final DeviceUpdateMetaData metaData = device.getDeviceUpdateMetaData();
            if (resetDevices) {
                metaData.setRequestedAddress(0);
                metaData.setContinuable(false);
            } else {
                // the device holds a part of the image: ask it where to go on
                metaData.setContinuable(true);
            }
        }

        if (resetDevices) {
            sendHandlerResponse(new OTAUBaseHandlerResponseDTO(handlerId, OTAUHandlerResponseCode.TASK_STARTED));
            performNextStep(HandlerState.INIT);
        } else {
            sendHandlerResponse(new OTAUBaseHandlerResponseDTO(handlerId, OTAUHandlerResponseCode.TASK_CONTINUED));
            resolveUnknown();
        }
    }

    /**
     * Stops the update of all devices; the subsystem counts it as an error of each device.
     */
    public void abort() {
        stop(HandlerState.ABORTED, OTAUHandlerResponseCode.TASK_ABORTED);
    }

    /**
     * Stops the update for now; the devices keep their progress and are continued later.
     */
    protected void suspend() {
        stop(HandlerState.SUSPENDED, OTAUHandlerResponseCode.TASK_SUSPENDED);
    }

    /**
     * Takes one device out of the update; the handler aborts when no device is left.
     */
    protected void abortDevice(final String deviceId) {
        if (!deviceIDs.remove(deviceId)) {
            return;
        }
        logger.debug("AP {}: OTAU Handler {}: device {} taken out of the update", accessPoint.getID(), handlerId, deviceId);
        sendHandlerResponse(new OTAUDeviceAbortedHandlerResponse(handlerId, deviceId));
        if (deviceIDs.isEmpty()) {
            abort();
        }
    }

    /**
     * Takes the next step of the state machine.
     */
    protected void performNextStep(final HandlerState nextState) {
        if (isStopped()) {
            logger.trace("AP {}: OTAU Handler {} is {}, step {} ignored", accessPoint.getID(), handlerId, handlerState, nextState);
            return;
        }
        switch (nextState) {
            case INIT:
                sendInit(true);
                break;
            case INITIALISING:
                sendInit(false);
                break;
            case SEND:
                sendData(true);
                break;
            case SENDING:
                sendData(false);
                break;
            case CONTINUE:
                sendContinue(true);
                break;
            case CONTINUING:
                sendContinue(false);
                break;
            case END:
                sendEnd(true);
                break;
            case ENDING:
                sendEnd(false);
                break;
            case SENDING_QUEUED:
            case SENDING_WAIT_MAC_ACK:
                setHandlerState(nextState);
                break;
            case DONE:
                stop(HandlerState.DONE, OTAUHandlerResponseCode.TASK_FINISHED);
                break;
            case SUSPENDED:
                suspend();
                break;
            case ABORTED:
                abort();
                break;
            case NEW:
            default:
                break;
        }
    }

    private boolean isStopped() {
        return handlerState == HandlerState.DONE || handlerState == HandlerState.SUSPENDED || handlerState == HandlerState.ABORTED;
    }

    private void stop(final HandlerState finalState, final OTAUHandlerResponseCode responseCode) {
        if (isStopped()) {
            return;
        }
        createAndStartCancelTransaction();
        setHandlerState(finalState);
        for (Long timerId : delayTimerIds) {
            vertx.cancelTimer(timerId);
        }
        delayTimerIds.clear();
        if (frameConsumer != null) {
            frameConsumer.unregister();
            frameConsumer = null;
        }
        if (notificationConsumer != null) {
            notificationConsumer.unregister();
            notificationConsumer = null;
        }
        sendHandlerResponse(new OTAUBaseHandlerResponseDTO(handlerId, responseCode));
    }

    private void sendHandlerResponse(final OTAUBaseHandlerResponseDTO response) {
        vertx.eventBus().send(HANDLER_RESPONSE_ADDRESS, response.toJson());
    }

    /* ----- incoming ----------------------------------------------------------------------------------------------- */

    private void handleOtauFrame(final JsonObject body) {
        if (isStopped()) {
            return;
        }
        final OTAUGenericDeviceFrameDTO frameDTO = new OTAUGenericDeviceFrameDTO();
        frameDTO.init(body);
        if (frameDTO.getDeviceId() == null || !deviceIDs.contains(frameDTO.getDeviceId()) || frameDTO.getFrameData() == null) {
            return;
        }
        final HMIPDevice device = deviceMap.get(frameDTO.getDeviceId());
        if (device == null) {
            abortDevice(frameDTO.getDeviceId());
            return;
        }
        final OTAUFrame frame;
        try {
            final IHomeMaticIPFrame parsed = HomeMaticIPFrameFactory.parseFrameData(frameDTO.getFrameData());
            if (!(parsed instanceof OTAUFrame)) {
                return;
            }
            frame = (OTAUFrame) parsed;
        } catch (Exception e) {
            logger.warn("AP {}: OTAU Handler {}: frame of device {} could not be parsed: {}", accessPoint.getID(), handlerId, device.getID(), e.getMessage());
            return;
        }
        if (frame.getOTAUFrameType() != OTAUFrameType.UPDATE_STATUS || frame.getAnswer() == null) {
            return;
        }
        // keep the device's progress: where it goes on and whether it can go on
        final DeviceUpdateMetaData metaData = device.getDeviceUpdateMetaData();
        metaData.setRequestedAddress(frame.getAnswer().getExpectedImageDataAddress());
        metaData.setContinuable(frame.getAnswer().getStatusType() == OTAUFrameAnswerStatusType.ACK
                || frame.getAnswer().getStatusType() == OTAUFrameAnswerStatusType.NAK_MISSING_UPDATE_FRAME);

        switch (frameDTO.getNotificationType()) {
            case FIRMWARE_UPDATE_OTAU_FRAME_EVENT:
                processEventResponse(device, frame);
                break;
            case FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE:
                // answers to transactions of others (e.g. the subsystem's update do) are not ours
                if (getCallerId().equals(frameDTO.getCallerId())) {
                    processTransactionResponse(device, frame);
                }
                break;
            default:
                break;
        }
    }

    private void handleBackendNotification(final JsonObject body) {
        if (isStopped()) {
            return;
        }
        final BaseNotificationDTO baseNotification = new BaseNotificationDTO();
        baseNotification.init(body);
        processBackendNotificationHandlerImplementation(baseNotification, body);
    }

    /* ----- outgoing frames ---------------------------------------------------------------------------------------- */

    protected OTAUFrame createInitFrame(final HMIPDevice device) {
        return HomeMaticIPFrameFactory.createOtauInitCommand(ByteArrayUtils.getBytes(accessPoint.getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()), false, accessPoint.getApplicationSequenceNumber(),
                deviceType.getManufacturerCode(), deviceType.getId(), firmwareImage.getVersion().getMajor(),
                firmwareImage.getVersion().getMinor(), firmwareImage.getVersion().getPatch(), firmwareImage.getFirmwareSize(),
                updateId, device.getListenerMode());
    }

    protected OTAUFrame createContinueFrame(final HMIPDevice device) {
        return HomeMaticIPFrameFactory.createOtauUpdateContinueFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()), false, accessPoint.getApplicationSequenceNumber(), updateId, false,
                currentAddress, device.getListenerMode());
    }

    protected OTAUFrame createEndFrame(final HMIPDevice device) {
        return HomeMaticIPFrameFactory.createOtauUpdateEndFrame(ByteArrayUtils.getBytes(accessPoint.getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()), false, accessPoint.getApplicationSequenceNumber(), updateId, false,
                device.getListenerMode());
    }

    /**
     * Sends a frame to one device.
     */
    protected void createAndStartTransaction(final OTAUFrame frame, final HMIPDevice device) {
        queue(TransactionTaskFactory.createNewOTAUTransaction(accessPoint, frame, getCallerId(), nextRequestId(), device));
    }

    /**
     * Sends a multicast frame to all devices of the handler.
     *
     * @param wired true: wired devices (the route decides the interface), false: over the radio adapter
     */
    protected void createAndStartTransaction(final OTAUFrame frame, final boolean wired) {
        queue(TransactionTaskFactory.createNewMulticastWiredOTAUTransaction(accessPoint, frame, getCallerId(), nextRequestId(),
                wired ? TargetInterfaceType.ANY : TargetInterfaceType.ADAPTER));
    }

    /**
     * Sends a frame to one device after the given delay (ms).
     */
    protected void createAndDelayedStartTransaction(final OTAUFrame frame, final HMIPDevice device, final long delay) {
        if (delay <= 0) {
            createAndStartTransaction(frame, device);
            return;
        }
        final long[] timerId = new long[1];
        timerId[0] = vertx.setTimer(delay, id -> {
            delayTimerIds.remove(timerId[0]);
            if (!isStopped()) {
                createAndStartTransaction(frame, device);
            }
        });
        delayTimerIds.add(timerId[0]);
    }

    /**
     * Hands a data frame to the OTAU interval of the access point's radio module, which sends it on the next
     * interval tick; the results arrive as notifications of caller "otau.interval.response".
     *
     * @param startNewOtauInterval true: start a new interval with this frame
     */
    protected void createAndStartOtauIntervalTransaction(final OTAUFrame frame, final boolean startNewOtauInterval) {
        otauIntervalStarted = true;
        queue(TransactionTaskFactory.createNewOTAUOnIntervallTransaction(accessPoint, frame, getCallerId(), nextRequestId(),
                startNewOtauInterval));
    }

    /**
     * Stops the OTAU interval of the access point's radio module if this handler started one.
     */
    public void createAndStartCancelTransaction() {
        if (otauIntervalStarted) {
            otauIntervalStarted = false;
            queue(TransactionTaskFactory.createCancelOTAUIntervallTransaction(accessPoint, getCallerId(), nextRequestId()));
        }
    }

    private int nextRequestId() {
        lastRequestId++;
        currentOtauTransactionId = lastRequestId;
        return lastRequestId;
    }

    private void queue(final HmipTransaction transaction) {
        if (transaction != null) {
            TransactionManagement.queueTransaction(vertx, transaction);
        }
    }

    /* ----- progress of the devices -------------------------------------------------------------------------------- */

    private Collection<HMIPDevice> getDevices() {
        final Collection<HMIPDevice> devices = new ArrayList<>();
        for (String deviceId : deviceIDs) {
            final HMIPDevice device = deviceMap.get(deviceId);
            if (device != null) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * @return true if every device of the handler can go on from the address it requested
     */
    protected boolean isContinuable() {
        final Collection<HMIPDevice> devices = getDevices();
        if (devices.isEmpty()) {
            return false;
        }
        for (HMIPDevice device : devices) {
            if (!device.getDeviceUpdateMetaData().isContinuable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the lowest address the devices of the handler requested (the image size if there is none)
     */
    protected int getLowestAddress() {
        int lowest = firmwareImage.getFirmwareSize();
        for (HMIPDevice device : getDevices()) {
            lowest = Math.min(lowest, device.getDeviceUpdateMetaData().getRequestedAddress());
        }
        return lowest;
    }

    /**
     * Sets the requested address of all devices of the handler (after a multicast frame reached them).
     */
    protected void setRequestedAddress(final int requestedAddress) {
        for (HMIPDevice device : getDevices()) {
            device.getDeviceUpdateMetaData().setRequestedAddress(requestedAddress);
        }
    }

    protected void incrementInternalErrorCounter(final String deviceId) {
        internalErrorCounters.merge(deviceId, 1, Integer::sum);
    }

    protected int getInternalErrorCounter(final String deviceId) {
        return internalErrorCounters.getOrDefault(deviceId, 0);
    }

    /* ----- accessors ------------------------------------------------------------------------------------------------ */

    protected HandlerState getHandlerState() {
        return handlerState;
    }

    protected void setHandlerState(final HandlerState handlerState) {
        logger.trace("AP {}: OTAU Handler {}: {} -> {}", accessPoint.getID(), handlerId, this.handlerState, handlerState);
        this.handlerState = handlerState;
    }

    /**
     * @return the request id of the last transaction this handler sent
     */
    protected int getCurrentOtauTransactionId() {
        return currentOtauTransactionId;
    }

    protected String getCallerId() {
        return CALLER_ID_PREFIX + handlerId;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public Set<String> getDeviceIDs() {
        return deviceIDs;
    }

    public ShareableHMIPAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public byte getUpdateId() {
        return updateId;
    }

    public FirmwareImage getFirmwareImage() {
        return firmwareImage;
    }
}
