package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.task.targetinterface.ErrorUnreachTaskResponse;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.TaskAction;
import de.eq3.cbcs.transaction.task.TaskResult;

/**
 * A task that uses a route manager to determine the target interface and mangles the hop count.
 */
public class RoutingTask extends SendFrameTask {

    private final TargetInterfaceType sourceInterfaceType;
    /**
     * Captured once, so each target interface decision recomputes the hop limit from the received
     * value instead of decrementing it again.
     */
    private final int originalHopLimit;

    /**
     * Constructor.
     */
    public RoutingTask(SendFrameCommand sendFrameCommand, TargetInterfaceType sourceInterfaceType) {
        super(sendFrameCommand);

        this.sourceInterfaceType = sourceInterfaceType;
        originalHopLimit = sendFrameCommand.getFrame().getHeader().getLocalHopLimit();

        // Plain retries are disabled. The only retry is the backbone anycast retry in
        // evaluateTaskResponse.
        setMaxRetries(0);
    }

    protected TargetInterfaceType getSourceInterfaceType() {
        return sourceInterfaceType;
    }

    protected int getOriginalHopLimit() {
        return originalHopLimit;
    }

    @Override
    protected void determineActualTargetInterface(ShareableRouteManager routeManager) {
        super.determineActualTargetInterface(routeManager);

        IHomeMaticIPFrame frame = getSendFrameCommand().getFrame();
        // Example: an original hop limit of 10 becomes 7 from adapter to adapter, and 9 for any
        // other pair.
        if ((getActualTargetInterface() == TargetInterfaceType.ADAPTER) && (sourceInterfaceType == TargetInterfaceType.ADAPTER)) {
            // From adapter to adapter: decrement the hop limit by three
            frame.getHeader().setLocalHopLimit((byte) (getOriginalHopLimit() - 3));
        } else {
            // Otherwise decrement the hop limit by one
            frame.getHeader().setLocalHopLimit((byte) (getOriginalHopLimit() - 1));
        }
    }

    @Override
    protected boolean isFloodingAllowedForKnownRoute() {
        // Once a route is known, a routed frame is sent along it without flooding.
        return false;
    }

    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        if (receivedResponse instanceof ErrorUnreachTaskResponse) {
            // The phase changes before the retry, so a second unreach failure no longer matches
            // and goes to the base evaluation. Frames from other sources never get this retry.
            if (getExecutionPhase() == SendFrameTaskPhase.InitialFloodingTry) {
                // If the first flooding try of a frame from the backbone failed, try again once, this time to any router
                if (sourceInterfaceType == TargetInterfaceType.BACKBONE) {
                    setExecutionPhase(SendFrameTaskPhase.AdapterFloodingRetry);
                    getSendFrameCommand().getFrame().getHeader().setDestination(MacHeader.ANYCAST_ADDRESS_ANY_ROUTER);
                    // Reset retries
                    getSendFrameCommand().setAdapterAttempts(1);
                    setActualTargetInterface(TargetInterfaceType.ANY);
                    setRemainingRetries(1);
                    return new TaskResult(TaskAction.Retry);
                }
            }
        }

        return super.evaluateTaskResponse(receivedResponse);
    }

}
