/*
 * Deploys TransactionManagementVerticle on a fresh Vert.x and drives it through
 * TransactionManagement's static calls. The test consumes the radio output address, recording a
 * "radio" step and queuing each frame's task id, and collects backend notifications in a queue.
 * Persistence consumers are registered per test, so each test decides whether persistence replies.
 * Radio tasks are finished by passing a TargetSuccessTaskResponse with the queued id back to
 * processTaskResponse. The recorded steps, notification types and final transaction states then
 * show how the verticle orders, times out and releases transactions.
 */
package de.eq3.cbcs.server.core.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.task.eventbus.SendBackendNotificationTask;
import de.eq3.cbcs.server.core.task.eventbus.SendEventbusMessageTask;
import de.eq3.cbcs.server.core.task.persistence.PersistenceTask;
import de.eq3.cbcs.server.core.task.protocol.ApplicationTaskResponse;
import de.eq3.cbcs.server.core.task.protocol.GenericSendFrameTask;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.transaction.TransactionState;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.HmipTransactionPriority;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs transactions through the deployed transaction management verticle; the test plays the radio
 * adapter on "rf.out.hmip" and the persistence worker on "persistence.hmip".
 */
class TransactionManagementVerticleTest {

    /**
     * Every TransactionManagement call is keyed by this access point id.
     */
    private static final String ACCESS_POINT = "3014F711A0000000000000AA";

    /**
     * Ties transactions to a device; the pending-configuration test gates messages on it.
     */
    private static final String DEVICE = "3014F711A0000000000000D1";

    private Vertx vertx;

    /**
     * Appended from event loop threads and read from the test thread, which a copy-on-write list
     * allows without extra locking.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();

    /**
     * Task ids in the order their frames reach the radio address; answerRadio consumes the oldest
     * one.
     */
    private final BlockingQueue<Integer> radioTaskIds = new LinkedBlockingQueue<>();

    private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

    @BeforeEach
    void deploy() throws Exception {
        // Settings are initialized, with none set, before the verticle is deployed.
        ServiceProperties.init(new Properties());
        vertx = Vertx.vertx();
        // The radio consumer never replies; a task's completion reaches the verticle only through
        // processTaskResponse.
        vertx.eventBus().<JsonObject>consumer("rf.out.hmip", message -> {
            steps.add("radio");
            radioTaskIds.add(new WriterWorkerCommandDTO(message.body()).getTaskId());
        });
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
        vertx.deployVerticle(new TransactionManagementVerticle()).toCompletionStage().toCompletableFuture()
                .get(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void close() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    /**
     * A commit-parameter-setting frame between two 3-byte addresses given in hex; it is the task
     * that reaches the radio address.
     */
    private GenericSendFrameTask createConfigFrameTask() {
        return new GenericSendFrameTask(new SendFrameCommand(HomeMaticIPFrameFactory.createCommitParameterSetting(
                ByteArrayUtils.getBytes("123456"), ByteArrayUtils.getBytes("654321"), false, (byte) 1, (byte) 0),
                ListenerMode.PERMANENT_LISTENER, false));
    }

    /**
     * Waits up to 5 s for the next radio task id and reports success for it; if nothing arrived in
     * time, a null id is passed on.
     */
    private void answerRadio() throws InterruptedException {
        Integer taskId = radioTaskIds.poll(5, TimeUnit.SECONDS);
        TransactionManagement.processTaskResponse(vertx, ACCESS_POINT, new TargetSuccessTaskResponse(taskId));
    }

    private BaseNotificationDTO nextNotification(long seconds) throws InterruptedException {
        JsonObject json = notifications.poll(seconds, TimeUnit.SECONDS);
        BaseNotificationDTO notification = new BaseNotificationDTO();
        notification.init(json);
        return notification;
    }

    @Test
    void runsTasksInOrderAndEndsWithResult() throws Exception {
        // This consumer replies, so the persistence task completes and the transaction can move on
        // to its notification task.
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", message -> {
            steps.add("persistence");
            message.reply("done");
        });
        // Tasks run frame, persistence, notification; request id 7 must come back in the
        // notification.
        HmipTransaction transaction = new HmipTransaction(ACCESS_POINT, HmipTransactionPriority.AS_SOON_AS_POSSIBLE, "test")
                .withRequestId(7)
                .withTask(createConfigFrameTask())
                .withTask(new PersistenceTask(new JsonObject().put("command", "save").getMap()))
                .withTask(new SendBackendNotificationTask(TaskExecutionMode.Mandatory))
                .withDevice(DEVICE);
        TransactionManagement.queueTransaction(vertx, transaction);
        // Persistence may only start after the radio task is answered, which the step list below
        // checks as radio then persistence.
        answerRadio();

        BaseNotificationDTO notification = nextNotification(5);
        assertEquals(BackendNotificationType.RESPONSE_ACK, notification.getNotificationType());
        assertEquals(7, notification.getRequestId());
        assertEquals(List.of("radio", "persistence"), steps);
        // The notification can arrive before the state and task registry are updated, so the test
        // waits 100 ms before checking them.
        Thread.sleep(100);
        assertEquals(TransactionState.Finished, transaction.getState());
        // Once finished, the transaction's first task is no longer found by its id.
        assertNull(TransactionManagement.getTask(vertx, ACCESS_POINT, transaction.getFirstTaskId()));
    }

