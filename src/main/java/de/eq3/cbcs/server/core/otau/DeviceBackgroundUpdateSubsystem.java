/*
 * Drives background firmware delivery to devices grouped by access point, as an event-bus-driven
 * subsystem built on the inherited device and access point maps. Device checks recompute three
 * update states per device. When a delivery is needed, the check puts the device's access point on
 * an RF or a wired queue, and a 15-second timer takes at most one idle access point from each
 * queue and starts one unicast or multicast update handler for it. Handlers are tracked in three
 * active maps plus device-to-handler and access-point-to-handler maps, and incoming frames and
 * backend notifications are forwarded to a handler over per-handler event bus addresses built from
 * its ID. Handler responses arrive on a separate address; they tear that tracking down again,
 * recheck the affected devices and, on abort, move the access point to the back of its queue.
 * Non-permanent listeners are not queued; they get a pending flag and are updated by an event
 * listener handler once a pending update event for them arrives.
 */
package de.eq3.cbcs.server.core.otau;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrame;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameAnswerStatusType;
import de.eq3.cbcs.protocol.hmip.application.otau.OTAUFrameType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.handler.AbstractUpdateHandler;
import de.eq3.cbcs.server.core.otau.handler.BackboneUnicastHandler;
import de.eq3.cbcs.server.core.otau.handler.EventListenerUnicastHandler;
import de.eq3.cbcs.server.core.otau.handler.EventListenerUnicastInternalIntervalHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerMulticastHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerMulticastInternalIntervalHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerUnicastHandler;
import de.eq3.cbcs.server.core.otau.handler.PermanentListenerUnicastInternalIntervalHandler;
import de.eq3.cbcs.server.core.otau.handler.WiredMulticastHandler;
import de.eq3.cbcs.server.core.otau.handler.WiredUnicastHandler;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.otau.util.HMIPDeviceByErrorComparator;
import de.eq3.cbcs.server.core.otau.util.VersionChecker;
import de.eq3.cbcs.server.core.task.TransactionTaskFactory;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUGenericDeviceFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingDoUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUDeviceAbortedHandlerResponse;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDescDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceTypeDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUBaseCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeAccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUDeviceTypeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUForceDeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.command.OTAUGenericDeviceCommandDTO;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Relies on members it inherits rather than declares: vertx, deviceMap, accessPointMap,
 * getFirmwareImageForDevice, getDivergentDeviceType and buildDivergentDeviceTypeMap. All the
 * mutable tracking state below is held in plain, unsynchronized collections, except the queue of
 * pending device checks.
 */
