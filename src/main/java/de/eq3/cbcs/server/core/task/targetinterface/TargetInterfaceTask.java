package de.eq3.cbcs.server.core.task.targetinterface;

import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.server.core.task.common.NotificationTaskResponse;
import de.eq3.cbcs.server.core.task.common.TimeoutTaskResponse;
import de.eq3.cbcs.server.core.task.constraint.IConstrainedTargetTask;
import de.eq3.cbcs.server.core.transaction.TaskTimeoutHandler;
import de.eq3.cbcs.server.core.transaction.constraint.ILiveUpdateConstrainedTask;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTOFactory;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.transaction.hmip.task.AbstractTimeoutHandler;
import de.eq3.cbcs.transaction.hmip.task.AsynchronousHmipTask;
import de.eq3.cbcs.transaction.hmip.task.IErrorTaskResponse;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceNotificationDTO;

/**
 * A task targeting the command of one specific target interface.
 *
 */
public abstract class TargetInterfaceTask extends AsynchronousHmipTask implements ILiveUpdateConstrainedTask, IConstrainedTargetTask {

    /** Default logger for this class. */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TargetInterfaceTask.class);


    /** The target Identifier for the Adapter. */
    protected static final String ADAPTER_TARGET = "ADAPTER";

    /** The prefix of the target identifier for the Backbones. */
    protected static final String BACKBONE_TARGET_PREFIX = "BACKBONE_";

    /** If this Option is set, transactions that were directed to a unreachable device will be discarded. */
    private final boolean DISCARD_TRANSACTIONS_IF_UNREACHABLE;

    /** The command of this task. */
    private final ICommand command;

    /** The maximum numbers of retries of this task. */
    private int maxRetries = Integer.MAX_VALUE;

    /** Indicates that this task is waiting for a target communication response. */
    private boolean targetCommunicationInProgress = false;

    /**
     * Constructor.
     *
     * @param command the command the task is operating on
     */
    public TargetInterfaceTask(ICommand command) {
        this.command = command;
        // Read once per task at construction and defaults to false when the property is absent.
        this.DISCARD_TRANSACTIONS_IF_UNREACHABLE =
                ServiceProperties.getBool("Transaction.DiscardIfUnreachable", false);
    }

    /**
     * @return the command
     */
    public ICommand getCommand() {
        return command;
    }

    /**
     * @return the targetCommunicationInProgress
     */
    @Override
    public boolean isTargetCommunicationInProgress() {
        return targetCommunicationInProgress;
    }

    /**
     * @param targetCommunicationInProgress the targetCommunicationInProgress to set
     */
    protected synchronized void setTargetCommunicationInProgress(boolean targetCommunicationInProgress) {
        this.targetCommunicationInProgress = targetCommunicationInProgress;
    }

    /**
     * @return the maxRetries
     */
    protected int getMaxRetries() {
        return maxRetries;
    }

    /**
     * @param maxRetries the maxRetries to set
     */
    protected void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public long getTimeout() {
        return command.getTimeoutInMilliseconds();
    }

    @Override
    public boolean isAllowedDuringLiveUpdate(byte[] updatingDeviceAddress) {
        return command.isAllowedDuringLiveUpdate(updatingDeviceAddress);
    }

    @Override
    public AbstractTimeoutHandler getTimeoutHandler() {
        return new TaskTimeoutHandler(getVertx(), getAccessPointId(), getId());
    }

    /**
     * Forwards the command of this task to the writer worker of the related access point.
     */
    protected void executeAdapterCommand() {
        // Set before dispatch. It stays true until a response for this task id clears it, and the
        // timeout log uses it to tell whether a low level ACK arrived.
        setTargetCommunicationInProgress(true);
        HmipCommandDTO hmipCommandDTO = HmipCommandDTOFactory.createDTO(command);
        WriterWorkerCommandDTO writerWorkerCommandDTO =
                new WriterWorkerCommandDTO(getAccessPointId(), getId(), hmipCommandDTO);

        // Fire-and-forget request to the writer worker. The outcome comes back later as a task
        // response passed to evaluateTaskResponse, keyed by the task id in the DTO.
        getVertx().eventBus().request("rf.out.hmip", writerWorkerCommandDTO.toJson());
    }

    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        if (receivedResponse instanceof TaskUnreachTaskResponse) {
            TaskUnreachTaskResponse replyForUnreachableDevice = (TaskUnreachTaskResponse) receivedResponse;
            // Unreach responses for other tasks are not handled here and fall through to the base
            // evaluation.
            if (getId() == replyForUnreachableDevice.getTaskId()) {
                setTargetCommunicationInProgress(false);

                // check if retry is possible
                return getRetryTaskActionIfPossible(replyForUnreachableDevice.getMaxRetries(),
                        replyForUnreachableDevice.getNotificationType(), replyForUnreachableDevice.isSetDeviceToUnreach());
            }
        } else if (receivedResponse instanceof TargetSuccessTaskResponse) {
            TargetSuccessTaskResponse adapterResponse = (TargetSuccessTaskResponse) receivedResponse;
            if (getId() == adapterResponse.getTaskId()) {
                setTargetCommunicationInProgress(false);
                // create notification DTO and finish
                return new TaskResult(TaskAction.Finish, createNotification(BackendNotificationType.RESPONSE_ACK));
            }
        } else if (receivedResponse instanceof TaskRoutedTaskResponse) {
            // A ROUTED answer from the adapter always aborts with a NAK. No task id check is made
            // here.
            logger.warn("AP {}: Task {}: Received ROUTED from adapter for {} => invalid result. Abort transaction ...", getAccessPointId(),
                    getId(), getCommand().toString());
            setTargetCommunicationInProgress(false);
            // create notification DTO and abort, using a normal NAK notification
            return new TaskResult(TaskAction.AbortTransaction, createNotification(BackendNotificationType.RESPONSE_NAK));
        } else if (receivedResponse instanceof IErrorTaskResponse && receivedResponse instanceof IdentifiedTaskResponse) {
            IdentifiedTaskResponse replyForBackboneTask = (IdentifiedTaskResponse) receivedResponse;
            if (getId() == replyForBackboneTask.getTaskId()) {
                setTargetCommunicationInProgress(false);

                // The related transactions are discarded only when the property is enabled and the
                // unreach error is not temporary. Every other identified error aborts the
                // transaction.
                if (DISCARD_TRANSACTIONS_IF_UNREACHABLE) {
                    // if the device is permanently unreachable, don't process any other task for this device.
                    if (receivedResponse instanceof ErrorUnreachTaskResponse
                            && !((ErrorUnreachTaskResponse) receivedResponse).isTemporaryError()) {
                        // create notification DTO and discard related transactions
                        return new TaskResult(TaskAction.DiscardRelatedTransactions,
                                getNotificationDtoFromTaskResponse(replyForBackboneTask));
                    }
                }
                // create notification DTO and abort
                return new TaskResult(TaskAction.AbortTransaction, getNotificationDtoFromTaskResponse(replyForBackboneTask));
            }
        } else if (receivedResponse instanceof TimeoutTaskResponse) {
            // The flag must be read before it is cleared below; otherwise the log could never
            // report that no low level ACK arrived.
            String commString = "no low level ACK yet";
            if (!isTargetCommunicationInProgress()) {
                commString = "low level ACK received";
            }
            setTargetCommunicationInProgress(false);

            TimeoutTaskResponse timeoutResponse = (TimeoutTaskResponse) receivedResponse;


            // one timeout leads to this task to be aborted
            if (getId() == timeoutResponse.getTaskId()) {
                logger.debug("AP {}: Task {}: Task timeout occurred for command {} ({}). Aborting transaction ...", getAccessPointId(),
                        getId(), getCommand().getCommunicationAdapterCommandType(), commString);
                // A timeout never retries; it always aborts the transaction.
                return new TaskResult(TaskAction.AbortTransaction, createNotification(BackendNotificationType.TIMEOUT));
            }
        }


        return super.evaluateTaskResponse(receivedResponse);

    }

    /**
     * Creates a NotificationDTO of the given IdentifiedTaskResponse. NOTE: For an unreach response concerning a single
     * device, this function also sets that device to unreachable.
     *
     * @param taskResponse Task response to map.
     *
     * @return Notification DTO.
     */
    protected BaseNotificationDTO getNotificationDtoFromTaskResponse(IdentifiedTaskResponse taskResponse) {
        // Mapping
        BackendNotificationType notificationType = BackendNotificationType.RESPONSE_NAK;
        // Null means no device-specific notification was built; it is then replaced by an access
        // point notification below.
        BaseNotificationDTO notificationDTO = null;

        if (taskResponse instanceof NotificationTaskResponse) {
            NotificationTaskResponse replyForUnreachableDevice = (NotificationTaskResponse) taskResponse;
            // A response without a notification type keeps the NAK default.
            if (replyForUnreachableDevice.getNotificationType() != null) {
                notificationType = replyForUnreachableDevice.getNotificationType();
            }
            // if this response is for a single device
            if (taskResponse instanceof ErrorUnreachTaskResponse && this.getTransaction().isSingleAffectedDevice()) {
                // -> set related device to unreachable
                String affectedDeviceId = this.getTransaction().getSingleAffectedDevice();
                // Side effect: the device is set unreachable only for an ErrorUnreachTaskResponse
                // whose transaction has exactly one affected device.
                VertxNotificationUtil.setDeviceToUnreach(getVertx(), getAccessPointId(), affectedDeviceId);

                notificationDTO = createNotification(notificationType, affectedDeviceId);
            }
        }

        // Create dto if non existing
        if (notificationDTO == null) {
            notificationDTO = createNotification(notificationType);
        }

        return notificationDTO;
    }

    /**
     * Checks if a retry is allowed and possible and if so sets the task action accordingly. If no retry is possible and
     * requested, the responsible device is set to unreachable.
     *
     * @param maxRetries How often a command can be retried by an TargetInterfaceTask
     * @param notificationType The notification type that should be returned to external caller
     * @param setToUnreach true if the end device should be set to unreachable after the retries.
     *
     * @return Appropriate TaskAction.
     */
    protected TaskResult getRetryTaskActionIfPossible(int maxRetries, BackendNotificationType notificationType, boolean setToUnreach) {
        // first if-and-set
        if (getRemainingRetries() == -1) {
            // retries not set yet: take the minimum of this task's maximum and the given maximum.
            int bestNumberOfRetries = Math.min(this.getMaxRetries(), maxRetries);
            // -1 marks the retry count as unset, so it is fixed once, on the first unreach
            // response. With the default maxRetries of Integer.MAX_VALUE and a response allowing
            // 3, the count becomes 3.
            setRemainingRetries(bestNumberOfRetries);

        }

        // This method never decrements the count. It returns Retry, without a notification, for as
        // long as the count stays above zero.
        if (getRemainingRetries() > 0) {
            return new TaskResult(TaskAction.Retry);
        }

        logger.debug("AP {}: Task {}: Maximum number of retries reached for command {}. Aborting transaction ...", getAccessPointId(),
                getId(), getCommand().getCommunicationAdapterCommandType());
        // create notification DTO and finish

        // target device seems to be not reachable at all
        if (setToUnreach && this.getTransaction().isSingleAffectedDevice()) {
            // -> set related device to unreachable
            VertxNotificationUtil.setDeviceToUnreach(getVertx(), getAccessPointId(), this.getTransaction().getSingleAffectedDevice());

            // Discarding also requires the property. Otherwise the code falls through to a plain
            // abort carrying the given notification type.
            if (DISCARD_TRANSACTIONS_IF_UNREACHABLE) {

                // Finish task with result DISCARD to disable the transaction if DISCARD_TRANSACTIONS_IF_UNREACHABLE = true
                return new TaskResult(TaskAction.DiscardRelatedTransactions, createNotification(notificationType));
            }
        }

        return new TaskResult(TaskAction.AbortTransaction, createNotification(notificationType));
    }

    /**
     * Creates a simple notification from the current task.
     *
     * @param notificationType Notification type.
     *
     * @return created "Response" dto.
     */
    protected BaseNotificationDTO createNotification(BackendNotificationType notificationType) {
        // The caller and request IDs come from the transaction, so the notification can be matched
        // to the request that started it.
        return new AccessPointNotificationDTO(getAccessPointId(), this.getTransaction().getCallerId(), this.getTransaction().getRequestId(),
                notificationType);
    }

    /**
     * Creates a simple device notification from the current task.
     *
     * @param notificationType Notification type.
     * @param deviceId The device address for which we create the notification object.
     *
     * @return created "Response" dto.
     */
    protected BaseNotificationDTO createNotification(BackendNotificationType notificationType, String deviceId) {
        // Same as the access point variant, but tied to the given device ID.
        return new DeviceNotificationDTO(getAccessPointId(), deviceId, this.getTransaction().getCallerId(), this.getTransaction().getRequestId(),
                notificationType);
    }
}
