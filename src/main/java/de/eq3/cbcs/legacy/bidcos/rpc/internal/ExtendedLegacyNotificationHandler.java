/*
 * Forwards device test results, test states and EMC data frames from the parent notification
 * handler to every live legacy backend as simple events. Each payload is turned into a hex string
 * and sent to each backend's own event bus queue under the parameter names TEST_RESULT, TEST_STATE
 * or EMC_DATA. A test result is also handed to a waiting service request, through a shared map of
 * response queues keyed by request id. That map is only set in start, so handlers must not run
 * before start completes.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.List;

/**
 * Handles the extended notifications (test result, test state and EMC data) and forwards them to the legacy backends.
 */
@WaitForCondition(value = "connector.open")
public class ExtendedLegacyNotificationHandler extends LegacyNotificationHandler {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ExtendedLegacyNotificationHandler.class);

    /**
     * Looked up by service request id; other code that opens the local map of the same name sees
     * the same queues.
     */
    protected LocalMap<Integer, ShareableResponseQueue> serviceQueueMap;

    @Override
    public void start() throws Exception {
        // The parent start runs first so its setup is done before the queue map is attached.
        super.start();

        serviceQueueMap = this.vertx.sharedData().getLocalMap("legacy.service.response.queue");
    }

    @Override
    protected void handleDeviceTestResult(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO, List<String> deadBackends) {
        String dataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());

        // the service request id is 0x8000 plus the first payload byte
        int serviceRequestId = 0x8000 + Integer.parseInt(dataHexString.substring(0, 2), 16);

        // Example: a payload starting with byte 0x12 gives hex "12", so the id is 0x8000 + 18 =
        // 0x8012. An empty payload makes the substring call throw before any backend is notified.
        ShareableResponseQueue responseQueue = this.serviceQueueMap.get(serviceRequestId);
        // A missing queue means no service request is waiting, and the result is only broadcast.
        if (responseQueue != null) {
            try {
                responseQueue.put(message);
            } catch (InterruptedException e) {
                logger.trace("The response could not be added to the queue", e);
                // Restores the interrupt flag that the blocking put cleared, so callers further up
                // can still see it.
                Thread.currentThread().interrupt();
            }
        }

        // The backend notification is sent whether or not a queue took the message.
        notifyValueEvent(deviceTestResultNotificationDTO, deadBackends, "TEST_RESULT", dataHexString);
    }

    @Override
    protected void handleDeviceTestState(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO, List<String> deadBackends) {
        String dataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());

        notifyValueEvent(deviceTestResultNotificationDTO, deadBackends, "TEST_STATE", dataHexString);
    }

    @Override
    protected void handleDeviceEmcDataEvent(JsonObject message, DeviceRawApplicationFrameNotificationDTO deviceEmcDataEventNotificationDTO, List<String> deadBackends) {
        String dataHexString = ByteArrayUtils.getHexString(deviceEmcDataEventNotificationDTO.getApplicationFramePayloadRaw());

        notifyValueEvent(deviceEmcDataEventNotificationDTO, deadBackends, "EMC_DATA", dataHexString);
    }

    private void notifyValueEvent(DeviceRawApplicationFrameNotificationDTO notificationDTO, List<String> deadBackends, String identifier, String dataHexString) {
        // Dead clients are not removed here; their ids are appended to the caller's deadBackends
        // list and skipped.
        for (String interfaceID : this.backendClients.keySet()) {
            LegacyBackendClient client = this.backendClients.get(interfaceID);
            if (isClientDead(client)) {
                deadBackends.add(interfaceID);
                continue;
            }

            JsonObject data = new JsonObject();
            data.put("INTERFACE_ID", interfaceID);
            data.put("NOTIFICATION_TYPE", "SIMPLE_EVENT");
            // The event is reported on channel 0 of the device.
            data.put("device.id", DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), 0));
            data.put("device.parameter.name", identifier);
            data.put("device.parameter.value", dataHexString);
            this.vertx.eventBus().request(getInterfacSpecificLegacyBackendNotificationQueueName(interfaceID), data);
        }
    }
}
