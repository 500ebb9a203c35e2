/*
 * Forwards notifications from one event bus queue to the legacy RPC client registered for the
 * notification's interface. Each message first has its NOTIFICATION_TYPE checked: a UDP service
 * count is sent to a local datagram port without any client. Every other type needs a client found
 * by INTERFACE_ID and is routed to a handler that builds the RPC call: event, multicall,
 * newDevices, deleteDevices, readdedDevice or firmwareUpdateStatusChanged. Each handler updates
 * the client's retry counter the same way: reset after a successful call, incremented on
 * RpcIOException, left unchanged on RpcSerializationException.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcSerializationException;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Consume backend notifications from the event bus and send them via RPC to the registered legacy backend client
 * of the notification's interface.
 *
 */
@WaitForCondition("connector.open")
public class LegacyBackendNotificationHandler extends AbstractVerticle implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyBackendNotificationHandler.class);

    /**
     * Name of the queue consumed in start; the one-argument constructor replaces it.
     */
    private String eventBusIdentifier = "QUEUE_LEGACY_BACKEND_NOTIFICATION";

    /**
     * Shared local map "legacy.clients", read by interface ID for every message that is not a UDP
     * service message.
     */
    private LocalMap<String, LegacyBackendClient> backendClients;

    MessageConsumer<JsonObject> backendNotificationConsumer;

    /**
     * When true, a status notification with more than one value goes out as one multicall instead
     * of one event call per value.
     */
    private boolean multicallEnabled;

    public LegacyBackendNotificationHandler() {}

    /**
     * Lets an instance consume a queue other than the default one.
     */
    public LegacyBackendNotificationHandler(String eventBusIdentifierToConsume) {
        this.eventBusIdentifier = eventBusIdentifierToConsume;
    }

    @Override
    public void start() throws Exception {
        super.start();

        JsonObject config = vertx.getOrCreateContext().config();
        // A missing "multicallEnabled" key in the verticle config counts as enabled.
        multicallEnabled = config.getBoolean("multicallEnabled", Boolean.TRUE);

        backendClients = vertx.sharedData().getLocalMap("legacy.clients");

        // The consumer is registered only after the config flag and the client map are read,
        // because handle uses both.
        backendNotificationConsumer = vertx.eventBus().consumer(eventBusIdentifier, this);
        logger.info("SYSTEM: {} Verticle or Worker started", this
                .getClass()
                .getSimpleName());
    }

    @Override
    public void stop() throws Exception {
        // Unregisters the consumer so no further messages reach handle once the verticle stops.
        backendNotificationConsumer.unregister();
        super.stop();
    }

    @Override
    public void handle(Message<JsonObject> event) {
        if (logger.isDebugEnabled()) {
            logger.debug(eventBusIdentifier + " - Handling message.");
        }
        String notificationType = event
                .body()
                .getString("NOTIFICATION_TYPE");
        JsonArray data = event
                .body()
                .getJsonArray("NOTIFICATION_DATA");

        // Checked before the client lookup because this case needs no interface; the count is the
        // first element of NOTIFICATION_DATA.
        if ("NOTIFICATION_SEND_UDP_SERVICE_MSG".equals(notificationType)) {
            handleSendUDPServiceMessage(data.getInteger(0));
            return;
        }

        String interfaceID = event
                .body()
                .getString("INTERFACE_ID");

        // A message whose interface has no registered client is dropped without a log entry.
        LegacyBackendClient client = backendClients.get(interfaceID);
        if (client == null) {
            return;
        }

        // INCLUDED reads one device ID from the message body. EXCLUDED and REINCLUDED read ID
        // strings from NOTIFICATION_DATA. READY_FOR_UPDATE expects objects there. Unlisted types
        // are ignored.
        switch (notificationType) {
            case "BACKEND_NOTIFICATION":
                handleBackendNotification(client, event.body());
                break;
            case "SIMPLE_EVENT":
                handleSimpleEvent(client, event.body());
                break;
            case "INCLUDED":
                handleInclude(client, event
                        .body()
                        .getString("device.id"));
                break;
            case "EXCLUDED":
                handleExclude(client, data);
                break;
            case "REINCLUDED":
                handleReinclude(client, data);
                break;
            case "READY_FOR_UPDATE":
                handleFirmwareUpdateStatusChanged(client, data);
                break;
            default:
                break;
        }
    }

    private void handleSendUDPServiceMessage(Integer count) {
        if (count != null) {
            new Thread(() -> {
                try {
                    String udpMsg = "HMIP\nSERVICE=" + count
                            + "\n";
                    DatagramSocket dgramSock = vertx.createDatagramSocket();
                    try {
                        Buffer buffer = Buffer.buffer(udpMsg, "UTF-8");
                        dgramSock.send(buffer, 8182, "127.0.0.1", datagramSocketAsyncResult -> {
                            dgramSock.close();
                        });
                    }
                    catch (Exception e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Error sending service message count as UDP datagram.", e);
                        }
                        if (dgramSock != null) {
                            dgramSock.close();
                        }
                    }
                }
                catch (Exception e) {
                    logger.debug("Error creating datagram socket.");
                }
            }).start();
        }
    }

    private void handleBackendNotification(LegacyBackendClient client, JsonObject notification) {
        // Initialization has two steps: a base DTO reads the JSON only to learn the notification
        // type, and that type supplies the concrete DTO, which is then initialized from the same
        // JSON. The casts below depend on that concrete class.
        INotificationDTO notificationDTO = new BaseNotificationDTO();
        notificationDTO.init(notification);
        notificationDTO = notificationDTO
                .getNotificationType()
                .getNotificationDTO();
        notificationDTO.init(notification);

        switch (notificationDTO.getNotificationType()) {
            case RECEIVED_STATUS_DATA:
                DeviceChannelValuesNotificationDTO channelValuesNotificationDTO = (DeviceChannelValuesNotificationDTO) notificationDTO;
                handleReceivedStatusData(client, channelValuesNotificationDTO, channelValuesNotificationDTO.getChannelIndex(),
                        channelValuesNotificationDTO.getValues());
                break;
            case RECEIVED_STATUS_DATA_TRANSACTION:
                DeviceChannelsValuesNotificationDTO channelsValuesNotificationDTO = (DeviceChannelsValuesNotificationDTO) notificationDTO;
                // Each channel in the transaction is dispatched separately with its own values
                // map, so a transaction for channels 1 and 2 produces two independent sends.
                for (Integer channelIndex : channelsValuesNotificationDTO.getChannels()) {
                    handleReceivedStatusData(client, channelsValuesNotificationDTO, channelIndex,
                            channelsValuesNotificationDTO.getValues(channelIndex));
                }
                break;
            case CENTRAL_DEVICE_COMMAND:
                handleCentralDeviceCommand(client, (CentralDeviceCommandNotificationDTO) notificationDTO);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a central device command into a single event whose value is always TRUE, addressed to
     * the command's channel. The command type decides the parameter name.
     */
    private void handleCentralDeviceCommand(LegacyBackendClient client, CentralDeviceCommandNotificationDTO notificationDTO) {
        try {
            String valueKey;
            // Stays false when the device cannot be found, so unknown devices get the ordinary
            // press keys.
            boolean wkp = false;
            try {
                wkp = DeviceUtil.isDeviceKeyPad(notificationDTO.getDeviceId(), vertx);
            }
            catch (DeviceNotFoundException ignored) {}

            switch (notificationDTO.getCentralDeviceCommandType()) {
                case LEVEL_COMMAND_SHORT_PRESS:
                case CONDITIONAL_SWITCH_COMMAND_SHORT_PRESS:
                case UNCONDITIONAL_SWITCH_COMMAND_SHORT_PRESS:
                    if (wkp) {
                        // When the device is a keypad, channel parity picks the key: channel 4
                        // gives 4 % 2 = 0 and so PRESS_UNLOCK, while channel 3 gives PRESS_LOCK.
                        // The long-press branch below uses the same rule.
                        valueKey = (notificationDTO.getChannelIndex() % 2) == 0 ? "PRESS_UNLOCK" : "PRESS_LOCK";
                    }
                    else {
                        valueKey = "PRESS_SHORT";
                    }
                    break;
                case LEVEL_COMMAND_LONG_PRESS:
                case CONDITIONAL_SWITCH_COMMAND_LONG_PRESS:
                case UNCONDITIONAL_SWITCH_COMMAND_LONG_PRESS:
                    if (wkp) {
                        valueKey = (notificationDTO.getChannelIndex() % 2) == 0 ? "PRESS_UNLOCK" : "PRESS_LOCK";
                    }
                    else {
                        valueKey = "PRESS_LONG";
                    }
                    break;
                // Long-press start and stop have no keypad variant and map to fixed keys.
                case LONG_PRESS_START:
                    valueKey = "PRESS_LONG_START";
                    break;
                case LONG_PRESS_STOP:
                    valueKey = "PRESS_LONG_RELEASE";
                    break;
                default:
                    // Any other command type sends nothing and leaves the retry counter untouched.
                    return;

            }

            if (logger.isDebugEnabled()) {
                logger.debug("send centralcommand event(s) to interface: " + client.getInterfaceID() + " http URL: " + client.getHttpURL());
            }

            client.event(client.getInterfaceID(), DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), notificationDTO.getChannelIndex()),
                    valueKey, Boolean.TRUE);
            client.resetRetryCount();
        }
        catch (RpcSerializationException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not parse response data from interface: " + client.getInterfaceID(), e);
            }
        }
        catch (RpcIOException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
            }
            client.incRetryCount();
        }
    }

    private void handleReceivedStatusData(LegacyBackendClient client, DeviceNotificationDTO notificationDTO, int channelIndex,
            Map<String, Object> values) {
        // The device is fetched from the shared HmIP device map and passed to the value
        // conversion.
        IDevice device = vertx
                .sharedData()
                .<String, IDevice>getLocalMap("devicemanagement.hmip.devices")
                .get(notificationDTO.getDeviceId());

        // For example, values {LEVEL, STATE} with multicall enabled become one multicall holding
        // two "event" requests. A single value, or multicall disabled, takes the per-key branch
        // below, where each key has its own try, so a failure on one key does not stop the rest.
        if (multicallEnabled && values.size() > 1) {
            List<RpcRequest> eventRequests = new ArrayList<>();
            String address = DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), channelIndex);
            for (String valueKey : values.keySet()) {
                // Keys rejected by isBackupChannelParameterOrEnabled are skipped in both branches.
                if (DeviceUtil.isBackupChannelParameterOrEnabled(valueKey)) {
                    Object value = DeviceUtil.convertParameterValue(device, channelIndex, valueKey, values.get(valueKey), true, "VALUES");
                    eventRequests.add(new RpcRequest(null, "event", client.getInterfaceID(), address, valueKey, value));
                }
            }
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("send event(s) to interface: " + client.getInterfaceID() + " http URL: " + client.getHttpURL());
                }

                client.multicall(eventRequests.toArray(new RpcRequest[eventRequests.size()]));
                client.resetRetryCount();
            }
            catch (RpcSerializationException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Could not parse response data from interface: " + client.getInterfaceID(), e);
                }
            }
            catch (RpcIOException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
                }
                client.incRetryCount();
            }
        }
        else if (values.size() > 0) {
            for (String valueKey : values.keySet()) {
                if (DeviceUtil.isBackupChannelParameterOrEnabled(valueKey)) {

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("send event(s) to interface: " + client.getInterfaceID() + " http URL: " + client.getHttpURL());
                        }

                        Object value = DeviceUtil.convertParameterValue(device, channelIndex, valueKey, values.get(valueKey), true, "VALUES");
                        client.event(client.getInterfaceID(), DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), channelIndex), valueKey,
                                value);
                        client.resetRetryCount();
                    }
                    catch (RpcSerializationException e) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Could not parse response data from interface: " + client.getInterfaceID(), e);
                        }
                    }
                    catch (RpcIOException e) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
                        }
                        client.incRetryCount();
                    }
                }
            }
        }
    }

    private void handleSimpleEvent(LegacyBackendClient client, JsonObject notification) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("send event(s) to interface: " + client.getInterfaceID() + " http URL: " + client.getHttpURL());
            }

            // The value is forwarded without conversion, and device.id is used as the address
            // directly, whereas status data builds a channel address with
            // DeviceUtil.getChannelAddress.
            String deviceAddress = notification.getString("device.id");
            String valueKey = notification.getString("device.parameter.name");
            Object value = notification.getValue("device.parameter.value");

            client.event(client.getInterfaceID(), deviceAddress, valueKey, value);
            client.resetRetryCount();
        }
        catch (RpcSerializationException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not parse response data from interface: " + client.getInterfaceID(), e);
            }
        }
        catch (RpcIOException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
            }
            client.incRetryCount();
        }
    }

    private void handleInclude(LegacyBackendClient client, String deviceId) {
        try {
            // All descriptions returned for the included device are sent to the client in one
            // newDevices call.
            List<DeviceDescription> newDevicesAndChannels = DeviceUtil.getDeviceDescriptionsByID(deviceId, vertx);
            DeviceDescription[] devicesArray = new DeviceDescription[newDevicesAndChannels.size()];
            devicesArray = newDevicesAndChannels.toArray(devicesArray);
            client.newDevices(client.getInterfaceID(), devicesArray);
            client.resetRetryCount();
        }
        catch (RpcSerializationException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not parse data from interface: " + client.getInterfaceID(), e);
            }
        }
        catch (RpcIOException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
            }
            client.incRetryCount();
        }
        catch (DeviceNotFoundException e) {
            // A device that cannot be found is logged at debug level, and the retry counter does
            // not change.
            logger.debug("The new included device is again unknown", e);
        }
    }

    private void handleExclude(LegacyBackendClient client, JsonArray data) {
        // Every element of NOTIFICATION_DATA is read as a device ID string, and the IDs go to the
        // client in one deleteDevices call.
        String[] deviceIds = new String[data.size()];
        for (int i = 0; i < deviceIds.length; i++) {
            deviceIds[i] = data.getString(i);
        }
        try {
            client.deleteDevices(client.getInterfaceID(), deviceIds);
            client.resetRetryCount();
        }
        catch (RpcSerializationException e) {
            logger.trace("Could not parse data from interface: " + client.getInterfaceID(), e);
        }
        catch (RpcIOException e) {
            logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
            client.incRetryCount();
        }
    }

    private void handleReinclude(LegacyBackendClient client, JsonArray data) {
        // Same layout as for exclusion: all ID strings are passed in one readdedDevice call.
        String[] devices = new String[data.size()];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = data.getString(i);
        }
        try {
            client.readdedDevice(client.getInterfaceID(), devices);
            client.resetRetryCount();
        }
        catch (RpcSerializationException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not parse data from interface: " + client.getInterfaceID(), e);
            }
        }
        catch (RpcIOException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
            }
            client.incRetryCount();
        }
    }

    private void handleFirmwareUpdateStatusChanged(LegacyBackendClient client, JsonArray deviceIds) {
        // Each element must be a JsonObject holding "device.id". Each device gets its own call
        // with the status argument fixed at 1 and its own try, so one failing device does not stop
        // the loop.
        for (Object jsonObj : deviceIds) {
            JsonObject obj = (JsonObject) jsonObj;
            String id = obj.getString("device.id");
            try {
                client.firmwareUpdateStatusChanged(client.getInterfaceID(), id, 1);
                client.resetRetryCount();
            }
            catch (RpcSerializationException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Could not parse data from interface: " + client.getInterfaceID(), e);
                }
            }
            catch (RpcIOException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Could not reach interface: " + client.getInterfaceID(), e);
                }
                client.incRetryCount();
            }
        }
    }
}
