/*
 * Consumes six event bus addresses that end in its own verticle ID and runs one
 * HmipTransactionManager per access point. Transactions and managers live in Vert.x local maps
 * shared by all verticles of the instance, so a message carries only IDs: the transaction ID is
 * looked up in the transaction map and the access point ID in the manager map. Most handlers
 * create the manager on the first message for an access point, and a remove message takes it out
 * of the map and cleans it up. Every handler answers its message: the task response and queueing
 * check handlers fail it in their negative case, and the others reply empty.
 */
package de.eq3.cbcs.server.core.transaction;

import de.eq3.cbcs.server.core.task.ISerializableTaskResponse;
import de.eq3.cbcs.server.core.task.constraint.TargetInterfaceTaskConstraint;
import de.eq3.cbcs.server.core.transaction.constraint.LiveUpdateQueueingConstraint;
import de.eq3.cbcs.server.core.transaction.constraint.PendingConfigConstraintDummyTransaction;
import de.eq3.cbcs.server.core.transaction.constraint.PendingConfigQueueingConstraint;
import de.eq3.cbcs.server.core.vertx.dto.task.TaskResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.DeviceAddressDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.DeviceIdDTO;
import de.eq3.cbcs.server.core.vertx.dto.transaction.TransactionDTO;
import de.eq3.cbcs.transaction.IQueueingConstraint;
import de.eq3.cbcs.transaction.Transaction;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.management.HmipTransactionManager;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.objects.AccessPointDTO;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Runs the transaction managers of the access points assigned to it (see
 * {@link TransactionManagementVerticleRegistry}). Each instance takes a verticle ID n and consumes the
 * addresses "transaction.management.*.n" to which {@link TransactionManagement} sends: queueing of
 * transactions, task responses, triggering and removal of managers, the live update address and the
 * queueing check. The manager of an access point is created with its first message and gets the
 * live update and pending configuration queueing constraints and the target interface execution
 * constraint.
 */
