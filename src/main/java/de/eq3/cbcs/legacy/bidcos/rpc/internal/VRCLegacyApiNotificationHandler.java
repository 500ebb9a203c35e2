package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Sends the key press events of the virtual remote control to every client that registered with init.
 */
public class VRCLegacyApiNotificationHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(VRCLegacyApiNotificationHandler.class);

    private final String accessPointId;
    private final String virtualRemoteControlId;
    private final Vertx vertx;

    public VRCLegacyApiNotificationHandler(String accessPointId, String virtualRemoteControlId, Vertx vertx) {
        this.accessPointId = accessPointId;
        this.virtualRemoteControlId = virtualRemoteControlId;
        this.vertx = vertx;
    }

    /**
     * Sends the value of the channel of the virtual remote control as an event.
     *
     * @throws DeviceNotFoundException
     *             if the channel index is no channel of the virtual remote control
     */
    public void sendEvent(int requestID, int channelIndex, String valueKey, Object value) throws DeviceNotFoundException {
        if (channelIndex < 0) {
            throw new DeviceNotFoundException();
        }
        String address = DeviceUtil.getChannelAddress(virtualRemoteControlId, channelIndex);
        if (logger.isDebugEnabled()) {
            logger.debug("VRC of access point " + accessPointId + ": event " + address + " " + valueKey + "=" + value + " (request " + requestID + ")");
        }
        LocalMap<String, LegacyBackendClient> backendClients = vertx.sharedData().getLocalMap("legacy.clients");
        for (String interfaceId : backendClients.keySet()) {
            JsonObject data = new JsonObject();
            data.put("INTERFACE_ID", interfaceId);
            data.put("NOTIFICATION_TYPE", "SIMPLE_EVENT");
            data.put("device.id", address);
            data.put("device.parameter.name", valueKey);
            data.put("device.parameter.value", value);
            vertx.eventBus().send(LegacyNotificationHandler.getInterfacSpecificLegacyBackendNotificationQueueName(interfaceId), data);
        }
    }
}
