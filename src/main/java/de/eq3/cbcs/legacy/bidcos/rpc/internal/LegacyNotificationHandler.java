package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes the backend's notifications from "backend.notification.hmip": hands the replies to the legacy calls by
 * request id to the waiting call's {@link ShareableResponseQueue} ("legacy.response.queue"), and routes the events
 * to the interface-specific queue of every client that registered with init (see
 * {@link LegacyBackendNotificationHandler}). A client whose calls failed more than maxRetry times in a row is
 * removed. The key presses and other commands that devices send to the central come on
 * "central.device.command.subsystems" and are routed like the events. Their ".duplicate" twin carries the repetitions
 * of a command that a subsystem answers itself (Zone.Activation.Answer.From.Backend) and is not consumed here: the
 * clients got the command once already.
 */
public class LegacyNotificationHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyNotificationHandler.class);

    /** Caller id of the commands that the legacy interface sends. */
    public static final String LEGACY_CALLER_ID = "legacy";

    /** The queue key under which a call waits for any received status data (see getValue). */
    private static final int ANY_STATUS_DATA_REQUEST_ID = -1;

    private static final String DEVICE_ADDRESSES_MAP = "legacy.device.addresses";

    protected LocalMap<String, LegacyBackendClient> backendClients;

    protected LocalMap<Integer, ShareableResponseQueue> queueMap;

    private int maxRetry;

    private MessageConsumer<JsonObject> notificationConsumer;

    private MessageConsumer<JsonObject> centralDeviceCommandConsumer;

    /**
     * The legacy addresses (device and channels) of each included device, by device id; filled when the clients are
     * synchronized, read when a device is excluded.
     */
    static final class LegacyDeviceAddresses extends ConcurrentHashMap<String, List<String>> implements Shareable {

        private static final long serialVersionUID = 1L;
    }

    /**
     * @return the legacy addresses of the included devices of this Vert.x instance
     */
    static Map<String, List<String>> getLegacyDeviceAddresses(Vertx vertx) {
        LocalMap<String, LegacyDeviceAddresses> map = vertx.sharedData().getLocalMap(DEVICE_ADDRESSES_MAP);
        LegacyDeviceAddresses addresses = map.get(DEVICE_ADDRESSES_MAP);
        if (addresses == null) {
            LegacyDeviceAddresses created = new LegacyDeviceAddresses();
            addresses = map.putIfAbsent(DEVICE_ADDRESSES_MAP, created);
            if (addresses == null) {
                addresses = created;
            }
        }
        return addresses;
    }

    /**
     * @return the event bus address on which the notifications for the interface are consumed
     */
    public static String getInterfacSpecificLegacyBackendNotificationQueueName(String interfaceId) {
        return "QUEUE_LEGACY_BACKEND_NOTIFICATION_" + interfaceId;
    }

    @Override
    public void start() throws Exception {
        super.start();
        maxRetry = config().getInteger("maxRetry", 10);
        backendClients = vertx.sharedData().getLocalMap("legacy.clients");
        queueMap = vertx.sharedData().getLocalMap("legacy.response.queue");
        notificationConsumer = vertx.eventBus().consumer("backend.notification.hmip", this);
        centralDeviceCommandConsumer = vertx.eventBus().consumer(CommonEventBusIdentifier.QUEUE_CENTRAL_DEVICE_COMMAND_SUBSYSTEMS, this);
        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }

    @Override
    public void stop() throws Exception {
        notificationConsumer.unregister();
        centralDeviceCommandConsumer.unregister();
        super.stop();
    }

    /**
     * @return true if the client's calls failed more than maxRetry times in a row
     */
    protected boolean isClientDead(LegacyBackendClient client) {
        return client.getRetryCount() > maxRetry;
    }

    @Override
    public void handle(Message<JsonObject> message) {
        JsonObject notification = message.body();
        BaseNotificationDTO baseDTO = new BaseNotificationDTO();
        baseDTO.init(notification);

        ShareableResponseQueue responseQueue = null;
        if (LEGACY_CALLER_ID.equals(baseDTO.getCallerId())) {
            responseQueue = queueMap.get(baseDTO.getRequestId());
            offer(responseQueue, notification);
        }
        if (baseDTO.getNotificationType() == BackendNotificationType.RECEIVED_STATUS_DATA) {
            ShareableResponseQueue anyStatusQueue = queueMap.get(ANY_STATUS_DATA_REQUEST_ID);
            if (anyStatusQueue != responseQueue) {
                offer(anyStatusQueue, notification);
            }
        }

        if (backendClients.isEmpty()) {
            return;
        }
        List<String> deadBackends = new ArrayList<>();
        routeEvent(notification, baseDTO.getNotificationType(), deadBackends);
        for (String interfaceId : deadBackends) {
            logger.warn("The legacy backend " + interfaceId + " is not reachable any more and is removed");
            vertx.eventBus().request("legacy.interface.registration", LegacyEventBusUtil.createRemoveLegacyInterface(interfaceId));
        }
    }

    private void offer(ShareableResponseQueue queue, JsonObject notification) {
        if (queue == null) {
            return;
        }
        try {
            queue.put(notification);
        } catch (InterruptedException e) {
            logger.trace("The response could not be added to the queue", e);
            Thread.currentThread().interrupt();
        }
    }

    private void routeEvent(JsonObject notification, BackendNotificationType type, List<String> deadBackends) {
        switch (type) {
        case RECEIVED_STATUS_DATA:
        case RECEIVED_STATUS_DATA_TRANSACTION:
        case CENTRAL_DEVICE_COMMAND:
            forward(notification.copy(), "BACKEND_NOTIFICATION", deadBackends);
            break;
        case DEVICE_INCLUDED:
            AccessPointDevicesNotificationDTO includedDTO = new AccessPointDevicesNotificationDTO();
            includedDTO.init(notification);
            for (DeviceDTO device : includedDTO.getDeviceDTOs()) {
                rememberAddresses(device.getDeviceId());
                forward(new JsonObject().put("device.id", device.getDeviceId()), "INCLUDED", deadBackends);
            }
            break;
        case DEVICE_EXCLUDED:
            DeviceNotificationDTO excludedDTO = new DeviceNotificationDTO();
            excludedDTO.init(notification);
            List<String> addresses = getLegacyDeviceAddresses(vertx).remove(excludedDTO.getDeviceId());
            if (addresses == null) {
                addresses = new ArrayList<>();
                addresses.add(DeviceUtil.getDeviceLegacyAddress(excludedDTO.getDeviceId()));
            }
            forward(new JsonObject().put("NOTIFICATION_DATA", new JsonArray(new ArrayList<Object>(addresses))), "EXCLUDED", deadBackends);
            break;
        case DEVICE_REINCLUDED:
            AccessPointDevicesNotificationDTO reincludedDTO = new AccessPointDevicesNotificationDTO();
            reincludedDTO.init(notification);
            JsonArray reincluded = new JsonArray();
            for (DeviceDTO device : reincludedDTO.getDeviceDTOs()) {
                reincluded.add(DeviceUtil.getDeviceLegacyAddress(device.getDeviceId()));
            }
            forward(new JsonObject().put("NOTIFICATION_DATA", reincluded), "REINCLUDED", deadBackends);
            break;
        case DEVICE_READY_FOR_UPDATE:
            AccessPointDevicesNotificationDTO readyDTO = new AccessPointDevicesNotificationDTO();
            readyDTO.init(notification);
            JsonArray ready = new JsonArray();
            for (DeviceDTO device : readyDTO.getDeviceDTOs()) {
                ready.add(new JsonObject().put("device.id", DeviceUtil.getDeviceLegacyAddress(device.getDeviceId())));
            }
            forward(new JsonObject().put("NOTIFICATION_DATA", ready), "READY_FOR_UPDATE", deadBackends);
            break;
        case REPORT_DEVICE_TEST_RESULT:
            handleDeviceTestResult(notification, rawFrame(notification), deadBackends);
            break;
        case REPORT_DEVICE_TEST_STATE:
            handleDeviceTestState(notification, rawFrame(notification), deadBackends);
            break;
        case EMC_DATA_EVENT:
            handleDeviceEmcDataEvent(notification, rawFrame(notification), deadBackends);
            break;
        default:
            break;
        }
    }

    private void rememberAddresses(String deviceId) {
        try {
            List<String> addresses = new ArrayList<>();
            for (DeviceDescription description : DeviceUtil.getDeviceDescriptionsByID(deviceId, vertx)) {
                addresses.add(description.getAddress());
            }
            getLegacyDeviceAddresses(vertx).put(deviceId, addresses);
        } catch (DeviceNotFoundException e) {
            logger.debug("The included device " + deviceId + " is unknown", e);
        }
    }

    private static DeviceRawApplicationFrameNotificationDTO rawFrame(JsonObject notification) {
        DeviceRawApplicationFrameNotificationDTO dto = new DeviceRawApplicationFrameNotificationDTO();
        dto.init(notification);
        return dto;
    }

    /**
     * Sends the data with the notification type to the queue of every living client.
     */
    private void forward(JsonObject data, String notificationType, List<String> deadBackends) {
        for (String interfaceId : backendClients.keySet()) {
            LegacyBackendClient client = backendClients.get(interfaceId);
            if (client == null) {
                continue;
            }
            if (isClientDead(client)) {
                deadBackends.add(interfaceId);
                continue;
            }
            JsonObject message = data.copy();
            message.put("INTERFACE_ID", interfaceId);
            message.put("NOTIFICATION_TYPE", notificationType);
            vertx.eventBus().send(getInterfacSpecificLegacyBackendNotificationQueueName(interfaceId), message);
        }
    }

    /** A device reported a test result; the plain handler does not forward it. */
    protected void handleDeviceTestResult(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO,
            List<String> deadBackends) {
    }

    /** A device reported its test state; the plain handler does not forward it. */
    protected void handleDeviceTestState(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO,
            List<String> deadBackends) {
    }

    /** A device reported EMC data; the plain handler does not forward it. */
    protected void handleDeviceEmcDataEvent(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceEmcDataEventNotificationDTO,
            List<String> deadBackends) {
    }
}