public class TransactionManagementVerticle extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManagementVerticle.class);

    /**
     * getLocalMap returns one map per name, so every place that opens the transaction map must use
     * this exact name.
     */
    static final String SHARED_MAP_TRANSACTIONS = "transaction.management.transaction.map";

    /**
     * All consumer addresses end in this ID, so start must set it before any consumer is
     * registered.
     */
    private int verticleId;

    /**
     * Looked up by the transaction ID in a queue message; transactions that a constraint declines
     * are removed from it here.
     */
    private LocalMap<Integer, Transaction> transactionMap;

    /**
     * Keyed by access point ID; a manager created by one verticle can be seen by every verticle
     * that opens this map name.
     */
    private LocalMap<String, HmipTransactionManager> transactionManagerMap;

    @Override
    @EnsuresCondition("transaction.management.ready")
    public void start() throws Exception {
        super.start();
        // The registry is called first because address() appends verticleId; a consumer registered
        // before this line would listen on an address ending in ".0".
        verticleId = TransactionManagementVerticleRegistry.registerVerticle();
        transactionMap = vertx.sharedData().getLocalMap(SHARED_MAP_TRANSACTIONS);
        transactionManagerMap = vertx.sharedData().getLocalMap(TransactionManagement.SHARED_MAP_TRANSACTION_MANAGERS);

        vertx.eventBus().<JsonObject>consumer(address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_QUEUE_TRANSACTION),
                this::handleQueueTransaction);
        vertx.eventBus().<JsonObject>consumer(address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_TASK_RESPONSE),
                this::handleTaskResponse);
        vertx.eventBus().<JsonObject>consumer(address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_TRIGGER_MANAGER),
                this::handleTrigger);
        vertx.eventBus().<JsonObject>consumer(address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_REMOVE_MANAGER),
                this::handleRemoveManager);
        vertx.eventBus().<JsonObject>consumer(
                address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_SET_LIVE_UPDATE_ADDRESS),
                this::handleLiveUpdateAddress);
        vertx.eventBus().<JsonObject>consumer(address(TransactionManagement.QUEUE_TRANSACTION_MANAGEMENT_CHECK_QUEUEING),
                this::handleQueueingCheck);

        logger.debug("SYSTEM: Transaction management verticle {} started", verticleId);
        Condition.fulfilled(this);
    }

    @Override
    public void stop() throws Exception {
        TransactionManagementVerticleRegistry.unregisterVerticle(verticleId);
        super.stop();
    }

    /**
     * For example, with verticle ID 3 the queue name "q" becomes "q.3".
     */
    private String address(String queue) {
        return queue + "." + verticleId;
    }

    /**
     * Looks the manager up in the shared map and creates it if it is missing. The two queueing
     * constraints and the execution constraint are added before the manager is put into the map,
     * so a lookup in the map returns a manager that already has its constraints.
     */
    private HmipTransactionManager getManager(String accessPointId) {
        HmipTransactionManager manager = transactionManagerMap.get(accessPointId);
        if (manager == null) {
            manager = new HmipTransactionManager(vertx, accessPointId, transactionMap);
            manager.addQueueingConstraint(new LiveUpdateQueueingConstraint(accessPointId));
            manager.addQueueingConstraint(new PendingConfigQueueingConstraint(accessPointId));
            manager.addExecutionConstraint(new TargetInterfaceTaskConstraint());
            transactionManagerMap.put(accessPointId, manager);
            logger.debug("AP {}: Transaction manager created by transaction management verticle {}", accessPointId,
                    verticleId);
        }
        return manager;
    }

    /**
     * A declined transaction is removed from the shared map and never queued, and a missing or
     * non-HmIP transaction is only logged. The sender gets an empty reply in every case, so the
     * reply does not tell a queued transaction from a declined one.
     */
    private void handleQueueTransaction(Message<JsonObject> message) {
        int transactionId = new TransactionDTO(message.body()).getTransactionId();
        Transaction transaction = transactionMap.get(transactionId);
        if (!(transaction instanceof HmipTransaction)) {
            logger.warn("SYSTEM: Transaction {}: Transaction not available. Cannot queue it", transactionId);
        } else {
            String accessPointId = ((HmipTransaction) transaction).getAccessPointId();
            HmipTransactionManager manager = getManager(accessPointId);
            IQueueingConstraint constraint = manager.checkQueueingConstraints(transaction);
            if (constraint != null) {
                logger.debug("AP {}: Transaction {}: Declined by {}", accessPointId, transactionId,
                        constraint.getClass().getSimpleName());
                transactionMap.remove(transactionId);
            } else {
                manager.queueTransaction(transaction);
            }
        }
        message.reply(null);
    }

    /**
     * Hands the deserialised response to the manager of the access point. The message fails with
     * code 0 only if the sender asked for a reply and no task of the manager took the response;
     * otherwise it gets an empty reply.
     */
    private void handleTaskResponse(Message<JsonObject> message) {
        TaskResponseDTO dto = new TaskResponseDTO(message.body());
        ISerializableTaskResponse taskResponse = dto.getTaskResponse();
        boolean taskFound = getManager(dto.getAccessPointId()).processTaskResponse(taskResponse);
        if (!dto.isReplyExpected() || taskFound) {
            message.reply(null);
        } else {
            message.fail(0, "No task found for response of type " + taskResponse.getClass().getSimpleName());
        }
    }

    /**
     * Triggering an access point that has no manager yet creates one first.
     */
    private void handleTrigger(Message<JsonObject> message) {
        getManager(new AccessPointDTO(message.body()).getAccessPointId()).trigger();
        message.reply(null);
    }

    /**
     * The manager is removed rather than just read, so a later message for the same access point
     * creates a new manager through getManager.
     */
    private void handleRemoveManager(Message<JsonObject> message) {
        String accessPointId = new AccessPointDTO(message.body()).getAccessPointId();
        HmipTransactionManager manager = transactionManagerMap.remove(accessPointId);
        if (manager != null) {
            manager.cleanUp();
            logger.debug("AP {}: Transaction manager removed", accessPointId);
        }
        message.reply(null);
    }

    /**
     * Passes the device address to every LiveUpdateQueueingConstraint of the manager; the message
     * is answered even if the manager has no such constraint.
     */
    private void handleLiveUpdateAddress(Message<JsonObject> message) {
        DeviceAddressDTO dto = new DeviceAddressDTO(message.body());
        HmipTransactionManager manager = getManager(dto.getAccessPointId());
        for (IQueueingConstraint constraint : manager.getQueueingConstraints()) {
            if (constraint instanceof LiveUpdateQueueingConstraint) {
                ((LiveUpdateQueueingConstraint) constraint).setLiveUpdateDeviceAddress(dto.getDeviceAddress());
            }
        }
        message.reply(null);
    }

    /**
     * Asks the queueing constraints whether a transaction for the device would be accepted, using
     * a dummy transaction that this method does not queue. It replies empty when no constraint
     * declines and fails with code 1 when one does.
     */
    private void handleQueueingCheck(Message<JsonObject> message) {
        DeviceIdDTO dto = new DeviceIdDTO(message.body());
        HmipTransactionManager manager = getManager(dto.getAccessPointId());
        IQueueingConstraint constraint = manager.checkQueueingConstraints(
                new PendingConfigConstraintDummyTransaction(dto.getAccessPointId(), dto.getDeviceId()));
        if (constraint == null) {
            message.reply(null);
        } else {
            message.fail(1, "Constrained by " + constraint.getClass().getSimpleName());
        }
    }
}
