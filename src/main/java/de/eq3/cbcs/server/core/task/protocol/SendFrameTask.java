package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorUnreachTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TargetInterfaceTask;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;

import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * A task that sends a HmIP frame to a device, over the adapter or over the LAN backbone as the route
 * manager of the access point decides. If the frame asks the device for an answer, the task waits for it
 * after the target interface confirmed the frame; the subclasses evaluate these answers.
 */
public abstract class SendFrameTask extends TargetInterfaceTask {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendFrameTask.class);

    private final SendFrameCommand sendFrameCommand;

    /** The interface the frame is sent on; {@code null} until it is determined. */
    private TargetInterfaceType actualTargetInterface;

    private SendFrameTaskPhase executionPhase;

    public SendFrameTask(SendFrameCommand sendFrameCommand) {
        super(sendFrameCommand);
        this.sendFrameCommand = sendFrameCommand;
    }

    public SendFrameCommand getSendFrameCommand() {
        return sendFrameCommand;
    }

    protected TargetInterfaceType getActualTargetInterface() {
        return actualTargetInterface;
    }

    protected void setActualTargetInterface(TargetInterfaceType actualTargetInterface) {
        this.actualTargetInterface = actualTargetInterface;
    }

    protected SendFrameTaskPhase getExecutionPhase() {
        return executionPhase;
    }

    protected void setExecutionPhase(SendFrameTaskPhase executionPhase) {
        this.executionPhase = executionPhase;
    }

    /**
     * @return {@code true} if the frame may be flooded once after sending it on its known route failed
     */
    protected boolean isFloodingAllowedForKnownRoute() {
        return true;
    }

    /**
     * Determines the interface to send the frame on: the one the command names, else the one of the known
     * route, else the frame is flooded (over the adapter, or over the backbone if the adapter cannot reach
     * such a listener).
     */
    protected void determineActualTargetInterface(ShareableRouteManager routeManager) {
        IHomeMaticIPFrame frame = sendFrameCommand.getFrame();
        TargetInterfaceType requested = sendFrameCommand.getTargetInterfaceType();
        if (requested == TargetInterfaceType.ADAPTER || requested == TargetInterfaceType.BACKBONE) {
            actualTargetInterface = requested;
            executionPhase = SendFrameTaskPhase.KnownRoute;
        } else if (routeManager == null) {
            actualTargetInterface = TargetInterfaceType.ADAPTER;
            executionPhase = SendFrameTaskPhase.KnownRoute;
        } else if (routeManager.isRouteKnown(frame)) {
            actualTargetInterface = routeManager.isReachableByTrxAdapter(frame, sendFrameCommand.getListenerMode())
                    ? TargetInterfaceType.ADAPTER : TargetInterfaceType.BACKBONE;
            executionPhase = SendFrameTaskPhase.KnownRoute;
        } else {
            actualTargetInterface = routeManager.isReachableByTrxAdapter(frame, sendFrameCommand.getListenerMode())
                    ? TargetInterfaceType.ANY : TargetInterfaceType.BACKBONE;
            executionPhase = SendFrameTaskPhase.InitialFloodingTry;
        }
    }

    @Override
    public String getTargetIdentifier(boolean determineTargetInterface) {
        if (determineTargetInterface && actualTargetInterface == null) {
            determineActualTargetInterface(getRouteManager());
        }
        if (actualTargetInterface == TargetInterfaceType.BACKBONE) {
            return BACKBONE_TARGET_PREFIX
                    + ByteArrayUtils.getHexString(sendFrameCommand.getFrame().getHeader().getIpDestination());
        }
        return ADAPTER_TARGET;
    }

    @Override
    protected void executeAsynchronously() {
        if (actualTargetInterface == null) {
            determineActualTargetInterface(getRouteManager());
        }
        if (actualTargetInterface == TargetInterfaceType.BACKBONE) {
            try {
                setTargetCommunicationInProgress(true);
                JsonObject message = new JsonObject().put("accesspoint.id", getAccessPointId())
                        .put("frame.data", ByteArrayUtils.getUsedData(sendFrameCommand.getFrame().getRawFrameData()))
                        .put("task.id", getId());
                getVertx().eventBus().request("rf.out.hmip.backbone", message);
            } catch (InvalidParameterLengthException e) {
                logger.error("AP " + getAccessPointId() + ": Task " + getId() + ": Cannot build the frame", e);
                throw new IllegalStateException(e);
            }
        } else {
            executeAdapterCommand();
        }
    }

    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        if (receivedResponse instanceof TargetSuccessTaskResponse || receivedResponse instanceof TaskRoutedTaskResponse) {
            if (getId() == ((IdentifiedTaskResponse) receivedResponse).getTaskId()) {
                setTargetCommunicationInProgress(false);
                if (isDeviceAnswerExpected()) {
                    // the frame is out; the device's answer finishes the task
                    return new TaskResult(TaskAction.Continue);
                }
                return new TaskResult(TaskAction.Finish,
                        createNotification(BackendNotificationType.RESPONSE_ACK));
            }
        } else if (receivedResponse instanceof ErrorUnreachTaskResponse
                && getId() == ((ErrorUnreachTaskResponse) receivedResponse).getTaskId()
                && executionPhase == SendFrameTaskPhase.KnownRoute && isFloodingAllowedForKnownRoute()
                && sendFrameCommand.getTargetInterfaceType() != TargetInterfaceType.ADAPTER
                && sendFrameCommand.getTargetInterfaceType() != TargetInterfaceType.BACKBONE) {
            ShareableRouteManager routeManager = getRouteManager();
            if (routeManager != null && routeManager.isFloodingAllowed(sendFrameCommand.getFrame())) {
                logger.debug("AP {}: Task {}: Known route failed, flooding the frame once", getAccessPointId(), getId());
                setTargetCommunicationInProgress(false);
                executionPhase = SendFrameTaskPhase.FloodingRetry;
                actualTargetInterface = TargetInterfaceType.ANY;
                setRemainingRetries(1);
                return new TaskResult(TaskAction.Retry);
            }
        }
        return super.evaluateTaskResponse(receivedResponse);
    }

    /**
     * @param description what was received, for the log
     * @param notification the notification for the caller of the transaction, may be {@code null}
     * @return a result that finishes the task
     */
    protected TaskResult createSuccessResult(String description, BaseNotificationDTO notification) {
        logger.trace("AP {}: Task {}: {} received. Finishing task ...", getAccessPointId(), getId(), description);
        setTargetCommunicationInProgress(false);
        return new TaskResult(TaskAction.Finish, notification);
    }

    /**
     * @param deviceId a device ID
     * @return the device or {@code null} if it is not known
     */
    protected IDevice getDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        LocalMap<String, IDevice> devices = getVertx().sharedData().getLocalMap("devicemanagement.hmip.devices");
        return devices.get(deviceId);
    }

    private ShareableRouteManager getRouteManager() {
        LocalMap<String, ShareableRouteManager> routeManagers =
                getVertx().sharedData().getLocalMap("devicemanagement.hmip.accesspoints.route.management");
        return routeManagers.get(getAccessPointId());
    }

    /**
     * @return {@code true} if the device answers the sent frame (the subclass evaluates the answer)
     */
    private boolean isDeviceAnswerExpected() {
        if (!sendFrameCommand.isResponseExpected()) {
            return false;
        }
        IHomeMaticIPFrame frame = sendFrameCommand.getFrame();
        return !(frame.getHeader() instanceof ApplicationHeader)
                || ((ApplicationHeader) frame.getHeader()).isApplicationResponseRequested();
    }
}