    @Test
    void unansweredTaskTimesOutAndAbortsTransaction() throws Exception {
        // This consumer never replies, so the first task never completes and the transaction can
        // only end by timeout.
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", message -> steps.add("persistence"));
        HmipTransaction transaction = new HmipTransaction(ACCESS_POINT, HmipTransactionPriority.BACKGROUND, "test")
                .withRequestId(8)
                .withTask(new PersistenceTask(new JsonObject().put("command", "save").getMap()))
                .withTask(new SendEventbusMessageTask(Collections.singletonMap("skipped", true), "test.skipped"))
                .withTask(new SendBackendNotificationTask(TaskExecutionMode.Mandatory));
        // Would record "skipped" if the second task ever sent its message.
        vertx.eventBus().consumer("test.skipped", message -> steps.add("skipped"));
        TransactionManagement.queueTransaction(vertx, transaction);

        // Waits up to 10 s because the notification only comes after the persistence task times
        // out. It must be TIMEOUT for request 8, and the steps show the middle task never ran,
        // while the mandatory notification still went out and the transaction ended Aborted.
        BaseNotificationDTO notification = nextNotification(10);
        assertEquals(BackendNotificationType.TIMEOUT, notification.getNotificationType());
        assertEquals(8, notification.getRequestId());
        Thread.sleep(100);
        assertEquals(List.of("persistence"), steps);
        assertEquals(TransactionState.Aborted, transaction.getState());
    }

    @Test
    void pendingConfigurationHoldsBackUntilFirstTransactionEnds() throws Exception {
        BlockingQueue<String> allowed = new LinkedBlockingQueue<>();
        // Collects the ids of messages that the constraint check lets through.
        vertx.eventBus().<JsonObject>consumer("test.allowed", message -> allowed.add(message.body().getString("id")));
        HmipTransaction transaction = new HmipTransaction(ACCESS_POINT, HmipTransactionPriority.PERMANENT_LISTENER, "test")
                .withTask(createConfigFrameTask())
                .withTask(new SendBackendNotificationTask(TaskExecutionMode.Mandatory))
                .withDevice(DEVICE);
        TransactionManagement.queueTransaction(vertx, transaction);
        // The frame is taken off the radio queue but not answered yet, so the configuration
        // transaction for DEVICE stays open.
        Integer taskId = radioTaskIds.poll(5, TimeUnit.SECONDS);

        // While that transaction is open the message is held back, so nothing arrives within 500
        // ms.
        TransactionManagement.sendVertxMessageIfTransactionsNotConstrained(vertx, ACCESS_POINT, DEVICE, "test.allowed",
                new JsonObject().put("id", "first"));
        assertNull(allowed.poll(500, TimeUnit.MILLISECONDS));

        // Answering the frame ends the transaction, which the RESPONSE_ACK notification confirms.
        // Since poll returns the oldest entry, receiving "second" also shows "first" was not
        // delivered later.
        TransactionManagement.processTaskResponse(vertx, ACCESS_POINT, new TargetSuccessTaskResponse(taskId));
        assertEquals(BackendNotificationType.RESPONSE_ACK, nextNotification(5).getNotificationType());
        TransactionManagement.sendVertxMessageIfTransactionsNotConstrained(vertx, ACCESS_POINT, DEVICE, "test.allowed",
                new JsonObject().put("id", "second"));
        assertEquals("second", allowed.poll(5, TimeUnit.SECONDS));
        assertFalse(transaction.getState() == TransactionState.Initialized);
    }

    @Test
    void responseMatchingNoActiveTaskIsReportedAsNotFound() throws Exception {
        // Completes when persistence receives its command; it never replies, so the transaction
        // stays on that task.
        CompletableFuture<Void> persisting = new CompletableFuture<>();
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", message -> persisting.complete(null));
        TransactionManagement.queueTransaction(vertx,
                new HmipTransaction(ACCESS_POINT, HmipTransactionPriority.BACKGROUND, "test")
                        .withTask(new PersistenceTask(new JsonObject().put("command", "save").getMap())));
        persisting.get(5, TimeUnit.SECONDS);
        CompletableFuture<Boolean> found = new CompletableFuture<>();
        // An application response with arbitrary bytes matches no active task, so the reply
        // handler must see a failed reply.
        TransactionManagement.processTaskResponse(vertx, ACCESS_POINT, new ApplicationTaskResponse(new byte[] { 1, 2, 3 }),
                reply -> found.complete(reply.succeeded()));
        assertTrue(!found.get(5, TimeUnit.SECONDS));
    }
}
