package de.eq3.cbcs.server.core.transaction;

import com.codahale.metrics.Gauge;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.transaction.constraint.LiveUpdateQueueingConstraint;
import de.eq3.cbcs.server.core.vertx.dto.task.TaskResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.DeviceAddressDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.DeviceIdDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.TransactionDTO;
import de.eq3.cbcs.transaction.IQueueingConstraint;
import de.eq3.cbcs.transaction.IdGenerator;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.management.HmipTransactionManager;
import de.eq3.cbcs.transaction.hmip.monitoring.TransactionMonitoring;
import de.eq3.cbcs.transaction.hmip.task.HmipTask;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The management class for objects of the transaction domain model. It sends requests to the transaction
 * management verticles over the event bus and gives access to the shared transaction and manager maps.
 * It allows transaction queueing and forwarding of received task responses.
 */
public abstract class TransactionManagement {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManagement.class);

    /**
     * Each queue name is only a prefix. Requests go to prefix + "." + a verticle ID derived from
     * the AP's SGTIN, so every message for one AP reaches the same transaction management
     * verticle.
     */
    static final String QUEUE_TRANSACTION_MANAGEMENT_REMOVE_MANAGER = "transaction.management.manager.remove";
    static final String QUEUE_TRANSACTION_MANAGEMENT_SET_LIVE_UPDATE_ADDRESS = "transaction.management.manager.liveupdate.address";
    static final String QUEUE_TRANSACTION_MANAGEMENT_CHECK_QUEUEING = "transaction.management.transaction.queueing.check";
    static final String QUEUE_TRANSACTION_MANAGEMENT_QUEUE_TRANSACTION = "transaction.management.transaction.queue";
    static final String QUEUE_TRANSACTION_MANAGEMENT_TRIGGER_MANAGER = "transaction.management.manager.trigger";
    static final String QUEUE_TRANSACTION_MANAGEMENT_TASK_RESPONSE = "transaction.management.task.response";
    static final String SHARED_MAP_TRANSACTION_MANAGERS = "transaction.management.transaction.manager.map";

    /*
     * Monitoring.
     */
    private static final String METRIC_TRANSACTION_MAP_SIZE = "global-transaction-map-size";
    /**
     * Static and created at most once. It keeps reporting the size of the map from the first Vertx
     * instance that called getTransactionMap while monitoring was enabled.
     */
    private static Gauge<Integer> transactionMapSizeMetric = null;

    /**
     * Removes the given transaction manager assigned to the AP.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     */
    public static void removeTransactionManager(Vertx vertx, String accessPointId) {
        // Only the AP ID is filled in; the receiving verticle needs nothing else to find the
        // manager.
        AccessPointDTO accessPointDTO = new AccessPointDTO(accessPointId, null, null);
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        // No reply handler is given, so a failed or unanswered request goes unnoticed here.
        vertx.eventBus().request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_REMOVE_MANAGER + "."
                                         + verticleId, accessPointDTO.toJson());
    }

    /**
     * Triggers a transaction manager assigned to the AP to check for queued transactions.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     */
    public static void triggerTransactionManager(Vertx vertx, String accessPointId) {
        AccessPointDTO accessPointDTO = new AccessPointDTO(accessPointId, null, null);
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        vertx.eventBus().request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_TRIGGER_MANAGER + "."
                                         + verticleId, accessPointDTO.toJson());
    }

    /**
     * Checks whether the given task combination is allowed by the AP and device specific queueing constraints.
     * If a task is allowed an event bus message is directed to the given address with the given payload
     * to trigger the task.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     * @param deviceId The device which is targeted by the task to be triggered.
     * @param eventBusAddress The address to send an event bus message to.
     * @param eventBusPayload The payload of the event bus message to be sent.
     */
    public static void sendVertxMessageIfTransactionsNotConstrained(Vertx vertx, String accessPointId,
                                                                    String deviceId, String eventBusAddress, JsonObject eventBusPayload) {
        DeviceIdDTO deviceIdDTO = new DeviceIdDTO(accessPointId, deviceId);
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        // A successful reply means the device is not constrained. A failed reply or a timeout
        // drops the payload without any further notice.
        vertx.eventBus().request(QUEUE_TRANSACTION_MANAGEMENT_CHECK_QUEUEING + "." + verticleId,
                deviceIdDTO.toJson(), new Handler<AsyncResult<Message<String>>>() {

                    @Override
                    public void handle(AsyncResult<Message<String>> event) {
                        if (event.succeeded()) {
                            // Sent from the reply callback, so it happens asynchronously after
                            // this method has returned.
                            vertx.eventBus().request(eventBusAddress, eventBusPayload);
                        }
                    }
                });
    }

    /**
     * Queues a transaction for later processing.
     *
     * @param vertx A vertx.
     * @param transaction The transaction to be queued.
     */
    public static void queueTransaction(Vertx vertx, HmipTransaction transaction) {
        // More than 99 tasks are rejected before the shared map is touched, so nothing is stored
        // or sent. Exactly 99 tasks are still accepted.
        if (transaction.getTasks().size() > 99) {
            logger.error("AP {}: Transaction {}: Too many tasks ({}, maximum is {})). Cannot queue new transaction",
                    transaction.getAccessPointId(), transaction.getId(), transaction.getTasks().size(),
                    99);
            return;
        }

        /*
         * A transaction ID may only exist once in the map.
         */
        Transaction existingValue = getTransactionMap(vertx).putIfAbsent(transaction.getId(), transaction);
        // On a duplicate ID the transaction already in the map is kept unchanged, and the new one
        // is neither stored nor sent to a verticle.
        if (existingValue != null) {
            logger.error("AP {}: Transaction ID {} already exists in map. Cannot queue new transaction",
                    transaction.getAccessPointId(), transaction.getId());
            return;
        }

        /*
         * Only the transaction ID is sent; the transaction itself stays in the shared map.
         */
        TransactionDTO dto = new TransactionDTO(transaction.getId());
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(transaction.getAccessPointId());
        vertx.eventBus().request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_QUEUE_TRANSACTION + "."
                                         + verticleId, dto.toJson());
    }

    /**
     * Indicates that there is no live update in progress.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     */
    public static void setNoLiveUpdateInProgress(Vertx vertx, String accessPointId) {
        // An empty address is how "no live update" is expressed. LiveUpdateQueueingConstraint
        // treats a zero-length address as not in progress.
        DeviceAddressDTO dto = new DeviceAddressDTO(accessPointId, new byte[0]);
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        vertx.eventBus()
                .request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_SET_LIVE_UPDATE_ADDRESS + "."
                        + verticleId, dto.toJson());
    }

    /**
     * Indicates that there is a live update in progress.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     * @param liveUpdateDeviceAddress The device address of the device for which a live update is in progress.
     */
    public static void setLiveUpdateInProgress(Vertx vertx, String accessPointId, byte[] liveUpdateDeviceAddress) {
        // Passing an empty array here has the same meaning as setNoLiveUpdateInProgress.
        DeviceAddressDTO dto = new DeviceAddressDTO(accessPointId, liveUpdateDeviceAddress);
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        vertx.eventBus()
                .request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_SET_LIVE_UPDATE_ADDRESS + "."
                        + verticleId, dto.toJson());
    }

    /**
     * Checks whether a live update is in progress.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     *
     * @return {@code true} if a live update is in progress. Otherwise, {@code false}.
     */
    public static boolean isLiveUpdateInProgress(Vertx vertx, String accessPointId) {
        // Reads the shared manager map directly instead of going through the event bus. Because
        // the set methods send asynchronous requests, a call made right after
        // setLiveUpdateInProgress may still return false.
        HmipTransactionManager transactionManager = getManager(vertx, accessPointId);
        if (transactionManager != null) {
            // Only the first LiveUpdateQueueingConstraint found is consulted. If there is no
            // manager or no such constraint, the result is false.
            for (IQueueingConstraint constraint : transactionManager.getQueueingConstraints()) {
                if (constraint instanceof LiveUpdateQueueingConstraint) {
                    return ((LiveUpdateQueueingConstraint)constraint).isLiveUpdateInProgress();
                }
            }
        }
        return false;
    }

    /**
     * Gets a task that is queued for processing.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's SGTIN.
     * @param taskId The task ID.
     *
     * @return The task with the specified ID or {@code null} if the task does not exist.
     */
    public static HmipTask getTask(Vertx vertx, String accessPointId, int taskId) {
        // A task ID encodes the ID of its transaction; IdGenerator decides whether a number is a
        // task ID and extracts the transaction ID from it.
        if (IdGenerator.isTaskId(taskId)) {
            int transactionId = IdGenerator.getTransactionIdFromTaskId(taskId);
            // The cast relies on the map holding HmipTransaction objects; queueTransaction stores
            // only those.
            HmipTransaction transaction = (HmipTransaction) getTransactionMap(vertx).get(transactionId);
            if (transaction != null) {
                return transaction.getTask(taskId);
            } else {
                logger.trace("AP {}: Task {}: No transaction with ID {} was found", accessPointId, taskId,
                        transactionId);
                return null;
            }
        } else {
            logger.error("AP {}: The given number {} is not a task ID", accessPointId, taskId);
            return null;
        }
    }

    /**
     * Processes a task response from an AP by sending it to the responsible transaction management verticle.
     *
     * @param vertx A vertx.
     * @param accessPointId The ID of the AP which provided the response.
     * @param taskResponse The task response to be processed.
     */
    public static void processTaskResponse(Vertx vertx, String accessPointId, ISerializableTaskResponse taskResponse) {
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        vertx.eventBus().request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_TASK_RESPONSE + "."
                + verticleId, new TaskResponseDTO(accessPointId, taskResponse).toJson());
    }

    /**
     * Processes a task response from an AP by sending it to the responsible transaction management verticle,
     * expecting a reply.
     *
     * @param vertx A vertx.
     * @param accessPointId The ID of the AP which provided the response.
     * @param taskResponse The task response to be processed.
     * @param replyHandler A handler to proceed after the response has been processed.
     */
    public static void processTaskResponse(Vertx vertx, String accessPointId, ISerializableTaskResponse taskResponse,
                                           Handler<AsyncResult<Message<Void>>> replyHandler) {
        // withReplyExpected marks the DTO so the verticle answers, and replyHandler receives that
        // answer or the failure.
        int verticleId = TransactionManagementVerticleRegistry.getVerticleIdFromSgtin(accessPointId);
        vertx.eventBus().request(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_TASK_RESPONSE + "."
                        + verticleId, new TaskResponseDTO(accessPointId, taskResponse).withReplyExpected().toJson(),
                replyHandler);
    }

    /**
     * Cleans up the transaction management.
     *
     * @param vertx A vertx.
     */
    public static void cleanUp(Vertx vertx) {
        logger.info("SYSTEM: Cleaning up transaction management ...");
        TransactionManagementVerticleRegistry.reset();
        LocalMap<String, HmipTransactionManager> transactionManagerMap =
                vertx.sharedData().getLocalMap(SHARED_MAP_TRANSACTION_MANAGERS);
        // Each manager is cleaned up before its entry is removed from the shared map.
        for (String accessPointId : transactionManagerMap.keySet()) {
            HmipTransactionManager transactionManager = transactionManagerMap.get(accessPointId);
            transactionManager.cleanUp();
            transactionManagerMap.remove(accessPointId);
        }
        logger.info("SYSTEM: Transaction management cleaned up");
    }

    /**
     * Returns the map containing the transactions.
     *
     * @param vertx A vertx.
     *
     * @return the map
     */
    private static LocalMap<Integer, Transaction> getTransactionMap(Vertx vertx) {
        // The map is looked up by name on every call, so all callers on the same Vertx instance
        // share one map.
        LocalMap<Integer, Transaction> transactionMap =
                vertx.sharedData().getLocalMap("transaction.management.transaction.map");

        // The gauge is registered only on the first call after monitoring has become enabled;
        // later calls skip registration.
        if (transactionMapSizeMetric == null && TransactionMonitoring.isEnabled()) {
            transactionMapSizeMetric = new Gauge<Integer>() {

                @Override
                public Integer getValue() {
                    return transactionMap.size();
                }
            };
            TransactionMonitoring.getMetricRegistry().register(METRIC_TRANSACTION_MAP_SIZE,
                    transactionMapSizeMetric);
        }

        return transactionMap;
    }

    /**
     * Returns the transaction manager for an AP.
     *
     * @param vertx A vertx.
     * @param accessPointId The AP's ID.
     * @return The transaction manager.
     */
    private static HmipTransactionManager getManager(Vertx vertx, String accessPointId) {
        LocalMap<String, HmipTransactionManager> transactionManagerMap =
                vertx.sharedData().getLocalMap(TransactionManagement.SHARED_MAP_TRANSACTION_MANAGERS);
        // Returns null when no manager is registered for the AP.
        return transactionManagerMap.get(accessPointId);
    }
}
