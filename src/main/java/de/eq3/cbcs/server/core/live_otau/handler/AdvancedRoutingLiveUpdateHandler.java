package de.eq3.cbcs.server.core.live_otau.handler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.DeviceRoutingInformationResponse;
import de.eq3.cbcs.server.core.interfacedefinition.outputs.RemoteLiveUpdateStatusEvent;
import de.eq3.cbcs.server.core.live_otau.LiveOTAUState;
import de.eq3.cbcs.server.core.live_otau.util.FirmwareUpdatePart;
import de.eq3.cbcs.server.core.live_otau.util.FirmwareUpdateSequenceFactory;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPreparingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This live update routine allows to access devices that are not directly connected to an access point by their RF
 * address.
 * <p>
 * This process is executed step wise. Each response from backend triggers the next step or finishes the process.
 * <p>
 * The steps are the following:
 *
 * <li> REQUEST_NEXT_HOP -> PREPARING
 * <li> PREPARING -> PREPARATION_DONE
 * <li> PREPARATION_DONE -> SEND_REBOOT, KEYPRESS_PENDING or WAIT_FOR_INFO
 * <li> WAIT_FOR_INFO (device in next hop device update mode)
 * <li> SEND_PAGE_PART (send all parts of a page iterative)
 * <li> ...
 * <li> SEND_PAGE_END (send the last part of a page)
 * <li> SEND_PAGE_PART (send all parts of a page iterative)
 * ...
 * <li> SEND_END
 * <li> REBOOTING (wait until the device is reincluded)
 * <li> FINISHED
 * <p>
 * Steps can be aborted by asynchronously coming abort notifications
 * (AdvancedRoutingLiveUpdateHandlerState is directly set to FINISHED in this case)
 */
public class AdvancedRoutingLiveUpdateHandler extends AbstractLiveUpdateHandler {

    /**
     * The caller id used to identify this live update handler in transactions.
     */
    private final static String CALLER_ID = "ADVANCED_ROUTING_LIVE_UPDATE";

    /**
     * The constant id used for the routing information request transaction.
     */
    private static final int ROUTING_INFORMATION_REQUEST_ID = 1000;