public class DeviceBackgroundUpdateSubsystem extends AbstractUpdateSubsystem {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceBackgroundUpdateSubsystem.class);

    /**
     * Caps a new RF multicast handler. With 11 devices of one type on an access point, 8 go into
     * the handler and the other 3 stay NEW_FIRMWARE_AVAILABLE for a later tick. Interrupted
     * multicast groups are restarted without this cap.
     */
    private static final int MAX_MULTICAST_DEVICES_PER_RF_HANDLER = 8;
    /**
     * Same cap for new wired multicast handlers: 27 matching devices start as 20 now and 7 later.
     */
    private static final int MAX_MULTICAST_DEVICES_PER_WIRED_HANDLER = 20;
    /**
     * Devices whose OTAU error count is at most 5 may join multicast groups; from 6 errors on they
     * are only updated by unicast handlers. The count rises on TASK_ABORTED and DEVICE_ABORTED and
     * is reset to 0 on TASK_FINISHED.
     */
    private static final int MULTICAST_PERMANENT_ERROR_THRESHOLD = 5;
    /**
     * Period in milliseconds of startHandler. Each tick starts at most one RF and one wired
     * handler, so 10 queued RF access points need at least 10 ticks, about 150 seconds, before
     * each has had a handler.
     */
    private static final int START_HANDLER_INTERVAL = 15000;
    /**
     * Period in milliseconds of the utilization log, five minutes; only RF queue and handler
     * figures are logged.
     */
    private static final int HANDLER_POOL_LOG_INTERVAL = 300000;
    /**
     * Default period in milliseconds of the pending check consumer, which handles one queued
     * device per tick; at this default, 100 queued devices take about 50 seconds.
     */
    private static final int DEFAULT_PENDING_DEVICE_UPDATE_STATE_CHECK_INTERVAL = 500;
    /**
     * RF selection in getNextRFIdleAccessPoint needs a duty cycle strictly below this value. The
     * event listener path only rejects values strictly above it, so an access point at exactly 35
     * can still get an event listener handler.
     */
    public static final float LOWER_AP_DUTYCYCLE_THRESHOLD = 35;

    /**
     * Update IDs handed to handlers in createMulticastHandler and createUnicastHandler and stamped
     * on devices by updateDevice. Later selection reads them back: a device still in
     * DELIVER_FIRMWARE_IMAGE with ID 1 (RF) or 4 (wired) resumes as multicast, and with ID 2 as
     * unicast. ID 2 also covers wired and backbone unicast, and the finish and reset paths write
     * 0.
     */
    private static final byte UPDATE_ID_RF_MULTICAST = 1;
    private static final byte UPDATE_ID_UNICAST_PERMANENT = 2;
    private static final byte UPDATE_ID_UNICAST_EVENT = 3;
    private static final byte UPDATE_ID_WIRED_MULTICAST = 4;

    /**
     * Frame delay passed to every wired and backbone unicast handler; unlike the wired multicast
     * delay it is fixed and not configurable.
     */
    private static final long WIRED_UNICAST_FRAME_DELAY = 50;
    /**
     * Fallback for wiredMulticastFrameDelay when the service property is absent.
     */
    private static final int DEFAULT_WIRED_MULTICAST_FRAME_DELAY = 300;

    /**
     * Used only by startLiveServerUpdateTimeout.
     */
    private static final long DEVICE_LIVE_SERVER_UPDATE_TIMEOUT = 600000; // 10 Minutes

    // queues of access points with pending updates
    private final List<ShareableHMIPAccessPoint> apQueueRF = new ArrayList<ShareableHMIPAccessPoint>();
    /**
     * Ordered access point queues, RF above and wired here, served round robin. Entries are added
     * once and picked in order when idle. They move to the end when nothing could start or a
     * handler aborted, and are dropped when no updates remain or the access point left
     * accessPointMap. A chosen access point keeps its position while its handler runs and is
     * skipped through the handler maps.
     */
    private final List<ShareableHMIPAccessPoint> apQueueWired = new ArrayList<ShareableHMIPAccessPoint>();

    // active handlers
    private Map<String, AbstractUpdateHandler> activeRFPermanentHandlers = new HashMap<String, AbstractUpdateHandler>();
    /**
     * Active handlers by handler ID, sorted by kind in addActiveHandler. Event listener unicast
     * handlers go here, every other RF handler into the permanent map above, and wired and
     * backbone handlers into the next map. Each map's size is compared with its configured
     * maximum.
     */
    private Map<String, AbstractUpdateHandler> activeRFEventHandlers = new HashMap<String, AbstractUpdateHandler>();
    private Map<String, AbstractUpdateHandler> activeWiredPermanentHandlers = new HashMap<String, AbstractUpdateHandler>();

    // mappings for devices and access points on their update handlers
    private Map<String, String> deviceIdToRFHandlerIdMap = new HashMap<String, String>();
    /**
     * At most one RF handler per access point: the event path, getNextRFIdleAccessPoint and
     * checkDeviceForUpdate all consult this map before starting or flagging anything. The device
     * map above holds the devices of every handler, wired ones included, because registerHandler
     * fills it for all handler kinds.
     */
    private Map<String, String> accesspointIdToRFHandlerIdMap = new HashMap<String, String>();
    /**
     * Wired counterpart; an entry here blocks both wired and RF selection for that access point.
     */
    private Map<String, String> accesspointIdToWiredHandlerIdMap = new HashMap<String, String>();

    // update configuration items
    private boolean eventListenerRegisteredFlag = false;
    /**
     * Live settings, read in start and changeable through
     * FIRMWARE_UPDATE_COMMAND_CHANGE_CONFIGURATION. The flag above is set by
     * registerPendingUpdateForEventListeners and cleared by
     * unregisterPendingUpdateForEventListeners; checkAllDevices only registers again while it is
     * false.
     */
    private boolean multicastEnabled;
    private int maxPermanentHandlers;
    private int maxEventHandlers;
    private int eventHandlersRegisterThreshold;
    private int checkInterval;
    /**
     * Read only from service properties in start, so the configuration command does not change it.
     */
    private long wiredMulticastFrameDelay;

    /**
     * Device IDs waiting for a recheck. The queue is filled by checkAllDevices and the per-type
     * commands and drained one ID per tick by the timer in start. Every add is preceded by a
     * contains check, so an ID is queued at most once at a time, although contains scans the whole
     * queue.
     */
    private ConcurrentLinkedQueue<String> pendingUpdateCheckDevices = new ConcurrentLinkedQueue<String>();

    /***** lifecycle callbacks ****************************************************************************************/

    @Override
    @EnsuresCondition("firmware.update.subsystem.started")
    public void start() throws Exception {
        super.start();

        // get configuration items
        multicastEnabled = vertx.getOrCreateContext().config().getBoolean("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true);
        // Each value falls back to the shown default when the verticle configuration lacks the
        // key: multicast on, 50 permanent and 50 event handler slots, re-registration threshold
        // 40, multicast check interval 50.
        maxPermanentHandlers = vertx.getOrCreateContext().config().getInteger("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50);
        maxEventHandlers = vertx.getOrCreateContext().config().getInteger("FirmwareUpdate.BG.OTAU.handlers.max.event", 50);
        eventHandlersRegisterThreshold = vertx.getOrCreateContext().config().getInteger("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40);
        checkInterval = vertx.getOrCreateContext().config().getInteger("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50);
        // The two values below come from service properties rather than the verticle
        // configuration. The check interval is in milliseconds and stays fixed for the life of the
        // timer.
        long pendingDeviceCheckIntervall = ServiceProperties.getInt("FirmwareUpdate.device.check.interval", DEFAULT_PENDING_DEVICE_UPDATE_STATE_CHECK_INTERVAL);
        wiredMulticastFrameDelay = (long) ServiceProperties.getInt("FirmwareUpdate.BG.OTAU.wired.multicast.frame.delay", DEFAULT_WIRED_MULTICAST_FRAME_DELAY);

        // Four inbound addresses: handler responses, subsystem commands, backend notifications
        // (which this class also publishes to) and update notifications (which the UNSOLICITED
        // branch publishes back to).
        vertx.eventBus().consumer( "firmware.update.handler.response", handlerResponseHandler );
        vertx.eventBus().consumer( "firmware.update.subsystem.command", updateSubCommandHandler );
        vertx.eventBus().consumer( "backend.notification.hmip", backendNotificationHandler );
        vertx.eventBus().consumer( "firmware.update.notification", updateNotificationHandler );

        // Runs RF-then-wired selection every 15 seconds; the first attempt comes one full interval
        // after start.
        vertx.setPeriodic(START_HANDLER_INTERVAL, startHandler);

        vertx.setPeriodic(HANDLER_POOL_LOG_INTERVAL,i -> {
            logger.info("SYSTEM: {} Accesspoints in Queue", apQueueRF.size());
            logger.info("SYSTEM: Permanent-/Burstlistener Handler utilization: {}/{} used", activeRFPermanentHandlers.size(), maxPermanentHandlers);
            logger.info("SYSTEM: Eventlistener Handler utilization: {}/{} used", activeRFEventHandlers.size(), maxEventHandlers);
        });

        // start pending update check producer
        vertx.setPeriodic(pendingDeviceCheckIntervall, i -> {
            // Takes one device per tick. A polled ID whose device is no longer in deviceMap is
            // dropped, not requeued, and the check persists any resulting state change.
            if (!pendingUpdateCheckDevices.isEmpty()) {
                String deviceId = pendingUpdateCheckDevices.poll();
                if( deviceId != null && deviceMap.get(deviceId) != null) {
                    ShareableHMIPDevice device = deviceMap.get(deviceId);
                    checkDeviceForUpdate(device, true);
                }
            }
        });

        // fulfilled
        Condition.fulfilled(this);

    }

    /**
     * Maps each of a handler's devices to its ID, for all handler kinds, overwriting any earlier
     * mapping of the same device. This mapping is what routes frames and device notifications to
     * the handler and what checkDeviceForUpdate uses to abort it.
     */
    private void addDeviceIdsToHandlerMapping(String handlerId, Set<String> deviceIds) {
        for (String deviceId : deviceIds) {
            deviceIdToRFHandlerIdMap.put(deviceId, handlerId);
        }
    }

    /**
     * Counterpart used on terminal responses. It is called before the devices are rechecked, so
     * the recheck does not find and abort the handler that just ended.
     */
    private void removeDeviceIdsFromHandlerMapping(Set<String> deviceIds) {
        for (String deviceId : deviceIds) {
            deviceIdToRFHandlerIdMap.remove(deviceId);
        }
    }

    /***** handler ****************************************************************************************************/

    Handler<Message<JsonObject>> updateNotificationHandler = new Handler<Message<JsonObject>>() {

        // Consumes firmware.update.notification. The body is read once as a base DTO only to pick
        // the branch, then again into the concrete DTO; types not listed are ignored.
        @Override
        public void handle(Message<JsonObject> message) {
            OTAUBaseNotificationDTO otauBaseNotificationDTO = new OTAUBaseNotificationDTO();
            otauBaseNotificationDTO.init(message.body());

            switch (otauBaseNotificationDTO.getNotificationType()) {
                case FIRMWARE_UPDATE_OTAU_FRAME_EVENT:
                case FIRMWARE_UPDATE_TRANSACTION_COMMAND_RESPONSE:
                    OTAUGenericDeviceFrameDTO deviceFrameDTO = new OTAUGenericDeviceFrameDTO();
                    deviceFrameDTO.init(message.body());
                    // A device with an active handler gets the raw body forwarded to
                    // HANDLER_NOTIFICATION_OTAU_HANDLER_ plus the handler ID; only devices without
                    // a handler are interpreted here.
                    if (deviceFrameDTO.getDeviceId() != null) {
                        if (deviceIdToRFHandlerIdMap.containsKey(deviceFrameDTO.getDeviceId())) {
                            vertx.eventBus().publish("HANDLER_NOTIFICATION_OTAU_HANDLER_" + deviceIdToRFHandlerIdMap.get(deviceFrameDTO.getDeviceId()), message.body());
                        } else {
                            HMIPDevice device = deviceMap.get(deviceFrameDTO.getDeviceId());
                            if (device != null) {
                                try {
                                    // A frame that is not an OTAU frame fails the cast and, like a
                                    // parse failure, ends in the warning below. Status frames
                                    // other than the two handled here are ignored.
                                    OTAUFrame frame = (OTAUFrame)HomeMaticIPFrameFactory.parseFrameData(deviceFrameDTO.getFrameData());
                                    // A NAK for a missing update frame from a device no handler is
                                    // driving is answered with the init command from
                                    // createFakeInitFrame, queued as its own transaction with
                                    // request ID -1.
                                    if (frame.getOTAUFrameType() == OTAUFrameType.UPDATE_STATUS &&
                                            frame.getAnswer().getStatusType() == OTAUFrameAnswerStatusType.NAK_MISSING_UPDATE_FRAME) {
                                        logger.debug("AP {}: Sending Init with update id 0 to device {}",
                                                deviceFrameDTO.getAccessPointId(),
                                                deviceFrameDTO.getDeviceId());

                                        createAndStartUpdateTransaction(createFakeInitFrame(device), device, "foo", -1);
                                    } else if (frame.getOTAUFrameType() == OTAUFrameType.UPDATE_STATUS &&
                                            frame.getAnswer().getAnswerToFrameType() == OTAUFrameType.UNSOLICITED) {
                                        // An UNSOLICITED status becomes a pending update device
                                        // event published to this same address. The PENDING_UPDATE
                                        // case below then decides whether an event listener
                                        // handler can be started for the device.
                                        logger.debug("AP {}: Receiving UNSOLICITED update status, try to continue update {}",
                                                deviceFrameDTO.getAccessPointId(),
                                                deviceFrameDTO.getDeviceId());
                                        OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO(deviceFrameDTO.getAccessPointId(), device.getID());
                                        vertx.eventBus().publish("firmware.update.notification", event.toJson());
                                    }
                                } catch (Exception e) {
                                    logger.warn("AP {}: OTAU Frame from device {} could not be parsed {}",
                                            deviceFrameDTO.getAccessPointId(),
                                            deviceFrameDTO.getDeviceId(),
                                            e);
                                }
                            }

                        }
                    }
                    break;

                // Tries to start an event listener handler for one device. No early return touches
                // the handler maps; only the slot limit also clears the device's pending flag.
                case FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT:
                    OTAUTransactionPendingUpdateDeviceEventDTO event = new OTAUTransactionPendingUpdateDeviceEventDTO();
                    event.init(message.body());

                    if (event.getDeviceId() != null) {
                        // search device in own cache map
                        HMIPDevice device = deviceMap.get(event.getDeviceId());

                        // should not happen - but to be sure
                        if (device == null) {
                            return;
                        }

                        // count current pending and active event handlers
                        int eventHandlerCount = activeRFEventHandlers.size();

                        // to many active handlers - wait until next time and
                        // unregister device from pending list
                        if (eventHandlerCount >= maxEventHandlers) {
                            // All event slots are taken. The flag is cleared so the device is not
                            // offered again until registration runs after slots free up in
                            // removeActiveHandler.
                            device.setFirmwareUpdatePending(false);
                            return;
                        }

                        // we have already and event handler running on the same
                        // AP. (Handler runs only single TaskTransaction per time)
                        if (accesspointIdToRFHandlerIdMap.containsKey(device.getAccessPoint().getID())) {
                            // Only one RF handler per access point; the device keeps its pending
                            // flag and waits for a later event.
                            return;
                        }

                        // AP has to much dutycycle. DO NOT add it
                        if (device.getAccessPoint().getDutyCycle() > LOWER_AP_DUTYCYCLE_THRESHOLD) {
                            // A duty cycle above 35 blocks the start; the pending flag stays set.
                            return;
                        }

                        // Access points with an RF LAN router among their devices get the
                        // internal-interval handler variant; the rest use the coprocessor-interval
                        // variant (see hasRFLanRouter).
                        boolean useCoprocessorOtauInterval =  !hasRFLanRouter((HMIPAccessPoint)device.getAccessPoint());

                        // event handler is needed, so start it and remove
                        // the pending notification
                        AbstractUpdateHandler handler = null;

                        if(useCoprocessorOtauInterval) {
                            handler = createUnicastHandler(device, EventListenerUnicastHandler.class);
                        } else {
                            handler = createUnicastHandler(device, EventListenerUnicastInternalIntervalHandler.class);
                        }

                        // createUnicastHandler returns null when the device has no firmware image
                        // or its access point is missing from accessPointMap. In that case nothing
                        // happens and the pending flag stays set.
                        if (handler != null) {
                            // register handler
                            registerHandler(handler);

                            // remove pending notification
                            device.setFirmwareUpdatePending(false);

                            // A device already in DELIVER_FIRMWARE_IMAGE resumes its delivery
                            // without a reset. In any other state, updateDevice first stamps it
                            // with this handler's update ID and image version, which also
                            // publishes and persists the new state.
                            if(device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
                                // start update, but do not reset devices
                                handler.start(false);
                            } else {
                                updateDevice(device, handler);
                                // start update and reset devices
                                handler.start(true);
                            }

                        }
                    }
                    break;

                // A pending do-update event sends the do-update frame at once, with caller ID
                // pending and request ID -2, whatever the device's current update state.
                case FIRMWARE_UPDATE_TRANSACTION_PENDING_DO_UPDATE_DEVICE_EVENT:
                    OTAUTransactionPendingDoUpdateDeviceEventDTO doUpdateEvent = new OTAUTransactionPendingDoUpdateDeviceEventDTO();
                    doUpdateEvent.init(message.body());

                    if (doUpdateEvent.getDeviceId() != null) {
                        // search device in own cache map
                        HMIPDevice device = deviceMap.get(doUpdateEvent.getDeviceId());

                        // should not happen - but to be sure
                        if (device == null) {
                            return;
                        }

                        // send do frame
                        OTAUFrame frame = createDoFrame(device);
                        logger.debug("AP {}: Sending Update Do frame to device {}",
                                device.getAccessPoint().getID(),
                                device.getID());
                        createAndStartUpdateTransaction(frame, device, "pending", -2);
                    }
                    break;
            }
        }
    };

    /**
     * Consumes backend.notification.hmip. The first chain routes a notification to at most one
     * handler's BACKEND_NOTIFICATION_OTAU_HANDLER_ address, and the switch at the end separately
     * reacts to inclusions. Notifications this class publishes itself use caller ID event, so they
     * come back through the event branch.
     */
    Handler<Message<JsonObject>> backendNotificationHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            BaseNotificationDTO baseDTO = new BaseNotificationDTO();
            baseDTO.init(message.body());

            // Notifications of type UNKNOWN or without a caller ID are ignored completely,
            // inclusion handling included.
            if (baseDTO.getNotificationType() != BackendNotificationType.UNKNOWN && baseDTO.getCallerId() != null) {
                // Caller IDs starting with OTAU_HANDLER_ belong to requests a handler made itself.
                // Prefixing the ID yields BACKEND_NOTIFICATION_OTAU_HANDLER_ plus the handler ID,
                // the same address the other branches build.
                if (baseDTO.getCallerId().startsWith("OTAU_HANDLER_")) {
                    vertx.eventBus().publish("BACKEND_NOTIFICATION_" + baseDTO.getCallerId(), message.body());
                } else if (baseDTO.getCallerId().equals("event")) {
                    // For caller event, the branch is chosen by the DTO class tied to the
                    // notification type: device notifications go by device mapping, duty cycle
                    // notifications by access point mapping. Plain access point notifications with
                    // caller event are not forwarded, because this branch catches them before the
                    // last else-if.
                    if (baseDTO.getNotificationType().getNotificationDTO() instanceof DeviceNotificationDTO) {
                        DeviceNotificationDTO deviceDTO = new DeviceNotificationDTO();
                        deviceDTO.init(message.body());
                        if (deviceDTO.getDeviceId() != null && deviceIdToRFHandlerIdMap.containsKey(deviceDTO.getDeviceId())) {
                            vertx.eventBus().publish("BACKEND_NOTIFICATION_OTAU_HANDLER_" + deviceIdToRFHandlerIdMap.get(deviceDTO.getDeviceId()), message.body());
                        }
                    } else if (baseDTO.getNotificationType().getNotificationDTO() instanceof AccessPointDutyCycleNotificationDTO) {
                        AccessPointDutyCycleNotificationDTO accesspointDTO = new AccessPointDutyCycleNotificationDTO();
                        accesspointDTO.init(message.body());
                        if (accesspointDTO.getAccessPointId() != null && accesspointIdToRFHandlerIdMap.containsKey(accesspointDTO.getAccessPointId())) {
                            vertx.eventBus().publish("BACKEND_NOTIFICATION_OTAU_HANDLER_" + accesspointIdToRFHandlerIdMap.get(accesspointDTO.getAccessPointId()), message.body());
                        }
                    }
                } else if (baseDTO.getCallerId().equals("otau.interval.response")) {
                    // Replies with caller otau.interval.response are forwarded by access point,
                    // whatever their notification type.
                    AccessPointNotificationDTO accesspointDTO = new AccessPointNotificationDTO();
                    accesspointDTO.init(message.body());
                    if (accesspointDTO.getAccessPointId() != null && accesspointIdToRFHandlerIdMap.containsKey(accesspointDTO.getAccessPointId())) {
                        vertx.eventBus().publish("BACKEND_NOTIFICATION_OTAU_HANDLER_" + accesspointIdToRFHandlerIdMap.get(accesspointDTO.getAccessPointId()), message.body());
                    }
                } else if (baseDTO.getNotificationType().getNotificationDTO() instanceof AccessPointNotificationDTO) {
                    // For any other caller, access point notifications reach the access point's RF
                    // handler; other types are not forwarded.
                    AccessPointNotificationDTO accesspointDTO = new AccessPointNotificationDTO();
                    accesspointDTO.init(message.body());
                    if (accesspointDTO.getAccessPointId() != null && accesspointIdToRFHandlerIdMap.containsKey(accesspointDTO.getAccessPointId())) {
                        vertx.eventBus().publish("BACKEND_NOTIFICATION_OTAU_HANDLER_" + accesspointIdToRFHandlerIdMap.get(accesspointDTO.getAccessPointId()), message.body());
                    }
                }

                // check device for new update state
                switch (baseDTO.getNotificationType())  {
                    // On inclusion or reinclusion only the first device in the notification is
                    // considered. Its two live states are reset to UP_TO_DATE before
                    // checkDeviceForUpdate recomputes them from scratch.
                    case DEVICE_INCLUDED:
                    case DEVICE_REINCLUDED:
                        AccessPointDevicesNotificationDTO apDevicesDTO = new AccessPointDevicesNotificationDTO();
                        apDevicesDTO.init(message.body());
                        if (!apDevicesDTO.getDeviceDTOs().isEmpty()) {
                            HMIPDevice device = deviceMap.get(apDevicesDTO.getDeviceDTOs().iterator().next().getDeviceId());
                            if (device != null) {
                                device.setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
                                device.setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
                                checkDeviceForUpdate(device, true);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Consumes firmware.update.subsystem.command and dispatches by command type; unlisted types
     * get no reply.
     */
    Handler<Message<JsonObject>> updateSubCommandHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            OTAUBaseCommandDTO otauBaseCommandDTO = new OTAUBaseCommandDTO();
            otauBaseCommandDTO.init(message.body());

            switch (otauBaseCommandDTO.getCommandType()) {
                // Full recheck: both queues are cleared and every device is queued (see
                // checkAllDevices).
                case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES:
                    checkAllDevices();
                    break;
                case FIRMWARE_UPDATE_COMMAND_START_UPDATE:
                    OTAUGenericDeviceCommandDTO deviceDTO = new OTAUGenericDeviceCommandDTO();
                    deviceDTO.init(message.body());

                    // search device in own caches
                    HMIPDevice device = deviceMap.get(deviceDTO.getDeviceId());

                    if (device != null) {

                        // First case installs a delivered image. READY_FOR_UPDATE or a repeated
                        // DO_UPDATE_PENDING moves to DO_UPDATE_PENDING, which is announced and
                        // persisted. A non-permanent listener is then answered with
                        // TRANSMISSION_PENDING, and its do frame can be sent by the pending
                        // do-update case of updateNotificationHandler; any other device gets the
                        // do frame right away.
                        if(device.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE
                                || device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING) {
                            device.setUpdateState( HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING);
                            vertx.eventBus().publish("backend.notification.hmip",
                                    new DeviceUpdateStateNotificationDTO(
                                            device.getAccessPoint().getID(),
                                            device.getID(),
                                            "event",
                                            -1,
                                            BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                                            device.getUpdateState().name(),
                                            device.getLiveUpdateState().name(),
                                            device.getLiveServerUpdateState().name()).toJson());
                            saveDevice(device);
                            // non permanent listener: send transmission pending and
                            // wait until pending action trigger the do update
                            if (device.getListenerMode().isNonPermanentListener()) {
                                AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
                                        deviceDTO.getAccessPointId(),
                                        deviceDTO.getCallerId(),
                                        deviceDTO.getRequestId(),
                                        BackendNotificationType.TRANSMISSION_PENDING);
                                vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                            } else {
                                // send update do command frame to device
                                OTAUFrame frame = createDoFrame(device);
                                logger.debug("AP {}: Sending Update Do frame to device {}",
                                        device.getAccessPoint().getID(),
                                        device.getID());
                                createAndStartUpdateTransaction(frame, device, deviceDTO.getCallerId(), deviceDTO.getRequestId());
                            }
                        } else if(device.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE
                                || device.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE) {
                            // Second case is a live server update. NEW_FIRMWARE_AVAILABLE or
                            // DELIVER_FIRMWARE_IMAGE in the live server state moves to
                            // DELIVER_FIRMWARE_IMAGE. An update start frame carrying the device's
                            // available version is queued, and a ten-minute timeout rechecks the
                            // device if that state has not moved by then.
                            device.setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE);
                            vertx.eventBus().publish("backend.notification.hmip",
                                    new DeviceUpdateStateNotificationDTO(
                                            device.getAccessPoint().getID(),
                                            device.getID(),
                                            "event",
                                            -1,
                                            BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                                            device.getUpdateState().name(),
                                            device.getLiveUpdateState().name(),
                                            device.getLiveServerUpdateState().name()).toJson());
                            saveDevice(device);
                            // send update start command to device
                            OTAUFrame frame = createUpdateStartFrame(device);
                            logger.debug("AP {}: Sending Update Start frame to device {}",
                                    device.getAccessPoint().getID(),
                                    device.getID());
                            createAndStartUpdateTransaction(frame, device, deviceDTO.getCallerId(), deviceDTO.getRequestId());
                            startLiveServerUpdateTimeout(device);
                        } else {
                            // send NAK
                            AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
                                    deviceDTO.getAccessPointId(),
                                    deviceDTO.getCallerId(),
                                    deviceDTO.getRequestId(),
                                    BackendNotificationType.RESPONSE_NAK);
                            // Neither state allows a start, so the caller gets RESPONSE_NAK for
                            // its request ID.
                            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                        }
                    } else {
                        // An unknown device is answered with UNKNOWN_DEVICE for the caller's
                        // access point and request ID.
                        AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
                                deviceDTO.getAccessPointId(),
                                deviceDTO.getCallerId(),
                                deviceDTO.getRequestId(),
                                BackendNotificationType.UNKNOWN_DEVICE);
                        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                    }
                    break;

                // A forced start skips all state checks. The live server state is set to
                // DELIVER_FIRMWARE_IMAGE, and the start frame carries the version named in the
                // command instead of the device's available version.
                case FIRMWARE_UPDATE_COMMAND_START_UPDATE_FORCED:
                    OTAUForceDeviceUpdateCommandDTO forceUpdateDTO = new OTAUForceDeviceUpdateCommandDTO();
                    forceUpdateDTO.init(message.body());

                    // search device in own caches
                    HMIPDevice targetDevice = deviceMap.get(forceUpdateDTO.getDeviceId());
                    if (targetDevice != null) {
                        targetDevice.setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE);
                        vertx.eventBus().publish("backend.notification.hmip",
                                new DeviceUpdateStateNotificationDTO(
                                        targetDevice.getAccessPoint().getID(),
                                        targetDevice.getID(),
                                        "event",
                                        -1,
                                        BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                                        targetDevice.getUpdateState().name(),
                                        targetDevice.getLiveUpdateState().name(),
                                        targetDevice.getLiveServerUpdateState().name()).toJson());
                        saveDevice(targetDevice);
                        // send update start command to device
                        OTAUFrame frame = createUpdateStartFrame(targetDevice, forceUpdateDTO.getAvailableFirmwareVersion());
                        logger.debug("AP {}: Sending Update Start frame to device {}",
                                targetDevice.getAccessPoint().getID(),
                                targetDevice.getID());
                        createAndStartUpdateTransaction(frame, targetDevice, forceUpdateDTO.getCallerId(), forceUpdateDTO.getRequestId());
                        startLiveServerUpdateTimeout(targetDevice);
                    } else {
                        AccessPointNotificationDTO notification = new AccessPointNotificationDTO(
                                forceUpdateDTO.getAccessPointId(),
                                forceUpdateDTO.getCallerId(),
                                forceUpdateDTO.getRequestId(),
                                BackendNotificationType.UNKNOWN_DEVICE);
                        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
                    }
                    break;

                // Rechecks one device at once instead of queuing it; unknown IDs are ignored
                // without a reply.
                case FIRMWARE_UPDATE_COMMAND_CHECK_SINGLE_DEVICE:
                    OTAUGenericDeviceCommandDTO checkDeviceDTO = new OTAUGenericDeviceCommandDTO();
                    checkDeviceDTO.init(message.body());

                    // search device in own caches
                    HMIPDevice checkDevice = deviceMap.get(checkDeviceDTO.getDeviceId());

                    if (checkDevice != null) {
                        checkDeviceForUpdate(checkDevice, true);
                    }
                    break;

                // Queues every device on any access point whose divergent type matches the
                // command's key, compared as manufacturer code plus type ID. The checks then run
                // one per timer tick.
                case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE:
                    OTAUDeviceTypeCommandDTO deviceTypeCommandDTO = new OTAUDeviceTypeCommandDTO();
                    deviceTypeCommandDTO.init(message.body());

                    DeviceTypeMapKey deviceType = deviceTypeCommandDTO.getDeviceType();

                    for(ShareableHMIPAccessPoint ap : accessPointMap.values()) {
                        for(HMIPDevice hmipDevice : ap.getDeviceMap().values()) {
                            // Matching goes through the inherited divergent type lookup, the same
                            // one used to group multicast devices, rather than
                            // device.getDeviceType.
                            DeviceType devType = getDivergentDeviceType(hmipDevice);
                            if(new DeviceTypeMapKey(devType.getManufacturerCode(), devType.getId()).equals(deviceType) &&
                                    !pendingUpdateCheckDevices.contains(hmipDevice.getID())) {
                                pendingUpdateCheckDevices.add(hmipDevice.getID());
                            }
                        }
                    }
                    break;

                // Same as above but limited to one access point; an unknown access point ID is
                // ignored.
                case FIRMWARE_UPDATE_COMMAND_CHECK_ALL_DEVICES_OF_TYPE_ON_ACCESSPOINT:
                    OTAUDeviceTypeAccessPointCommandDTO deviceTypeAccessPointCommandDTO = new OTAUDeviceTypeAccessPointCommandDTO();
                    deviceTypeAccessPointCommandDTO.init(message.body());

                    DeviceTypeMapKey deviceType2 = deviceTypeAccessPointCommandDTO.getDeviceType();

                    ShareableHMIPAccessPoint ap = accessPointMap.get(deviceTypeAccessPointCommandDTO.getAccessPointId());
                    if(ap != null) {
                        for(HMIPDevice hmipDevice : ap.getDeviceMap().values()) {
                            DeviceType devType = getDivergentDeviceType(hmipDevice);
                            if(new DeviceTypeMapKey(devType.getManufacturerCode(), devType.getId()).equals(deviceType2) &&
                                    !pendingUpdateCheckDevices.contains(hmipDevice.getID())) {
                                pendingUpdateCheckDevices.add(hmipDevice.getID());
                            }
                        }
                    }
                    break;

                // Only keys present in the body are changed, each logged with old and new value.
                // Settings take effect on the next decision that reads them: lowering a maximum
                // stops no running handler, and running multicast handlers keep the check interval
                // they were built with.
                case FIRMWARE_UPDATE_COMMAND_CHANGE_CONFIGURATION:
                    JsonObject jsonObject = message.body();
                    if (jsonObject.containsKey("FirmwareUpdate.BG.OTAU.Multicast.Enabled")) {
                        Boolean oldMulticastEnabled = multicastEnabled;
                        multicastEnabled = jsonObject.getBoolean("FirmwareUpdate.BG.OTAU.Multicast.Enabled", true);
                        logger.debug("SYSTEM: update {} from {} to {}",
                                "FirmwareUpdate.BG.OTAU.Multicast.Enabled",
                                oldMulticastEnabled,
                                multicastEnabled);
                    }
                    if (jsonObject.containsKey("FirmwareUpdate.BG.OTAU.handlers.max.permanent")) {
                        int oldMaxPermanentHandlers = maxPermanentHandlers;
                        maxPermanentHandlers = jsonObject.getInteger("FirmwareUpdate.BG.OTAU.handlers.max.permanent", 50);
                        logger.debug("SYSTEM: update {} from {} to {}",
                                "FirmwareUpdate.BG.OTAU.handlers.max.permanent",
                                oldMaxPermanentHandlers,
                                maxPermanentHandlers);
                    }
                    if (jsonObject.containsKey("FirmwareUpdate.BG.OTAU.handlers.max.event")) {
                        int oldMaxEventHandlers = maxEventHandlers;
                        maxEventHandlers = jsonObject.getInteger("FirmwareUpdate.BG.OTAU.handlers.max.event", 50);
                        logger.debug("SYSTEM: update {} from {} to {}",
                                "FirmwareUpdate.BG.OTAU.handlers.max.event",
                                oldMaxEventHandlers,
                                maxEventHandlers);
                    }
                    if (jsonObject.containsKey("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold")) {
                        int oldEventHandlersRegisterThreshold = eventHandlersRegisterThreshold;
                        eventHandlersRegisterThreshold = jsonObject.getInteger("FirmwareUpdate.BG.OTAU.handlers.event.register.threshold", 40);
                        logger.debug("SYSTEM: update {} from {} to {}",
                                "FirmwareUpdate.BG.OTAU.handlers.event.register.threshold",
                                oldEventHandlersRegisterThreshold,
                                eventHandlersRegisterThreshold);
                    }
                    if (jsonObject.containsKey("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval")) {
                        int oldCheckInterval = checkInterval;
                        checkInterval = jsonObject.getInteger("FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval", 50);
                        logger.debug("SYSTEM: update {} from {} to {}",
                                "FirmwareUpdate.BG.OTAU.handlers.multicast.check.interval",
                                oldCheckInterval,
                                checkInterval);
                    }
                    // A non-empty file setting rebuilds the divergent type map through the
                    // inherited builder; multicast grouping and the per-type commands read that
                    // map.
                    String divergentDeviceTypeFile = jsonObject.getString("FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file");
                    if (divergentDeviceTypeFile != null && !divergentDeviceTypeFile.isEmpty()) {
                        logger.debug("SYSTEM: update {} build up new divergent device type map with {}",
                                "FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file",
                                divergentDeviceTypeFile);
                        buildDivergentDeviceTypeMap(divergentDeviceTypeFile);
                    }
                    break;
            }
        }
    };

    /**
     * Consumes firmware.update.handler.response. Terminal codes undo registerHandler for the
     * handler: device mappings, the active map entry and the access point mapping are removed, and
     * the devices are rechecked or marked ready. The other codes only log or drop a single device.
     */
    Handler<Message<JsonObject>> handlerResponseHandler = new Handler<Message<JsonObject>>() {

        @Override
        public void handle(Message<JsonObject> message) {
            // Bodies without a response code are ignored before any DTO parsing.
            String rawResponseCode = message.body().getString("otau.handler.response.code");
            if (rawResponseCode == null) {
                return;
            }

            OTAUBaseHandlerResponseDTO basicHandlerResponse = new OTAUBaseHandlerResponseDTO();
            basicHandlerResponse.init(message.body());

            HMIPDevice device = null;
            // Responses for handlers no longer in any active map, such as a second terminal
            // response, are logged and ignored.
            AbstractUpdateHandler handler = getActiveHandler(basicHandlerResponse.getHandlerId());
            if (handler == null) {
                logger.debug("SYSTEM: OTAU Handler {} not known or already canceled", basicHandlerResponse.getHandlerId());
                return;
            }

            // The handler's device ID set is read before any mapping is removed and reused for the
            // loops and logs below.
            Set<String> deviceIDs = handler.getDeviceIDs();
            switch (basicHandlerResponse.getHandlerResponseCode()) {
                // Abort: device mappings are removed before the recheck, so checkDeviceForUpdate
                // finds no handler. Unless its image is unchanged and not yet installed, a device
                // in DELIVER_FIRMWARE_IMAGE is then reset instead of the handler being aborted
                // again. The error count rises first, so a device reaching six errors leaves
                // multicast for unicast.
                case TASK_ABORTED:
                    removeDeviceIdsFromHandlerMapping(deviceIDs);
                    for (String deviceID : deviceIDs) {
                        device = deviceMap.get(deviceID);
                        if (device != null) {
                            // count abortion and restart device update check
                            device.incrementOtauErrorCount();
                            // The recheck runs while the access point is still mapped to this
                            // handler, so event listener devices on it are not flagged pending
                            // here.
                            checkDeviceForUpdate(device, true);
                        }
                    }
                    // reset device own AP/device handler maps
                    removeActiveHandler(handler.getHandlerId());

                    // find handler class, remove it from own tracking map and
                    // move AP to the end of AP queue
                    if ((handler instanceof WiredUnicastHandler) ||
                            (handler instanceof WiredMulticastHandler) ||
                        (handler instanceof BackboneUnicastHandler)) {
                        // Wired handlers release the wired access point slot, and the access point
                        // goes to the back of the wired queue so others are tried first. If the
                        // recheck above already queued it, it is moved.
                        accesspointIdToWiredHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU Wired Handler {} aborted for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                        moveAPToWiredUpdateQueueEnd(handler.getAccessPoint());
                    } else  {
                        // The access point mapping is removed only after removeActiveHandler. The
                        // full re-registration that may run inside that call therefore still skips
                        // this access point, while the per-access-point registration there flags
                        // its event listener devices anyway.
                        accesspointIdToRFHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU RF Handler {} aborted for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                        moveAPToRFUpdateQueueEnd(handler.getAccessPoint());
                    }
                    break;

                // Suspend does the same cleanup but counts no error and leaves the access point at
                // its position in the queue.
                case TASK_SUSPENDED:
                    removeDeviceIdsFromHandlerMapping(deviceIDs);
                    for (String deviceID : deviceIDs) {
                        device = deviceMap.get(deviceID);
                        if (device != null) {
                            // restart device update check
                            checkDeviceForUpdate(device, true);
                        }
                    }
                    // reset device own handler maps
                    removeActiveHandler(handler.getHandlerId());

                    // find handler class, remove it from own tracking map
                    if ((handler instanceof WiredUnicastHandler) ||
                            (handler instanceof WiredMulticastHandler) ||
                            (handler instanceof BackboneUnicastHandler)) {
                        accesspointIdToWiredHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU Wired Handler {} suspended for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                    } else {
                        accesspointIdToRFHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU RF Handler {} suspended for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                    }
                    break;

                // Finish marks each device READY_FOR_UPDATE, clears error count, update ID and
                // delivering version, and persists it without a recheck. Installation is then
                // started by FIRMWARE_UPDATE_COMMAND_START_UPDATE, which accepts READY_FOR_UPDATE.
                case TASK_FINISHED:
                    removeDeviceIdsFromHandlerMapping(deviceIDs);
                    for (String deviceID : deviceIDs) {
                        device = deviceMap.get(deviceID);
                        if (device != null) {
                            device.setOtauErrorCount(0);
                            device.setUpdateID((byte)0);
                            device.setDeliveringFirmwareVersion(0);
                            device.setUpdateState(HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE);
                            saveDevice(device);
                        }
                    }

                    // notify that the devices are ready for update
                    sendReadyForUpdateNotification(deviceIDs, handler.getAccessPoint().getID());

                    // Same ID as handler.getHandlerId, since the handler was looked up by it.
                    removeActiveHandler(basicHandlerResponse.getHandlerId());

                    // find handler class, remove it from own tracking map
                    if ((handler instanceof WiredUnicastHandler) ||
                            (handler instanceof WiredMulticastHandler) ||
                            (handler instanceof BackboneUnicastHandler)) {
                        accesspointIdToWiredHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU Wired Handler {} finished for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                    } else {
                        accesspointIdToRFHandlerIdMap.remove(handler.getAccessPoint().getID());
                        logger.info("AP {}: OTAU RF Handler {} finished for device(s) {}",
                                handler.getAccessPoint().getID(),
                                handler.getHandlerId(),
                                handler.getDeviceIDs().toString());
                    }
                    break;

                // Progress codes only log; the handler stays registered.
                case TASK_STARTED:
                    logger.info("AP {}: OTAU Handler {} started for device(s) {}",
                        handler.getAccessPoint().getID(),
                        handler.getHandlerId(),
                        handler.getDeviceIDs().toString());
                    break;

                case TASK_CONTINUED:
                    logger.info("AP {}: OTAU Handler {} continues for device(s) {}",
                            handler.getAccessPoint().getID(),
                            handler.getHandlerId(),
                            handler.getDeviceIDs().toString());
                    break;

                // One device is dropped from a running handler. Only its device mapping goes, so
                // frames for it are no longer forwarded, while the handler keeps its access point
                // slot and active entry. resetDevice then returns the device to UP_TO_DATE and
                // rechecks it, which can make it NEW_FIRMWARE_AVAILABLE again with a higher error
                // count.
                case DEVICE_ABORTED:
                    OTAUDeviceAbortedHandlerResponse deviceAbortedResponse = new OTAUDeviceAbortedHandlerResponse();
                    deviceAbortedResponse.init(message.body());

                    deviceIdToRFHandlerIdMap.remove(deviceAbortedResponse.getDeviceID());

                    device = deviceMap.get(deviceAbortedResponse.getDeviceID());
                    if (device != null) {
                        device.incrementOtauErrorCount();
                        resetDevice(device);
                    }
                    logger.info("AP {}: OTAU Handler {} aborted device {}",
                            handler.getAccessPoint().getID(),
                            handler.getHandlerId(),
                            deviceAbortedResponse.getDeviceID());
                    break;
            }
        }
    };

    /**
     * Asks the persistence address to save the device, sending only its ID; no reply handler is
     * attached to the request.
     */
    private void saveDevice(IDevice deviceToSave) {
        PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                deviceToSave.getID());
        vertx.eventBus().request("persistence.hmip", commandDTO.toJson());
    }

    /***** update subsystem logic *************************************************************************************/

    private void checkAllDevices() {
        // Full recheck entry. Both queues are cleared and every device of every access point is
        // queued for a check, so access points return to the queues only as their devices are
        // rechecked, one per tick.
        logger.info("SYSTEM: Checking all devices on all accesspoints for updates");

        // reset queues
        apQueueRF.clear();
        apQueueWired.clear();

        // queue all devices for an update check
        for( ShareableHMIPAccessPoint ap : accessPointMap.values()) {
            for (HMIPDevice device : ap.getDeviceMap().values()) {
                if (!pendingUpdateCheckDevices.contains(device.getID())) {
                    pendingUpdateCheckDevices.add(device.getID());
                }
            }
        }

        // register event device updates if event handler are underrun
        if (!eventListenerRegisteredFlag && activeRFEventHandlers.size() <= eventHandlersRegisterThreshold) {
            // Event listener devices are flagged at once, but only when no registration is
            // outstanding and active event handlers are at or below the threshold, 40 by default.
            registerPendingUpdateForEventListeners();
        }
    }

    /**
     * Recalculates the update states of the device and queues it for updates if needed.
     */
    private void checkDeviceForUpdate(HMIPDevice device, boolean save) {
        // Devices that are not included are forced to UP_TO_DATE in all three states, without
        // notification or persistence.
        if(device.getInclusionState() != InclusionState.INCLUDED) {
            device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
            device.setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
            device.setLiveServerUpdateState(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
            return;
        }

        logger.trace("AP {}: Device {} - checking for updates. Current state: {}",
                device.getAccessPoint().getID(),
                device.getID(),
                device.getUpdateState());

        // Old values are kept only for the change log below.
        int oldAvailableVersion = device.getAvailableFirmwareVersion();
        HMIPDeviceFirmwareUpdateState oldUpdateState = device.getUpdateState();
        HMIPDeviceFirmwareLiveUpdateState oldLiveUpdateState = device.getLiveUpdateState();
        HMIPDeviceFirmwareLiveUpdateState oldLiveServerUpdateState = device.getLiveServerUpdateState();

        boolean firmwareUploaded = false;
        // Without an image for the device, the available version equals the installed one, which
        // every comparison below treats as nothing to deliver. With an image, say installed 5 and
        // image 7, availableVersion is 7 and firmwareUploaded is true.
        FirmwareImage image = getFirmwareImageForDevice(device);
        int availableVersion;
        if (image == null) {
            availableVersion = device.getFirmwareVersion();
        } else {
            availableVersion = image.getVersion().getVersionAsInt();
            firmwareUploaded = true;
        }

        boolean dirty = false;

        // background update state
        if (!device.getDeviceType().isBackgroundUpdateable()) {
            // Types without background update are pinned to BACKGROUND_UPDATE_NOT_SUPPORTED and
            // never queued by this check; the live state checks below still run.
            if (device.getUpdateState() != HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED) {
                device.setUpdateState(HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED);
                dirty = true;
            }
        } else {
            // A type that became background updateable restarts from UP_TO_DATE. This transition
            // alone does not mark the device dirty; the switch below does when versions differ.
            if (device.getDeviceType().isBackgroundUpdateable() && device.getUpdateState() == HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED) {
                device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
            }

            switch (device.getUpdateState()) {
                // Delivery continues untouched while the delivered image is still the available
                // one and not yet installed: delivering 7, image 7, installed 5 breaks out here.
                // If the image becomes 8 or the device reports 7, a running handler is aborted;
                // otherwise the delivery marks are cleared and the state is recomputed.
                case DELIVER_FIRMWARE_IMAGE:
                    // keep delivering if the image is unchanged and not yet installed
                    if (availableVersion == device.getDeliveringFirmwareVersion()) {
                        if (device.getFirmwareVersion() != availableVersion) {
                            break;
                        }
                    }

                    // abort other updates becaus our available update changed...
                    String handlerId = deviceIdToRFHandlerIdMap.get(device.getID());
                    if (handlerId != null) {
                        getActiveHandler(handlerId).abort();
                        // device reset will be done by abort callback.
                        // so we can ignore it here
                        return;
                    }

                    device.setUpdateID((byte)0);
                    device.setDeliveringFirmwareVersion(0);

                    // With no image uploaded, the available version stored becomes 0, not the
                    // installed one.
                    device.setAvailableFirmwareVersion((firmwareUploaded)?availableVersion:0);

                    if (device.getFirmwareVersion() == availableVersion){
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
                    } else {
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
                    }
                    dirty = true;
                    break;

                case NEW_FIRMWARE_AVAILABLE:
                case READY_FOR_UPDATE:
                // Pending installation states end when the available version is reached. A
                // different image, say 8 while 7 was announced, restarts at NEW_FIRMWARE_AVAILABLE
                // so the new image is delivered first.
                case DO_UPDATE_PENDING:
                    if (device.getFirmwareVersion() == availableVersion) {
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
                        device.setAvailableFirmwareVersion((firmwareUploaded)?availableVersion:0);
                        dirty = true;
                    } else if (availableVersion != device.getAvailableFirmwareVersion()){
                        // update device to different version
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
                        device.setAvailableFirmwareVersion(availableVersion);
                        dirty = true;
                    }
                    break;

                // After an install, the reported version decides: matching the available version
                // means UP_TO_DATE, and anything else means the device needs delivery again.
                case PERFORMING_UPDATE:
                    if (device.getFirmwareVersion() == availableVersion){
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
                    } else {
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
                    }
                    device.setAvailableFirmwareVersion((firmwareUploaded)?availableVersion:0);
                    dirty = true;
                    break;

                // Any difference between installed and available version, higher or lower, reopens
                // delivery: installed 5 with image 7 becomes NEW_FIRMWARE_AVAILABLE with available
                // 7. Otherwise only the stored available version is kept in step: installed 5 with
                // no image and a stale 7 just drops it to 0.
                case UP_TO_DATE:
                    // worst case: device reported new version
                    if (device.getFirmwareVersion() != availableVersion) {
                        device.setUpdateState(HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE);
                        device.setAvailableFirmwareVersion(availableVersion);
                        dirty = true;
                    // if available update firmware was removed and device available
                    // version was not 0
                    } else if (!firmwareUploaded && device.getAvailableFirmwareVersion() != 0) {
                        device.setAvailableFirmwareVersion(0);
                        dirty = true;
                    } else if (firmwareUploaded && device.getAvailableFirmwareVersion() != availableVersion) {
                        device.setAvailableFirmwareVersion(availableVersion);
                        dirty = true;
                    }
                    break;
            }

            // add device to update queue or register push update
            if(device.getUpdateState() == HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE ||
                    device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE ) {
                // Only permanent listeners are queued, wired and backbone ones on the wired queue
                // and all others on the RF queue. Non-permanent listeners get the pending flag
                // instead, and only while their access point has no RF handler and an event slot
                // is free.
                if(!device.getListenerMode().isNonPermanentListener()) {
                    if( device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED ||
                            device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_BACKBONE) {
                        addAPToWiredUpdateQueue((ShareableHMIPAccessPoint)device.getAccessPoint());
                    } else {
                        addAPToRFUpdateQueue((ShareableHMIPAccessPoint) device.getAccessPoint());
                    }
                }
                // register device for push updates (will start event handler for device)
                if (device.getListenerMode().isNonPermanentListener() &&
                        !accesspointIdToRFHandlerIdMap.containsKey(device.getAccessPoint().getID()) &&
                        activeRFEventHandlers.size() < maxEventHandlers) {
                        device.setFirmwareUpdatePending(true);
                }
            }
        }

        // live update state
        boolean newLiveUpdate = VersionChecker.checkAndUpdateLiveUpdateState( device, availableVersion, firmwareUploaded );
        // Live state changes count as dirty and are therefore persisted when saving is requested.
        dirty |= newLiveUpdate;

        // Only the presence of the property matters. When it is set and no image is uploaded, 0 is
        // passed to the live server check instead of the stored available version.
        boolean internalUpdateServer = ServiceProperties.has("AccessPoint.Update.Server.URL");
        int fallbackAvailableVersion = (internalUpdateServer)? 0: device.getAvailableFirmwareVersion();

        // live server update state
        // set new update version if we have uploaded firmware otherwise use avaiable update version
        // if we are connected to a public update server OR dont do a update version change
        // if we have internal update server and only the predownload image changed.
        boolean liveServerUpdateChanged = VersionChecker.checkAndUpdateLiveServerUpdateState( device, (firmwareUploaded)? availableVersion: fallbackAvailableVersion);

        // A change in any of the three state groups publishes one state notification. Persisting
        // needs both the save argument and a background or live change, so a live server change
        // alone is announced but not saved here.
        if (dirty || liveServerUpdateChanged) {
            vertx.eventBus().publish("backend.notification.hmip",
                    new DeviceUpdateStateNotificationDTO(
                            device.getAccessPoint().getID(),
                            device.getID(),
                            "event",
                            -1,
                            BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                            device.getUpdateState().name(),
                            device.getLiveUpdateState().name(),
                            device.getLiveServerUpdateState().name()).toJson());
            logger.debug("AP {}: Device {} - update state changed. Old states: Background {} Live {} Server {} Version {}",
                    device.getAccessPoint().getID(),
                    device.getID(),
                    oldUpdateState,
                    oldLiveUpdateState,
                    oldLiveServerUpdateState,
                    oldAvailableVersion);
            logger.debug("AP {}: Device {} - update state changed. New states: Background {} Live {} Server {} Version {}",
                    device.getAccessPoint().getID(),
                    device.getID(),
                    device.getUpdateState(),
                    device.getLiveUpdateState(),
                    device.getLiveServerUpdateState(),
                    device.getAvailableFirmwareVersion());
            if (save && dirty) {
                saveDevice(device);
            }
        }
    }

    /**
     * Appends only if absent, compared with equals, so an access point already queued keeps its
     * position.
     */
    private void addAPToRFUpdateQueue(ShareableHMIPAccessPoint ap) {
        if (!apQueueRF.contains(ap)) {
            apQueueRF.add(ap);
        }
    }

    private void addAPToWiredUpdateQueue(ShareableHMIPAccessPoint ap) {
        if (!apQueueWired.contains(ap)) {
            apQueueWired.add(ap);
        }
    }

    /**
     * Removes the first occurrence and appends; an access point not yet in the queue is simply
     * appended.
     */
    private void moveAPToRFUpdateQueueEnd(ShareableHMIPAccessPoint ap) {
        apQueueRF.remove(ap);
        apQueueRF.add(ap);
    }

    private void moveAPToWiredUpdateQueueEnd(ShareableHMIPAccessPoint ap) {
        apQueueWired.remove(ap);
        apQueueWired.add(ap);
    }

    /**
     * Returns the first queued RF access point that is still known, connected, below the duty
     * cycle threshold, without RF or wired handler and without a live update transaction;
     * otherwise null. The chosen one stays in the queue at its position.
     */
    private ShareableHMIPAccessPoint getNextRFIdleAccessPoint() {
        List<ShareableHMIPAccessPoint> inactiveAps = new ArrayList<ShareableHMIPAccessPoint>();
        ShareableHMIPAccessPoint nextAP = null;
        for (ShareableHMIPAccessPoint ap : apQueueRF) {
            // check if AP is still known
            if (!accessPointMap.containsKey(ap.getID())) {
                inactiveAps.add(ap);
                logger.debug("AP {}: remove not available Access point from update queue", ap.getID());
                continue;
            }
            // if AP is connect, does not have a handler for updates and its in the allowed (lower) duty cycle area...
            if (ap.isConnected() && ap.getDutyCycle() < LOWER_AP_DUTYCYCLE_THRESHOLD &&
                    !accesspointIdToRFHandlerIdMap.containsKey(ap.getID()) &&
                    !accesspointIdToWiredHandlerIdMap.containsKey(ap.getID()) &&
                    !TransactionManagement.isLiveUpdateInProgress(vertx, ap.getID())) {
                nextAP = ap;
                break;
            }
        }
        // Unknown access points are removed after the loop, since removing from the list while
        // iterating over it would break the iterator.
        apQueueRF.removeAll(inactiveAps);
        return nextAP;
    }

    /**
     * Wired selection ignores duty cycle and RF handlers. A wired handler started on an access
     * point with a running RF handler aborts that handler in registerHandler.
     */
    private ShareableHMIPAccessPoint getNextWiredIdleAccessPoint() {
        List<ShareableHMIPAccessPoint> inactiveAps = new ArrayList<ShareableHMIPAccessPoint>();
        ShareableHMIPAccessPoint nextAP = null;
        for (ShareableHMIPAccessPoint ap : apQueueWired) {
            // check if AP is still known
            if (!accessPointMap.containsKey(ap.getID())) {
                inactiveAps.add(ap);
                logger.debug("AP {}: remove not available Access point from update queue", ap.getID());
                continue;
            }
            // if AP is connect, does not have a wired handler for updates and has no
            // fw live update in progress...
            if (!accesspointIdToWiredHandlerIdMap.containsKey(ap.getID()) &&
                   ap.isConnected() && !TransactionManagement.isLiveUpdateInProgress(vertx, ap.getID())) {
                nextAP = ap;
                break;
            }
        }
        apQueueWired.removeAll(inactiveAps);
        return nextAP;
    }

    /**
     * Starts at most one wired or backbone handler per call, trying in order: an interrupted wired
     * multicast group, one interrupted unicast device, a new multicast group, then new unicast
     * devices. If none starts, the access point is dropped from the wired queue or moved to its
     * end.
     */
    private void startNextWiredUpdateHandler() {
        // Wired handlers share the permanent maximum with RF permanent handlers but are counted in
        // their own map, so each side can use up to that many.
        if (activeWiredPermanentHandlers.size() >= maxPermanentHandlers ) {
            logger.info("SYSTEM: All Wired Handler slots in use, cannot start any more update handlers");
            return;
        }

        // calculate next AP for updates
        ShareableHMIPAccessPoint ap = getNextWiredIdleAccessPoint();
        if (ap == null) {
            logger.trace("SYSTEM: No suitable AP found - cannot start any wired update handlers");
            return;
        }

        logger.debug("AP {}: selected for starting wired update handler", ap.getID());

        // normal updates or permanent multicast
        Map<DeviceType, HashSet<HMIPDevice>> multicastUpdateablePerDeviceTypeMap = new HashMap<DeviceType, HashSet<HMIPDevice>>();

        // interrupted multicast
        Map<DeviceType, HashSet<HMIPDevice>> interruptedMulticastUpdateDeviceTypeMap = new HashMap<DeviceType, HashSet<HMIPDevice>>();

        List<HMIPDevice> unicastUpdatable = new ArrayList<HMIPDevice>();
        List<HMIPDevice> interruptedUnicastUpdatable = new ArrayList<HMIPDevice>();

        // Counts every device needing delivery, unreachable ones included, so an access point
        // whose devices are all unreachable keeps cycling through the queue.
        int availableUpdatesCounter = 0;

        // loop over all devices of AP and build search sets
        for (HMIPDevice device : ap.getDeviceMap().values()) {
            // only wired and backbone devices are handled here
            if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED &&
                    device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_BACKBONE) {
                logger.trace("AP {}: Skip Device {} because it is not a wired or backbone device and handled in it's own subsystem.",
                        ap.getID(),
                        device.getID());
                continue;
            }

            // Devices that are not included are skipped before counting.
            if(device.getInclusionState() != InclusionState.INCLUDED ) {
                continue;
            }

            switch (device.getUpdateState()) {
                case NEW_FIRMWARE_AVAILABLE:
                case DELIVER_FIRMWARE_IMAGE:
                    availableUpdatesCounter++;

                    // check device for reachability (unreach mode = not connected)
                    boolean reachable = true;
                    // Reachability comes from the UNREACH parameter on channel 0; without that
                    // parameter the device counts as reachable.
                    IParameterValue unreachValue = device.getChannel(0).getParameterValue("UNREACH");
                    if(unreachValue != null) {
                        reachable = !(Boolean) unreachValue.getValue();
                    }

                    if(!reachable) {
                        logger.debug("AP {}: Device {} is not reachable. Skip it for updates.", ap.getID(), device.getID());
                        // This continue moves on to the next device of the for loop, not just out
                        // of the switch.
                        continue;
                    }

                    // prefer multicast updates
                    if (device.getOtauErrorCount() <= MULTICAST_PERMANENT_ERROR_THRESHOLD &&
                            multicastEnabled &&
                            device.getUpdateID() != UPDATE_ID_UNICAST_PERMANENT &&
                            device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_BACKBONE) {
                        // search for interrupted multicast update
                        if (device.getUpdateID() == UPDATE_ID_WIRED_MULTICAST &&
                                device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
                            // Multicast candidates have at most five errors, multicast enabled, no
                            // unicast update ID, and are not backbone devices. A candidate still
                            // delivering under ID 4 was interrupted and is grouped by divergent
                            // device type for a resume; the rest are grouped for a new multicast.
                            if (!interruptedMulticastUpdateDeviceTypeMap.containsKey(getDivergentDeviceType(device))) {
                                interruptedMulticastUpdateDeviceTypeMap.put(getDivergentDeviceType(device), new HashSet<HMIPDevice>());
                            }
                            interruptedMulticastUpdateDeviceTypeMap.get(getDivergentDeviceType(device)).add(device);
                        } else {
                            if (!multicastUpdateablePerDeviceTypeMap.containsKey(getDivergentDeviceType(device))) {
                                multicastUpdateablePerDeviceTypeMap.put(getDivergentDeviceType(device),new HashSet<HMIPDevice>());
                            }
                            multicastUpdateablePerDeviceTypeMap.get(getDivergentDeviceType(device)).add(device);
                        }
                    } else if (device.getUpdateID() == UPDATE_ID_UNICAST_PERMANENT &&
                            device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
                        // A device still delivering under the unicast ID resumes as unicast.
                        interruptedUnicastUpdatable.add(device);
                    } else {
                        // Everything else goes to plain unicast, including backbone devices,
                        // devices over the error threshold and all devices while multicast is off.
                        unicastUpdatable.add(device);
                    }
                    break;
            }
        }

        // found some wired multicast interrupted updates
        if (!interruptedMulticastUpdateDeviceTypeMap.isEmpty()) {
            // The largest interrupted group wins. Because the comparison is strict, the first of
            // several equally large groups in map iteration order is kept.
            HashSet<HMIPDevice> mss = new HashSet<HMIPDevice>();
            for(HashSet<HMIPDevice> set : interruptedMulticastUpdateDeviceTypeMap.values()) {
                if(set.size() > mss.size()) {
                    mss = set;
                }
            }

            // A lone device gets no multicast: it joins the plain unicast list, where it is
            // restarted with a fresh updateDevice and a reset instead of being resumed.
            if(mss.size() == 1 ) {
                unicastUpdatable.add(mss.iterator().next());
            } else {
                // The whole interrupted group is resumed with start(false), without the 20-device
                // cap and without updateDevice, since the devices still carry their multicast
                // stamp. A null handler, when no image or access point is found, falls through to
                // the next option.
                AbstractUpdateHandler handler = createMulticastHandler(mss, WiredMulticastHandler.class);
                if(handler != null) {
                    registerHandler(handler);
                    logger.debug("AP {}: Restarting interruped multicast update.", ap.getID());
                    // start update, but do not reset devices
                    handler.start(false);
                    return;
                }
            }
        }

        // continue with interrupted unicast permanent
        if (!interruptedUnicastUpdatable.isEmpty()) {
            // Interrupted unicast devices are ordered by HMIPDeviceByErrorComparator, and only the
            // first one is tried.
            Collections.sort(interruptedUnicastUpdatable, new HMIPDeviceByErrorComparator());
            HMIPDevice device = interruptedUnicastUpdatable.iterator().next();

            AbstractUpdateHandler handler = null;
            if(device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_BACKBONE) {
               handler = createUnicastHandler(device, BackboneUnicastHandler.class);
            } else {
               handler = createUnicastHandler(device, WiredUnicastHandler.class);
            }
            if (handler != null) {
                // register handler
                registerHandler(handler);
                logger.debug("AP {}: Restarting interruped unicast update.", ap.getID());
                // start update, but do not reset devices
                handler.start(false);
                return;
            }
        }

        // start wired multicast with max device per handler
        if (multicastEnabled && !multicastUpdateablePerDeviceTypeMap.isEmpty()) {
            // get largest device set
            HashSet<HMIPDevice> mss = new HashSet<HMIPDevice>();
            // The largest new multicast group is chosen the same way as the interrupted one.
            for(HashSet<HMIPDevice> set : multicastUpdateablePerDeviceTypeMap.values()) {
                if(set.size() > mss.size()) {
                    mss = set;
                }
            }
            if(mss.size() == 1 ) {
                unicastUpdatable.add(mss.iterator().next());
            } else {
                HashSet<HMIPDevice> subset;
                // Groups larger than 20 are cut to their first 20 in set iteration order. With 27
                // devices, 20 start now and the remaining 7 stay NEW_FIRMWARE_AVAILABLE for a
                // later tick.
                if (mss.size() > MAX_MULTICAST_DEVICES_PER_WIRED_HANDLER) {
                    subset = new HashSet<HMIPDevice>();
                    int count = 0;
                    for (HMIPDevice device : mss) {
                        subset.add(device);
                        count++;
                        if (count >= MAX_MULTICAST_DEVICES_PER_WIRED_HANDLER) {
                            break;
                        }
                    }
                } else {
                    subset = mss;
                }

                AbstractUpdateHandler handler = createMulticastHandler(subset, WiredMulticastHandler.class);
                if(handler != null) {
                    // register handler
                    registerHandler(handler);
                    // prepare devices for this AP and start update transaction
                    updateDevices(subset, handler);
                    logger.debug("AP {}: Starting multicast update.", ap.getID());
                    handler.start(true);
                    return;
                }
            }
        }

        // do unicast updates
        Collections.sort(unicastUpdatable, new HMIPDeviceByErrorComparator());
        // Tries devices in comparator order and starts the first one for which a handler could be
        // built; one handler per call.
        for (HMIPDevice device : unicastUpdatable) {
            AbstractUpdateHandler handler = null;
            if(device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_BACKBONE) {
                handler = createUnicastHandler(device, BackboneUnicastHandler.class);
            } else {
                handler = createUnicastHandler(device, WiredUnicastHandler.class);
            }
            if (handler != null) {
                // register handler
                registerHandler(handler);
                // prepare devices for this AP and start update transaction
                updateDevice(device, handler);

                logger.debug("AP {}: Starting unicast update.", ap.getID());
                handler.start(true);
                return;
            }
        }

        // no handler started: drop the AP from the queue if it has no updates left
        if(availableUpdatesCounter == 0) {
            // No handler started. With nothing left to deliver, the access point leaves the wired
            // queue; otherwise, for example when every candidate is unreachable or lacks an image,
            // it goes to the back.
            logger.debug("AP {}: No unfinished wired updates available on this AP. Remove this AP from update queue.", ap.getID());
            apQueueWired.remove(ap);
        } else {
            logger.debug("AP {}: No wired updates can be started at the moment. Skip this AP and move it to the end of the queue.", ap.getID());
            moveAPToWiredUpdateQueueEnd(ap);
        }
    }

    /**
     * RF counterpart of startNextWiredUpdateHandler, with the same priority order. Wired devices
     * are skipped but backbone devices are not, and multicast is off for an access point with an
     * RF LAN router even when enabled globally.
     */
    private void startNextRFUpdateHandler() {
        if (activeRFPermanentHandlers.size() >= maxPermanentHandlers ) {
            logger.info("SYSTEM: All Permanent-/Burstlistener Handler slots in use, cannot start any more update handlers");
            return;
        }

        // calculate next AP for updates
        ShareableHMIPAccessPoint ap = getNextRFIdleAccessPoint();
        if (ap == null) {
            logger.trace("SYSTEM: No suitable AP found - cannot start any RF update handlers");
            return;
        }

        logger.debug("AP {}: selected for starting RF update handler", ap.getID());

        // normal updates or permanent multicast
        Map<DeviceType, HashSet<HMIPDevice>> multicastUpdateablePerDeviceTypeMap = new HashMap<DeviceType, HashSet<HMIPDevice>>();

        // interrupted permanent updates
        List<HMIPDevice> interruptedUnicastPermanentUpdatable = new ArrayList<HMIPDevice>();

        // interrupted multicast
        Map<DeviceType, HashSet<HMIPDevice>> interruptedMulticastUpdateDeviceTypeMap = new HashMap<DeviceType, HashSet<HMIPDevice>>();

        List<HMIPDevice> unicastPermanentUpdatable = new ArrayList<HMIPDevice>();

        // short log info counter
        int availableEventUpdatesCounter = 0;
        // These counters split event listener and permanent devices by state. They feed the debug
        // logs, and only the permanent available and interrupted counts decide the queue outcome
        // at the end.
        int availablePermanentUpdatesCounter = 0;
        int pendingEventUpdatesCounter = 0;
        int pendingPermanentUpdatesCounter = 0;
        int readyEventUpdatesCounter = 0;
        int readyPermanentUpdatesCounter = 0;

        // Router presence also picks the handler variant, as in the event path.
        boolean useCoprocessorOtauInterval =  !hasRFLanRouter(ap);
        boolean installationMulticastEnabled = multicastEnabled && !hasRFLanRouter(ap);

        // loop over all devices of AP and build search sets
        for (HMIPDevice device : ap.getDeviceMap().values()) {
            if (device.getListenerMode() == ListenerMode.PERMANENT_LISTENER_WIRED) {
                logger.trace("AP {}: Skip Device {} because it is a wired device and handled in it's own subsystem.",
                        ap.getID(),
                        device.getID());
                continue;
            }
            if(device.getInclusionState() != InclusionState.INCLUDED) {
                continue;
            }

            // calculate logging counter for found updates
            if (device.getListenerMode().isNonPermanentListener()) {
                switch (device.getUpdateState()) {
                    case NEW_FIRMWARE_AVAILABLE:
                        availableEventUpdatesCounter++;
                        break;
                    case DELIVER_FIRMWARE_IMAGE:
                        pendingEventUpdatesCounter++;
                        break;
                    case READY_FOR_UPDATE:
                    case DO_UPDATE_PENDING:
                    case PERFORMING_UPDATE:
                        readyEventUpdatesCounter++;
                        break;
                }
            } else {
                switch (device.getUpdateState()) {
                    case NEW_FIRMWARE_AVAILABLE:
                        availablePermanentUpdatesCounter++;
                        break;
                    case DELIVER_FIRMWARE_IMAGE:
                        pendingPermanentUpdatesCounter++;
                        break;
                    case READY_FOR_UPDATE:
                    case DO_UPDATE_PENDING:
                    case PERFORMING_UPDATE:
                        readyPermanentUpdatesCounter++;
                        break;
                }
            }

            // skip non permanent listeners
            if (device.getListenerMode().isNonPermanentListener()) {
                // Event listener devices are counted above for logging but never started from
                // here; they go through the pending update event path.
                continue;
            }

            switch (device.getUpdateState()) {
                case DELIVER_FIRMWARE_IMAGE:
                case NEW_FIRMWARE_AVAILABLE:

                    // check device for reachability (unreach mode = not connected)
                    boolean reachable = true;
                    // Same UNREACH check as on the wired side; continue moves on to the next
                    // device.
                    IParameterValue unreachValue = device.getChannel(0).getParameterValue("UNREACH");
                    if(unreachValue != null) {
                        reachable = !(Boolean) unreachValue.getValue();
                    }
                    if(!reachable) {
                        logger.debug("AP {}: Device {} is not reachable. Skip it for updates.", ap.getID(), device.getID());
                        continue;
                    }

                    // prefer multicast updates
                    if (device.getOtauErrorCount() <= MULTICAST_PERMANENT_ERROR_THRESHOLD &&
                            installationMulticastEnabled &&
                            device.getUpdateID() != UPDATE_ID_UNICAST_PERMANENT) {
                        // search for interrupted multicast update
                        if (device.getUpdateID() == UPDATE_ID_RF_MULTICAST &&
                                device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
                            // RF multicast candidates need at most five errors, multicast allowed
                            // for this access point and no unicast update ID. A device still
                            // delivering under ID 1 was interrupted and is grouped for a resume.
                            if (!interruptedMulticastUpdateDeviceTypeMap.containsKey(getDivergentDeviceType(device))) {
                                interruptedMulticastUpdateDeviceTypeMap.put(getDivergentDeviceType(device), new HashSet<HMIPDevice>());
                            }
                            interruptedMulticastUpdateDeviceTypeMap.get(getDivergentDeviceType(device)).add(device);
                        } else {
                            if (!multicastUpdateablePerDeviceTypeMap.containsKey(getDivergentDeviceType(device))) {
                                multicastUpdateablePerDeviceTypeMap.put(getDivergentDeviceType(device), new HashSet<HMIPDevice>());
                            }
                            multicastUpdateablePerDeviceTypeMap.get(getDivergentDeviceType(device)).add(device);
                        }
                    } else if (device.getUpdateID() == UPDATE_ID_UNICAST_PERMANENT &&
                            device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE) {
                        interruptedUnicastPermanentUpdatable.add(device);
                    } else {
                        unicastPermanentUpdatable.add(device);
                    }
                    break;
            }
        }

        // first continue multicast if possible
        if (!interruptedMulticastUpdateDeviceTypeMap.isEmpty()) {
            // Same largest-group choice and single-device fallback as on the wired side.
            HashSet<HMIPDevice> mss = new HashSet<HMIPDevice>();
            for (HashSet<HMIPDevice> set : interruptedMulticastUpdateDeviceTypeMap.values()) {
                if (set.size() > mss.size()) {
                    mss = set;
                }
            }

            if(mss.size() == 1 ) {
                unicastPermanentUpdatable.add(mss.iterator().next());
            } else {
                AbstractUpdateHandler handler = null;
                if(useCoprocessorOtauInterval) {
                    handler = createMulticastHandler(mss, PermanentListenerMulticastHandler.class);
                } else {
                    handler = createMulticastHandler(mss, PermanentListenerMulticastInternalIntervalHandler.class);
                }
                if(handler != null) {
                    // register handler
                    registerHandler(handler);
                    logger.debug("AP {}: Restarting interruped multicast update.", ap.getID());
                    // start update, but do not reset devices
                    handler.start(false);
                    return;
                }
            }
        }

        // continue with interrupted unicast permanent
        if (!interruptedUnicastPermanentUpdatable.isEmpty()) {
            // Only the first device in comparator order is resumed per call.
            Collections.sort(interruptedUnicastPermanentUpdatable, new HMIPDeviceByErrorComparator());
            HMIPDevice device = interruptedUnicastPermanentUpdatable.iterator().next();
            AbstractUpdateHandler handler = null;
            if(useCoprocessorOtauInterval) {
                handler = createUnicastHandler(device, PermanentListenerUnicastHandler.class);
            } else {
                handler = createUnicastHandler(device, PermanentListenerUnicastInternalIntervalHandler.class);
            }
            if (handler != null) {
                // register handler
                registerHandler(handler);
                logger.debug("AP {}: Restarting interruped unicast update.", ap.getID());
                // start update, but do not reset devices
                handler.start(false);
                return;
            }
        }

        // start multicast with max device per handler
        if (installationMulticastEnabled && !multicastUpdateablePerDeviceTypeMap.isEmpty()) {
            // get largest device set
            HashSet<HMIPDevice> mss = new HashSet<HMIPDevice>();
            for(HashSet<HMIPDevice> set : multicastUpdateablePerDeviceTypeMap.values()) {
                if(set.size() > mss.size()) {
                    mss = set;
                }
            }
            if(mss.size() == 1 ) {
                unicastPermanentUpdatable.add(mss.iterator().next());
            } else {
                HashSet<HMIPDevice> subset;
                // New RF multicast groups are cut to 8: with 11 matching devices, 8 start now and
                // 3 later.
                if (mss.size() > MAX_MULTICAST_DEVICES_PER_RF_HANDLER) {
                    subset = new HashSet<HMIPDevice>();
                    int count = 0;
                    for (HMIPDevice device : mss) {
                        subset.add(device);
                        count++;
                        if (count >= MAX_MULTICAST_DEVICES_PER_RF_HANDLER) {
                            break;
                        }
                    }
                } else {
                    subset = mss;
                }

                AbstractUpdateHandler handler = null;
                if (useCoprocessorOtauInterval) {
                    handler = createMulticastHandler(subset, PermanentListenerMulticastHandler.class);
                } else {
                    handler = createMulticastHandler(subset, PermanentListenerMulticastInternalIntervalHandler.class);
                }
                if(handler != null) {
                    // register handler
                    registerHandler(handler);
                    // prepare devices for this AP and start update transaction
                    updateDevices(subset, handler);
                    logger.debug("AP {}: Starting multicast update.", ap.getID());
                    handler.start(true);
                    return;
                }
            }
        }

        // do unicast updates
        Collections.sort(unicastPermanentUpdatable, new HMIPDeviceByErrorComparator());
        // The first device for which a handler can be built is stamped, announced and started with
        // a reset.
        for (HMIPDevice device : unicastPermanentUpdatable) {
            AbstractUpdateHandler handler = null;
            if(useCoprocessorOtauInterval) {
                handler = createUnicastHandler(device, PermanentListenerUnicastHandler.class);
            } else {
               handler = createUnicastHandler(device, PermanentListenerUnicastInternalIntervalHandler.class);
            }
            if (handler != null) {
                // register handler
                registerHandler(handler);
                updateDevice(device, handler);
                logger.debug("AP {}: Starting unicast update.", ap.getID());
                handler.start(true);
                return;
            }
        }

        // debug log for traceing
        logger.debug("AP {}: There are {} permanent/burstlistener and {} event listener devices with available updates", ap.getID(), availablePermanentUpdatesCounter, availableEventUpdatesCounter);
        logger.debug("AP {}: There are {} permanent/burstlistener and {} event listener devices with interrupted updates", ap.getID(), pendingPermanentUpdatesCounter, pendingEventUpdatesCounter);
        logger.debug("AP {}: There are {} permanent/burstlistener and {} event listener devices with ready updates", ap.getID(), readyPermanentUpdatesCounter, readyEventUpdatesCounter);

        // no handler started: drop the AP from the queue if it has no updates left
        if(availablePermanentUpdatesCounter + pendingPermanentUpdatesCounter == 0) {
            // Only permanent and burst listener devices with available or interrupted deliveries
            // keep the access point queued. Ready, pending-install and event listener counts do
            // not.
            logger.debug("AP {}: No unfinished permanent/burst listener updates available on this AP. Remove this AP from update queue.", ap.getID());
            apQueueRF.remove(ap);
        } else {
            logger.debug("AP {}: None permanent/burst listener updates could be started at the moment. Skip this AP and move it to the end of the queue.", ap.getID());
            moveAPToRFUpdateQueueEnd(ap);
        }
    }

    /**
     * Builds a multicast handler from an arbitrary first device of the set, whose firmware image
     * and device type are used for the whole group. Callers therefore pass only groups of one
     * divergent type with at least two members. Returns null without an image, for an access point
     * no longer in accessPointMap, or for an unknown class.
     */
    private AbstractUpdateHandler createMulticastHandler(HashSet<HMIPDevice> devices, Class<?> handlerClass) {
        HMIPDevice initial = devices.iterator().next();
        FirmwareImage image = getFirmwareImageForDevice(initial);
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(initial.getAccessPoint().getID());
        if (image != null && accessPoint != null) {
            // Handler classes are compared by identity and mapped to an update ID: 1 for both RF
            // variants, 4 for wired multicast, which also gets the configured wired frame delay.
            if (handlerClass == PermanentListenerMulticastHandler.class) {
                return new PermanentListenerMulticastHandler(vertx,
                        accessPoint,
                        image,
                        initial.getDeviceType(),
                        UPDATE_ID_RF_MULTICAST,
                        devices,
                        checkInterval);
            } else if (handlerClass == PermanentListenerMulticastInternalIntervalHandler.class) {
                return new PermanentListenerMulticastInternalIntervalHandler(vertx,
                        accessPoint,
                        image,
                        initial.getDeviceType(),
                        UPDATE_ID_RF_MULTICAST,
                        devices,
                        checkInterval);
            } else if (handlerClass == WiredMulticastHandler.class) {
                return new WiredMulticastHandler(vertx,
                        accessPoint,
                        image,
                        initial.getDeviceType(),
                        UPDATE_ID_WIRED_MULTICAST,
                        devices,
                        checkInterval,
                        wiredMulticastFrameDelay);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Wraps the single device in a list and picks the update ID by class: 3 for event listener
     * handlers, 2 for permanent, wired and backbone ones. Wired and backbone handlers also get the
     * fixed 50 ms frame delay. Returns null under the same conditions as the multicast builder.
     */
    private AbstractUpdateHandler createUnicastHandler(HMIPDevice device, Class<?> handlerClass) {
        FirmwareImage image = getFirmwareImageForDevice(device);
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(device.getAccessPoint().getID());
        if (image != null && accessPoint != null) {
            List<HMIPDevice> devices = new ArrayList<HMIPDevice>();
            devices.add(device);

            if (handlerClass == PermanentListenerUnicastHandler.class) {
                return new PermanentListenerUnicastHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_PERMANENT,
                        devices);
            } else if (handlerClass == PermanentListenerUnicastInternalIntervalHandler.class) {
                return new PermanentListenerUnicastInternalIntervalHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_PERMANENT,
                        devices);
            } else if (handlerClass == EventListenerUnicastHandler.class) {
                return new EventListenerUnicastHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_EVENT,
                        devices);
            } else if (handlerClass == EventListenerUnicastInternalIntervalHandler.class) {
                return new EventListenerUnicastInternalIntervalHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_EVENT,
                        devices);
            } else if (handlerClass == BackboneUnicastHandler.class) {
                return new BackboneUnicastHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_PERMANENT,
                        devices,
                        WIRED_UNICAST_FRAME_DELAY);
            } else if (handlerClass == WiredUnicastHandler.class) {
                return new WiredUnicastHandler(vertx,
                        accessPoint,
                        image,
                        device.getDeviceType(),
                        UPDATE_ID_UNICAST_PERMANENT,
                        devices,
                        WIRED_UNICAST_FRAME_DELAY);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Registration order is device mappings, then the access point mapping for the handler's kind,
     * then the active map. A wired handler also aborts an RF handler running on the same access
     * point. This method only calls abort; the RF handler's entries stay until its response is
     * processed.
     */
    private void registerHandler(AbstractUpdateHandler handler) {
        addDeviceIdsToHandlerMapping(handler.getHandlerId(), handler.getDeviceIDs());
        if ((handler instanceof WiredUnicastHandler) ||
                (handler instanceof WiredMulticastHandler) ||
                (handler instanceof BackboneUnicastHandler)) {
            accesspointIdToWiredHandlerIdMap.put(handler.getAccessPoint().getID(), handler.getHandlerId());
            // if there is an running RF updates for the same AP we have to abort it
            String handlerId = accesspointIdToRFHandlerIdMap.get(handler.getAccessPoint().getID());
            if (handlerId != null) {
                logger.debug("AP {}: Wired update starting, will abort running RF update", handler.getAccessPoint().getID());
                getActiveHandler(handlerId).abort();
            }
        } else {
            accesspointIdToRFHandlerIdMap.put(handler.getAccessPoint().getID(), handler.getHandlerId() );
        }
        addActiveHandler(handler);
    }

    /**
     * Stamps each device of a multicast group through updateDevice.
     */
    private void updateDevices(Set<HMIPDevice> devices, AbstractUpdateHandler handler) {
        for(HMIPDevice device : devices) {
            updateDevice(device, handler);
        }
    }

    /**
     * Marks a device as delivered by the handler. Update ID and image version are what later
     * selection and checkDeviceForUpdate compare against, and every start path calls this before
     * handler.start(true). The new state is announced and persisted at once.
     */
    private void updateDevice(HMIPDevice device, AbstractUpdateHandler handler) {
        // set state on device
        device.setUpdateID(handler.getUpdateId());
        device.setDeliveringFirmwareVersion(handler.getFirmwareImage().getVersion().getVersionAsInt());
        device.setUpdateState(HMIPDeviceFirmwareUpdateState.DELIVER_FIRMWARE_IMAGE);
        vertx.eventBus().publish("backend.notification.hmip",
                new DeviceUpdateStateNotificationDTO(
                        device.getAccessPoint().getID(),
                        device.getID(),
                        "event",
                        -1,
                        BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                        device.getUpdateState().name(),
                        device.getLiveUpdateState().name(),
                        device.getLiveServerUpdateState().name()).toJson());
        // save new state
        saveDevice(device);
    }

    /**
     * Clears the delivery marks and sets UP_TO_DATE before rechecking, so the recheck takes the
     * UP_TO_DATE branch. An installed 5 against image 7 turns straight back into
     * NEW_FIRMWARE_AVAILABLE and queues the access point. The recheck runs with saving off, and
     * the device is saved once afterwards.
     */
    private void resetDevice(HMIPDevice device) {
        device.setUpdateID((byte)0);
        device.setDeliveringFirmwareVersion(0);
        device.setUpdateState(HMIPDeviceFirmwareUpdateState.UP_TO_DATE);
        vertx.eventBus().publish("backend.notification.hmip",
                new DeviceUpdateStateNotificationDTO(
                        device.getAccessPoint().getID(),
                        device.getID(),
                        "event",
                        -1,
                        BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED,
                        device.getUpdateState().name(),
                        device.getLiveUpdateState().name(),
                        device.getLiveServerUpdateState().name()).toJson());
        // recalculate update states
        checkDeviceForUpdate(device, false);
        // save new state
        saveDevice(device);
    }

    /**
     * Call periodical to search next update transaction and start it
     */
    protected Handler<Long> startHandler = new Handler<Long>() {
        // RF selection runs before wired. If both pick the same access point in one tick,
        // registering the wired handler aborts the RF handler just started.
        @Override
        public void handle(Long timerID) {
            logger.trace("SYSTEM: OTAU periodic start handler is trying to start a handler");

            // start next rf handler
            startNextRFUpdateHandler();

            // start next wired handler
            startNextWiredUpdateHandler();
        }
    };

    /***** outgoing notifications handlers ****************************************************************************/

    /**
     * Notify that the given devices are ready for update
     */
    private void sendReadyForUpdateNotification(Set<String> deviceIds, String accessPointId) {
        // Builds one DTO per device still known, with type, description and all three states.
        // Unknown IDs are skipped, and nothing is published when no device remains.
        ArrayList<DeviceDTO> deviceDTOs = new ArrayList<DeviceDTO>();

        for (String deviceId : deviceIds) {
            ShareableHMIPDevice device = deviceMap.get(deviceId);
            if (device != null) {
                DeviceTypeDTO deviceTypeDTO = new DeviceTypeDTO(device.getDeviceType().getLabel(),
                        device.getDeviceType().getId(),
                        device.getDeviceType().getManufacturerCode(),
                        device.getDeviceType().isUpdatable(),
                        device.getDeviceDescription().getType());
                HMIPDeviceDescription description = device.getDeviceDescription();
                DeviceDescDTO deviceDescDTO = new DeviceDescDTO(description.getId(),
                        description.getType(),
                        description.getDescription(),
                        description.getVersion());

                DeviceDTO deviceDTO = new DeviceDTO(device.getID(),
                        deviceTypeDTO,
                        deviceDescDTO,
                        device.getFirmwareVersion(),
                        device.getAvailableFirmwareVersion(),
                        device.getInclusionState().name(),
                        device.getUpdateState().name(),
                        device.getLiveUpdateState().name(),
                        device.getLiveServerUpdateState().name());

                deviceDTOs.add(deviceDTO);
            }
        }

        if (!deviceDTOs.isEmpty()) {
            AccessPointDevicesNotificationDTO notification = new AccessPointDevicesNotificationDTO(
                    accessPointId,
                    "event",
                    -1,
                    BackendNotificationType.DEVICE_READY_FOR_UPDATE,
                    deviceDTOs);

            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }
    }

    /***** outgoing events and frames **********************************************************************************/

    protected OTAUFrame createDoFrame(HMIPDevice device) {
        // Uses the image's firmware MAC; without an image, a new four-byte array is sent in its
        // place.
        FirmwareImage image = getFirmwareImageForDevice(device);
        byte[] fwMac = new byte[4];
        if(image != null) {
            fwMac = image.getFirmwareMac();
        }

        // Both addresses go through ByteArrayUtils, and each frame takes the access point's
        // application sequence number.
        return HomeMaticIPFrameFactory.createOtauDoUpdateCommandFrame(ByteArrayUtils.getBytes(((HMIPAccessPoint)device.getAccessPoint()).getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()),
                true,
                ((HMIPAccessPoint)device.getAccessPoint()).getApplicationSequenceNumber(),
                fwMac,
                device.getListenerMode());
    }

    /**
     * Start frame announcing the version stored on the device.
     */
    protected OTAUFrame createUpdateStartFrame(HMIPDevice device) {
        return createUpdateStartFrame(device, device.getAvailableFirmwareVersion());
    }

    /**
     * Variant taking an explicit version, used by the forced start command.
     */
    protected OTAUFrame createUpdateStartFrame(HMIPDevice device, int availableFirmwareVersion) {
        return HomeMaticIPFrameFactory.createOtauUpdateStartCommand(ByteArrayUtils.getBytes(((HMIPAccessPoint)device.getAccessPoint()).getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()),
                true,
                ((HMIPAccessPoint)device.getAccessPoint()).getApplicationSequenceNumber(),
                availableFirmwareVersion,
                device.getListenerMode());
    }

    /**
     * Init command with the device's manufacturer code and type ID, used to answer a NAK for a
     * missing update frame. It is built like the other frames, but passes false where they pass
     * true.
     */
    protected OTAUFrame createFakeInitFrame(HMIPDevice device) {
        // create fake init frame
        return HomeMaticIPFrameFactory.createOtauInitCommand(ByteArrayUtils.getBytes(((HMIPAccessPoint)device.getAccessPoint()).getAddress()),
                ByteArrayUtils.getBytes(device.getAddress()),
                false,
                ((HMIPAccessPoint)device.getAccessPoint()).getApplicationSequenceNumber(),
                device.getDeviceType().getManufacturerCode(),
                device.getDeviceType().getId(),
                0,
                0,
                0,
                5,
                (byte)0,
                device.getListenerMode());
    }

    /**
     * Wraps the frame in an OTAU transaction for the device's access point and queues it; the
     * outcome is not awaited here.
     */
    private void createAndStartUpdateTransaction(OTAUFrame frame, IDevice device, String callerID, int requestID) {
        // create new transactions
        HmipTransaction transaction = TransactionTaskFactory.createNewOTAUTransaction( device.getAccessPoint(),
                frame,
                callerID,
                requestID,
                device);

        TransactionManagement.queueTransaction(vertx, transaction);
    }

    /***** private methods **********************************************************************************************/

    private void registerPendingUpdateForEventListeners() {
        // Flags pending updates on every access point without an RF handler and sets the
        // registered flag, even when nothing was flagged.
        int count = 0;
        for (ShareableHMIPAccessPoint ap : accessPointMap.values()) {
            if (!accesspointIdToRFHandlerIdMap.containsKey(ap.getID())) {
                count += registerPendingUpdateForEventListenersOnAP( ap );
            }
        }
        eventListenerRegisteredFlag = true;
        logger.debug("SYSTEM: registered {} event listener for pending update actions", count);
    }

    /**
     * Flags non-permanent listeners in NEW_FIRMWARE_AVAILABLE or DELIVER_FIRMWARE_IMAGE and
     * returns how many. It checks neither inclusion state nor an RF handler on the access point.
     */
    private int registerPendingUpdateForEventListenersOnAP(ShareableHMIPAccessPoint ap) {
        int count = 0;
        for (HMIPDevice device : ap.getDeviceMap().values()) {
            if (device.getListenerMode().isNonPermanentListener()) {
                switch (device.getUpdateState()) {
                    case NEW_FIRMWARE_AVAILABLE:
                    case DELIVER_FIRMWARE_IMAGE:
                        device.setFirmwareUpdatePending(true);
                        count++;
                        break;
                }
            }
        }
        return count;
    }

    /**
     * Clears every pending flag on non-permanent listeners once event slots are full. It also
     * clears the registered flag, so checkAllDevices may register again.
     */
    private void unregisterPendingUpdateForEventListeners() {
        int count = 0;
        // search all event devices with pending updates
        for (ShareableHMIPAccessPoint ap : accessPointMap.values()) {
            for (HMIPDevice device : ap.getDeviceMap().values()) {
                if (device.getListenerMode().isNonPermanentListener() && device.isFirmwareUpdatePending()) {
                    device.setFirmwareUpdatePending(false);
                    count++;
                }
            }
        }
        eventListenerRegisteredFlag = false;
        logger.debug("SYSTEM: unregistered {} event listener from pending updates", count);
    }

    /**
     * Clears the pending flags of every device on the handler's access point first, then files the
     * handler by kind. Filling the last event slot unregisters all pending flags.
     */
    private void addActiveHandler(AbstractUpdateHandler handler) {
        // clear all pending updates for event listener
        for(HMIPDevice device : handler.getAccessPoint().getDeviceMap().values()) {
            device.setFirmwareUpdatePending(false);
        }

        // rf event listener
        if ((handler instanceof EventListenerUnicastHandler) || (handler instanceof EventListenerUnicastInternalIntervalHandler)) {
            activeRFEventHandlers.put(handler.getHandlerId(), handler);
            // we have new reached threshold for event handlers,
            if (activeRFEventHandlers.size() >= maxEventHandlers) {
                unregisterPendingUpdateForEventListeners();
            }
        } else if ((handler instanceof WiredUnicastHandler) ||
            (handler instanceof WiredMulticastHandler) ||
            (handler instanceof BackboneUnicastHandler)) {
            // wired handler
            activeWiredPermanentHandlers.put(handler.getHandlerId(), handler);
        } else {
            // rf permanent handler
            activeRFPermanentHandlers.put(handler.getHandlerId(), handler);
        }
    }

    /**
     * Searches the event, RF permanent and wired maps in that order; null if none holds the ID.
     */
    private AbstractUpdateHandler getActiveHandler(String handlerId) {
        if (activeRFEventHandlers.containsKey(handlerId)) {
            return activeRFEventHandlers.get(handlerId);
        }

        if (activeRFPermanentHandlers.containsKey(handlerId)) {
            return activeRFPermanentHandlers.get(handlerId);
        }

        if (activeWiredPermanentHandlers.containsKey(handlerId)) {
            return activeWiredPermanentHandlers.get(handlerId);
        }

        return null;
    }

    /**
     * Removes the handler from all active maps. If freeing an event slot leaves active event
     * handlers at or below the threshold (40 of 50 by default), pending event updates are flagged
     * on all access points without an RF handler. Any removal that leaves an event slot free also
     * flags this handler's access point.
     */
    private void removeActiveHandler(String handlerId) {
        // get handler to remove his dependencies
        AbstractUpdateHandler handler = getActiveHandler(handlerId);
        if (handler != null) {
            // remove form active lists
            activeRFPermanentHandlers.remove(handlerId);
            activeWiredPermanentHandlers.remove(handlerId);
            // remove event handler
            if (activeRFEventHandlers.remove(handlerId) != null) {
                // below the register threshold: register pending event updates on all APs
                if (activeRFEventHandlers.size() <= eventHandlersRegisterThreshold) {
                    registerPendingUpdateForEventListeners();
                }
            }
            // free event slot: register pending event updates on this AP
            if (activeRFEventHandlers.size() < maxEventHandlers) {
                registerPendingUpdateForEventListenersOnAP( handler.getAccessPoint() );
            }
        }
    }

    /**
     * Captures the live server state and device ID now. After ten minutes the device is looked up
     * again and rechecked only if that state is still the same, for example still
     * DELIVER_FIRMWARE_IMAGE.
     */
    private void startLiveServerUpdateTimeout(HMIPDevice device) {
        final HMIPDeviceFirmwareLiveUpdateState oldState = device.getLiveServerUpdateState();
        final String deviceId = device.getID();
        // 10 minute timeout for status request from fw update server,
        // if not status information arrives until then check device for
        // new update
        vertx.setTimer(DEVICE_LIVE_SERVER_UPDATE_TIMEOUT, new Handler<Long>() {
            @Override
            public void handle(Long event) {
                HMIPDevice device = deviceMap.get(deviceId);
                if (device != null) {
                    if (oldState.equals(device.getLiveServerUpdateState())) {
                        checkDeviceForUpdate(device, true);
                    }
                }
            }
        });
    }

    /**
     * True only when a router ID listed by the access point matches one of its devices whose
     * listener mode is not wired. A null or empty list, or routers that are wired or not among its
     * devices, give false.
     */
    private boolean hasRFLanRouter(HMIPAccessPoint accessPoint) {
        if (accessPoint.getRouterIds() == null || accessPoint.getRouterIds().length == 0) {
            return false;
        } else {
            Set<String> routerIds = new HashSet<String>();
            for (int i = 0; i < accessPoint.getRouterIds().length; i++) {
                routerIds.add(accessPoint.getRouterIds()[i]);
            }
            for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
                if (routerIds.contains(device.getID())) {
                    if (device.getListenerMode() != ListenerMode.PERMANENT_LISTENER_WIRED) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