    /**
     * The constant id used for the device reboot transaction.
     */
    private static final int REBOOT_REQUEST_ID = 1001;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AdvancedRoutingLiveUpdateHandler.class);

    /**
     * the maximum number of page retries if an error occurs
     */
    private final int MAX_PAGE_RETRY_COUNT;

    /**
     * All message consumers of this handler will be saved in this list.
     */
    private List<MessageConsumer<JsonObject>> messageConsumer = new ArrayList<>();

    /**
     * {@code true} indicates that a retry had been performed
     */
    private boolean directRetryPerformed = false;

    /**
     * The state of this handler.
     */
    private AdvancedRoutingLiveUpdateHandlerState handlerState = AdvancedRoutingLiveUpdateHandlerState.CREATED;

    /**
     * the next hop device used for this handler
     */
    private HMIPDevice nextHopDevice = null;

    /**
     * the current transaction request id counter
     */
    private int requestId = REBOOT_REQUEST_ID + 1;

    /**
     * retry counter for pages
     */
    private int pageRetryCount = 0;

    /**
     * The frames to be send for device update.
     */
    private List<FirmwareUpdatePart> firmwareUpdateParts = new ArrayList<>();

    /**
     * Counter for the current update frame.
     */
    private int currentUpdateFrame = 0;

    /**
     * The update frame at which the last page starts.
     */
    private int lastPageStartUpdateFrame = 0;

    /**
     * Class creation method
     *
     * @param vertx         the vertx instance
     * @param accessPoint   the access point
     * @param firmwareImage the firmware image object
     * @param device        the device which should be updated
     */
    public AdvancedRoutingLiveUpdateHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint, FirmwareImage firmwareImage,
                                            HMIPDevice device) {
        super(vertx, accessPoint, firmwareImage, device);
        // Page retries are capped by this property, which defaults to 5. With the default, the
        // sixth failed frame aborts the update.
        MAX_PAGE_RETRY_COUNT = ServiceProperties.getInt("FirmwareUpdate.Live.OTAU.handler.max.page.retry", 5);         // get from service properties

        //save the message consumer
        this.messageConsumer.add(vertx.eventBus().consumer("backend.notification.hmip", this.backendNotificationHandler));
        // All four consumers are registered here rather than in start(), and only stop()
        // unregisters them. From this point every notification on these addresses reaches this
        // instance.
        this.messageConsumer.add(vertx.eventBus().consumer("firmware.live.update.notification", this.updateNotificationHandler));
        this.messageConsumer.add(vertx.eventBus().consumer("/rfd/device/routing/information", this.routingNotificationHandler));
        this.messageConsumer.add(vertx.eventBus().consumer("/rfd/device/liveupdate/statusevent", this.remoteUpdateStatusEventHandler));
    }

    /**
     * This method will initialize the live update procedure.
     */
    @Override
    public void start() {
        // The status change and the TASK_STARTED response are both published before the first
        // transaction is queued.
        sendUpdateStatusNotification(LiveOTAUState.PREPARING);

        // send start update task started notification
        OTAUBaseHandlerResponseDTO OTAUBaseHandlerResponseDTO = new OTAUBaseHandlerResponseDTO(handlerId,
                OTAUHandlerResponseCode.TASK_STARTED);
        vertx.eventBus().publish("firmware.live.update.handler.response", OTAUBaseHandlerResponseDTO.toJson());

        // start process with requesting routing information
        this.performNextStep(AdvancedRoutingLiveUpdateHandlerState.REQUEST_NEXT_HOP);
    }

    /**
     * Sets the new state and performs the next step.
     *
     * @param newState the new state.
     */
    private void performNextStep(AdvancedRoutingLiveUpdateHandlerState newState) {
        // The state must be set before dispatching, because performNextStep() only acts on the
        // stored state.
        this.handlerState = newState;
        this.performNextStep();
    }

    /**
     * Evaluates the current state and triggers the next step.
     */
    private void performNextStep() {
        HmipTransaction transaction;
        switch (this.handlerState) {
            case REQUEST_NEXT_HOP:
                transaction = TransactionTaskFactory.createGetRoutingInformationTransaction(device, accessPoint,
                        AdvancedRoutingLiveUpdateHandler.CALLER_ID, ROUTING_INFORMATION_REQUEST_ID);
                // The answer comes back two ways. The routing data arrives on
                // routingNotificationHandler, and a NAK or other non-ACK response arrives on
                // backendNotificationHandler under ROUTING_INFORMATION_REQUEST_ID.
                TransactionManagement.queueTransaction(vertx, transaction);
                break;

            case PREPARING:
                // queue a transaction that sends the preparing event on the eventbus
                transaction = TransactionTaskFactory.createSendEventbusNotificationTransaction(accessPoint, handlerId,
                        "firmware.live.update.notification",
                        new OTAUTransactionPreparingUpdateDeviceEventDTO(accessPoint.getID(), device.getID()).toJson());
                // The preparing event is published by a queued transaction instead of directly.
                // PREPARATION_DONE therefore waits until the transaction queue reaches it.
                TransactionManagement.queueTransaction(vertx, transaction);
                // the further steps are triggered when the preparing event has arrived
                break;

            case PREPARATION_DONE:
                // A device already in DELIVER_FIRMWARE_IMAGE skips the reboot and goes straight to
                // the update init. This handler sets that state on the first acknowledged data
                // frame.
                if (device.getLiveUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE) {
                    // directRetryPerformed is never reset. Only the first pass reports REBOOT_PRE,
                    // and any later pass reports READY_FOR_UPDATE, but both continue with
                    // WAIT_FOR_INFO.
                    if (!directRetryPerformed) {
                        // device does (probably) already deliver update, restart update
                        this.sendUpdateStatusNotification(LiveOTAUState.REBOOT_PRE);
                        directRetryPerformed = true;
                        this.performNextStep(AdvancedRoutingLiveUpdateHandlerState.WAIT_FOR_INFO);
                    } else {
                        // retry already done once, notify user
                        this.sendUpdateStatusNotification(LiveOTAUState.READY_FOR_UPDATE);
                        this.performNextStep(AdvancedRoutingLiveUpdateHandlerState.WAIT_FOR_INFO);
                    }
                } else if (device.isReachable()) {
                    // The next step is to reboot the device.
                    this.performNextStep(AdvancedRoutingLiveUpdateHandlerState.SEND_REBOOT);
                } else {
                    // Set reboot frame pending, will be send on next device access by access point
                    device.setRebootFramePending(true);
                    // Nothing is queued for an unreachable device. The handler stays in
                    // KEYPRESS_PENDING until updateNotificationHandler sees the pending event for
                    // this access point and device.
                    this.sendUpdateStatusNotification(LiveOTAUState.READY_FOR_UPDATE);
                    // The next step is to press the keypress at the device to wakeup the device.
                    this.performNextStep(AdvancedRoutingLiveUpdateHandlerState.KEYPRESS_PENDING);
                }
                break;

            case SEND_REBOOT:
                // build and send reboot device transaction
                final byte TIME_TO_REBOOT = 5;
                // The reboot uses the fixed REBOOT_REQUEST_ID rather than the running counter.
                // This lets its ACK be matched no matter how far requestId has advanced.
                transaction = TransactionTaskFactory.createRebootTransaction(device, accessPoint, CALLER_ID,
                        REBOOT_REQUEST_ID, TIME_TO_REBOOT);
                TransactionManagement.queueTransaction(vertx, transaction);
                break;

            case WAIT_FOR_INFO:
                // build and send remote live update init transaction
                final int TIMEOUT = 20;
                final FirmwareVersion version = this.firmwareImage.getVersion();
                // The counter is pre-incremented from REBOOT_REQUEST_ID + 1. The first init
                // therefore uses 1003, and no counter value equals 1000 or 1001. The init itself
                // is not matched by id; the next step waits for UPDATE_INITIALIZED_FOR_SGTIN.
                transaction = TransactionTaskFactory.createRemoteLiveUpdateInitTransaction(accessPoint, CALLER_ID,
                        ++this.requestId, version, TIMEOUT, device, this.nextHopDevice);
                TransactionManagement.queueTransaction(vertx, transaction);
                break;

            case SEND_PAGE_PART:
                // sendNextUpdateFrame() sets the state from the part it sends, so the state before
                // this call does not matter.
                this.sendNextUpdateFrame();
                break;

            case SEND_PAGE_END:
                // This case is entered only after a page-end frame was acknowledged. The call
                // below queues the first frame of the next page, or the end frame.
                this.sendNextUpdateFrame();

                // announce states on the frontend
                sendUpdateStatusNotification(LiveOTAUState.DATA_TRANSFER,
                        100d / (this.firmwareUpdateParts.size()) * this.currentUpdateFrame);
                break;

            case SEND_END:
                // release the access point and wait for the device to be reincluded,
                // as soon as this is reported via a notification, the next step will be performed
                TransactionManagement.setNoLiveUpdateInProgress(vertx, accessPoint.getID());
                // REBOOTING is set without calling performNextStep(). The next step only runs when
                // backendNotificationHandler sees this device re-included.
                this.handlerState = AdvancedRoutingLiveUpdateHandlerState.REBOOTING;
                sendUpdateStatusNotification(LiveOTAUState.REBOOT_POST);
                break;

            case REBOOTING:
                logger.debug("AP {}: Device was reincluded after update. Update finished", this.accessPoint.getID());

                // now also announce completed status
                this.handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                // stop(true) publishes TASK_FINISHED and unregisters all consumers.
                this.stop(true);
                break;

            default:
                // CREATED, KEYPRESS_PENDING and FINISHED queue nothing; they only wait for
                // notifications.
                break;
        }
    }

    /**
     * Send the next update frame or update end frame.
     */
    private void sendNextUpdateFrame() {
        // Once every part has been acknowledged, the index equals the list size and the end frame
        // is sent instead of a data frame.
        if (this.firmwareUpdateParts.size() > this.currentUpdateFrame) {
            final FirmwareUpdatePart firmwareUpdatePart = this.firmwareUpdateParts.get(this.currentUpdateFrame);
            if (firmwareUpdatePart.isPageEnd()) {
                // The state records whether this frame closes a page. The ACK handler uses it to
                // move lastPageStartUpdateFrame.
                this.handlerState = AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_END;
            } else {
                this.handlerState = AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_PART;
            }

            // create transaction to deliver firmware image
            this.requestId++;          // increase request id per frame
            final HmipTransaction liveUpdateTransaction = TransactionTaskFactory
                    .createRemoteLiveUpdateDataFrameTransaction(
                    accessPoint, CALLER_ID, requestId, nextHopDevice, firmwareUpdatePart);
            // Only page-end frames are logged, so the log gets one line per page.
            if (firmwareUpdatePart.isPageEnd()) {
                logger.debug("AP {}: Device {} live update, {} {} of {} (request id {} -> {}) ",
                        accessPoint.getID(), device.getID(), handlerState, this.currentUpdateFrame,
                        this.firmwareUpdateParts.size(), requestId, liveUpdateTransaction.getFirstTaskId());
            }
            TransactionManagement.queueTransaction(vertx, liveUpdateTransaction);
        } else {
            this.handlerState = AdvancedRoutingLiveUpdateHandlerState.SEND_END;
            this.requestId++;          // increase request id per frame

            // create transaction that finishes the live update
            final HmipTransaction liveUpdateEndTransaction = TransactionTaskFactory
                    .createRemoteLiveUpdateEndFrameTransaction(
                    accessPoint, CALLER_ID, requestId, nextHopDevice);
            logger.debug("AP {}: Device {} live update, {} (request id {} -> {}) ",
                    accessPoint.getID(), device.getID(), handlerState, requestId, liveUpdateEndTransaction.getFirstTaskId());
            TransactionManagement.queueTransaction(vertx, liveUpdateEndTransaction);
        }
    }

    /**
     * Handler for the backend request response of the given access point
     */
    protected Handler<Message<JsonObject>> backendNotificationHandler = new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> message) {
            final BaseNotificationDTO baseDTO = new BaseNotificationDTO();

            // Notifications are dropped when the caller id is null, even the access point and
            // device-inclusion types handled below.
            baseDTO.init(message.body());

            // only handle messages with valid notification type
            if ((baseDTO.getNotificationType() == BackendNotificationType.UNKNOWN)
                    || (baseDTO.getCallerId() == null)) {
                return;
            }

            switch (baseDTO.getNotificationType()) {
                case ACCESS_POINT_CONNECTED:
                case ACCESS_POINT_DISCONNECTED:
                    AccessPointNotificationDTO apNotificationDTO = new AccessPointNotificationDTO();
                    apNotificationDTO.init(message.body());
                    // A connect or disconnect of this access point aborts the update in any state,
                    // even before start().
                    if (apNotificationDTO.getAccessPointId().equals(accessPoint.getID())) {
                        // stop this live update handler and set access point back to READY after
                        // disconnect/reconnect
                        handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                        stop(false);
                    }
                    break;

                case DEVICE_INCLUDED:
                case DEVICE_REINCLUDED:
                    AccessPointDevicesNotificationDTO apDevicesDTO = new AccessPointDevicesNotificationDTO();
                    apDevicesDTO.init(message.body());

                    // if the device of this handler is included or re-included after the reboot,
                    // the next step finishes the update.
                    if (!apDevicesDTO.getDeviceDTOs().isEmpty() &&
                            apDevicesDTO.getAccessPointId().equals(accessPoint.getID()) &&
                            apDevicesDTO.getDeviceDTOs().iterator().next().getDeviceId().equals(device.getID()) &&
                            handlerState == AdvancedRoutingLiveUpdateHandlerState.REBOOTING) {
                        // The state is REBOOTING here, so this call finishes the update with
                        // stop(true).
                        performNextStep();
                    }
                    break;

                default:
                    // check if the caller ID of this transaction matches the expected caller
                    if (!AdvancedRoutingLiveUpdateHandler.CALLER_ID.equals(baseDTO.getCallerId())
                            || !accessPoint.getID().equals(message.body().getValue("accesspoint.id"))) {
                        return;
                    }

                    switch (baseDTO.getNotificationType()) {
                        case RESPONSE_ACK:
                            // The reboot ACK is honoured only in SEND_REBOOT. The device's reboot
                            // is not reported, so the handler moves to WAIT_FOR_INFO right away.
                            if (baseDTO.getRequestId() == AdvancedRoutingLiveUpdateHandler.REBOOT_REQUEST_ID
                                    && handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_REBOOT) {
                                sendUpdateStatusNotification(LiveOTAUState.REBOOT_PRE);
                                // The device should reboot now (which is not notified), continue with the update init.
                                performNextStep(AdvancedRoutingLiveUpdateHandlerState.WAIT_FOR_INFO);
                            } else if (baseDTO.getRequestId() == requestId
                                    && (handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_PART
                                    || handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_END)) {
                                // The first acknowledged data frame marks the device as
                                // delivering. The check keeps the notification and save to once
                                // per change.
                                if (device.getLiveUpdateState() != HMIPDeviceFirmwareLiveUpdateState
                                        .DELIVER_FIRMWARE_IMAGE) {
                                    // inform frontend about firmware update delivery
                                    device.setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE);
                                    sendDeviceUpdateStateChangedNotification();
                                    saveDevice();
                                }
                                // currentUpdateFrame advances only on an ACK for the current
                                // requestId. Unacknowledged frames are therefore resent on retry.
                                currentUpdateFrame++;
                                if (handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_END) {
                                    // After a page-end ACK, this holds the index of the first
                                    // frame of the next page. For example, if the page end at
                                    // index 31 is acknowledged, the value becomes 32.
                                    lastPageStartUpdateFrame = currentUpdateFrame;
                                }
                                performNextStep();
                            } else if (baseDTO.getRequestId() == requestId && handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_END) {
                                // The ACK of the end frame moves the handler into the SEND_END
                                // step.
                                performNextStep();
                            }
                            break;

                        default:
                            // This branch handles every non-ACK response type. An ACK for the
                            // routing request is ignored, and the routing data is expected on
                            // routingNotificationHandler.
                            if (baseDTO.getRequestId() == ROUTING_INFORMATION_REQUEST_ID
                                    && handlerState == AdvancedRoutingLiveUpdateHandlerState.REQUEST_NEXT_HOP) {
                                // no routing information is known, test if rf access point is the only entity the
                                // access point has a connection to
                                List<HMIPDevice> radioAccessController = accessPoint.getRadioAccessController();
                                // The fallback applies only to a NAK when exactly one radio access
                                // controller exists. Zero or several controllers, or any other
                                // response, abort the update.
                                if (radioAccessController.size() == 1 &&
                                        baseDTO.getNotificationType() == BackendNotificationType.RESPONSE_NAK) {
                                    // no routing information available, rf access point was found -> use rf access point
                                    // as next hop device
                                    nextHopDevice = radioAccessController.get(0);
                                    logger.debug("AP {}: no routing information known for device {}  assume only RF-AP {} as target",
                                            accessPoint.getID(), device.getID(), nextHopDevice.getID());
                                    performNextStep(AdvancedRoutingLiveUpdateHandlerState.PREPARING);
                                } else {
                                    logger.warn("AP {}: could not determine routing information for device {}, response {}",
                                            accessPoint.getID(), device.getID(), baseDTO.getNotificationType());
                                    handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                                    stop(false);
                                }
                                break;
                            } else if (baseDTO.getRequestId() == REBOOT_REQUEST_ID
                                    && handlerState == AdvancedRoutingLiveUpdateHandlerState.SEND_REBOOT) {
                                // ignore, nothing to be done.
                                break;
                            } else if (baseDTO.getRequestId() != requestId
                                    || (handlerState != AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_PART
                                    && handlerState != AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_END)) {
                                // Errors for stale request ids or outside data transfer are
                                // ignored. Only a failure of the current data frame is retried.
                                break;
                            }
                            // continue with error handling
                            pageRetryCount++;
                            // pageRetryCount is never reset. The limit counts failures over the
                            // whole update, not per page.
                            if (pageRetryCount > MAX_PAGE_RETRY_COUNT) {
                                logger.warn("AP {}: limit of {} page retries exceeded, will abort",
                                        accessPoint.getID(), MAX_PAGE_RETRY_COUNT);
                                handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                                stop(false);
                            } else {
                                // try last page again
                                logger.warn("AP {}: perform retry of last page, response was {}",
                                        accessPoint.getID(), baseDTO.getNotificationType());
                                // The whole current page is resent from its first frame. For
                                // example, a failure at frame 40 with the last page starting at 32
                                // resends from 32.
                                currentUpdateFrame = lastPageStartUpdateFrame;
                                performNextStep();
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Handler for the internal update process listener
     */
    Handler<Message<JsonObject>> updateNotificationHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            // parse to base DTO
            OTAUBaseNotificationDTO otauBaseNotificationDTO = new OTAUBaseNotificationDTO();
            otauBaseNotificationDTO.init(message.body());

            switch (otauBaseNotificationDTO.getNotificationType()) {

                case FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT:
                    // A preparing event is accepted only in PREPARING, so duplicates after the
                    // step has moved on are ignored.
                    if (handlerState == AdvancedRoutingLiveUpdateHandlerState.PREPARING) {
                        OTAUTransactionPreparingUpdateDeviceEventDTO event = new OTAUTransactionPreparingUpdateDeviceEventDTO();
                        event.init(message.body());
                        if (event.getAccessPointId().equals(accessPoint.getID())
                                && event.getDeviceId().equals(device.getID())) {
                            // event came from preparing task for this handler instance
                            performNextStep(AdvancedRoutingLiveUpdateHandlerState.PREPARATION_DONE);
                        }
                    }
                    break;

                case FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT:
                    // only use keypress if it is still pending
                    if (handlerState == AdvancedRoutingLiveUpdateHandlerState.KEYPRESS_PENDING) {
                        OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO();
                        event.init(message.body());
                        if (event.getAccessPointId().equals(accessPoint.getID())
                                && event.getDeviceId().equals(device.getID())) {
                            // event came from update task for this handler instance
                            // -> use keypress to reboot device
                            // the next step should send the reboot transaction
                            performNextStep(AdvancedRoutingLiveUpdateHandlerState.SEND_REBOOT);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Handler for notification for routing information
     */
    protected Handler<Message<JsonObject>> routingNotificationHandler = new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> message) {
            DeviceRoutingInformationResponse deviceRoutingInformationResponse =
                    message.body().mapTo(DeviceRoutingInformationResponse.class);
            // Routing information is matched by device address, not device id, and the handler
            // state is not checked.
            if (accessPoint.getID().equals(deviceRoutingInformationResponse.getAccessPointId()) &&
                    device.getAddress().equals(deviceRoutingInformationResponse.getDeviceAddress())) {
                byte[] nextHopAddressBytes = ByteArrayUtils.getBytes(deviceRoutingInformationResponse.getNextHopAddress());
                IDevice routerDevice = DeviceAddressingUtil.getDeviceForAddress(accessPoint, nextHopAddressBytes);
                // The next hop is used only if it has a non-empty backbone address. A known device
                // without one aborts the update, and an unknown address aborts it as well.
                if (routerDevice != null && ((HMIPDevice) routerDevice).getBackboneAddress() != null &&
                        !((HMIPDevice) routerDevice).getBackboneAddress().isEmpty()) {
                    nextHopDevice = (HMIPDevice) routerDevice;
                    logger.debug("AP {}: received routing information {} ({}) for device {} ({})",
                            deviceRoutingInformationResponse.getAccessPointId(),
                            deviceRoutingInformationResponse.getNextHopAddress(),
                            nextHopDevice.getID(),
                            deviceRoutingInformationResponse.getDeviceAddress(),
                            device.getID());
                    performNextStep(AdvancedRoutingLiveUpdateHandlerState.PREPARING);
                } else if (routerDevice != null) {
                    nextHopDevice = (HMIPDevice) routerDevice;
                    logger.debug("AP {}: received routing information {} ({}) for device {} ({}), but next next hop is " +
                                    "no access point",
                            deviceRoutingInformationResponse.getAccessPointId(),
                            deviceRoutingInformationResponse.getNextHopAddress(),
                            nextHopDevice.getID(),
                            deviceRoutingInformationResponse.getDeviceAddress(),
                            device.getID());
                    handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                    stop(false);
                } else {
                    logger.warn("AP {}: received routing information {} for device {} ({}), could not determine next hop device",
                            deviceRoutingInformationResponse.getAccessPointId(),
                            deviceRoutingInformationResponse.getNextHopAddress(),
                            deviceRoutingInformationResponse.getDeviceAddress(),
                            device.getID());
                    handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                    stop(false);
                }
            }
        }
    };


    /**
     * Handler for the notification about remote updates (result response was received).
     */
    protected Handler<Message<JsonObject>> remoteUpdateStatusEventHandler = new Handler<Message<JsonObject>>() {
        @Override
        public void handle(Message<JsonObject> message) {
            RemoteLiveUpdateStatusEvent remoteLiveUpdateStatusEvent =
                    message.body().mapTo(RemoteLiveUpdateStatusEvent.class);
            // Status events are matched by the next hop id, not by the device under update.
            if (accessPoint.getID().equals(remoteLiveUpdateStatusEvent.getAccessPointId()) &&
                    nextHopDevice.getID().equals(remoteLiveUpdateStatusEvent.nextHopDeviceId)) {
                switch (remoteLiveUpdateStatusEvent.getStatusEventCode()) {
                    case TIMEOUT_REMOTE_UPDATE_MODULE_ABORT:
                        logger.warn("AP {}: received timeout from next hop {} ",
                                remoteLiveUpdateStatusEvent.getAccessPointId(),
                                remoteLiveUpdateStatusEvent.getNextHopDeviceId());
                        handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                        stop(false);
                        break;
                    case UPDATE_ABORT:
                        logger.warn("AP {}: received abort from next hop {} for device under update {} with bootloader {}",
                                remoteLiveUpdateStatusEvent.getAccessPointId(),
                                remoteLiveUpdateStatusEvent.getNextHopDeviceId(),
                                remoteLiveUpdateStatusEvent.getDeviceUnderUpdateSgtin(),
                                remoteLiveUpdateStatusEvent.getBootloaderVersionString());
                        handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;
                        stop(false);
                        break;
                    case UPDATE_INITIALIZED_FOR_SGTIN:
                        // An init reported outside WAIT_FOR_INFO is ignored.
                        if (handlerState == AdvancedRoutingLiveUpdateHandlerState.WAIT_FOR_INFO) {
                            // update was initialized, split the firmware image into update parts and start sending
                            firmwareUpdateParts = FirmwareUpdateSequenceFactory
                                    .splitFirmwareToUpdateParts(firmwareImage.getEncryptedImage());
                            performNextStep(AdvancedRoutingLiveUpdateHandlerState.SEND_PAGE_PART);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Stops this handler immediately and notifies frontend about its termination.
     *
     * @param successful indicates if this was successful or not
     */
    @Override
    protected void stop(boolean successful) {
        // set access point back to useable
        TransactionManagement.setNoLiveUpdateInProgress(vertx, accessPoint.getID());

        // mark this handler as finished
        this.handlerState = AdvancedRoutingLiveUpdateHandlerState.FINISHED;

        // unregister from eventbus
        for (MessageConsumer<JsonObject> consumer : this.messageConsumer) {
            // After this, no further notification reaches this instance. Clearing the list makes a
            // second stop() unregister nothing.
            consumer.unregister();
        }
        this.messageConsumer.clear();

        // send task finished notification
        OTAUBaseHandlerResponseDTO OTAUBaseHandlerResponseDTO = new OTAUBaseHandlerResponseDTO(handlerId,
                successful ? OTAUHandlerResponseCode.TASK_FINISHED : OTAUHandlerResponseCode.TASK_ABORTED);
        // The published code is TASK_FINISHED only for stop(true); every abort path publishes
        // TASK_ABORTED.
        vertx.eventBus().publish("firmware.live.update.handler.response", OTAUBaseHandlerResponseDTO.toJson());

        // also notify frontend about update state reset
        sendDeviceUpdateStateChangedNotification();
        // INACTIVE is sent on every stop, successful or not, after the device state notification.
        sendUpdateStatusNotification(LiveOTAUState.INACTIVE);
    }
}
