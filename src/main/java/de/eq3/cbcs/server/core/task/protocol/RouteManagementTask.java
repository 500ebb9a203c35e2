/*
 * Sends a route management frame. When a routing table request is acknowledged,
 * HMIPRouteManagementHandler starts waiting for the table, keyed by destination address, caller id
 * and request id. The task succeeds once a RouteManagementTaskResponse matches this transaction's
 * request and caller ids. Every other response goes to the parent's evaluation.
 */
package de.eq3.cbcs.server.core.task.protocol;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.server.core.framehandling.HMIPRouteManagementHandler;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.task.targetinterface.TaskRoutedTaskResponse;
import de.eq3.cbcs.transaction.task.ITaskResponse;
import de.eq3.cbcs.transaction.task.IdentifiedTaskResponse;
import de.eq3.cbcs.transaction.task.TaskResult;
import de.eq3.cbcs.util.core.ByteArrayUtils;

public class RouteManagementTask extends SendFrameTask {

    /**
     * Constructor.
     */
    public RouteManagementTask(SendFrameCommand sendFrameCommand) {
        super(sendFrameCommand);
    }

    @Override
    public TaskResult evaluateTaskResponse(ITaskResponse receivedResponse) {
        if ((receivedResponse instanceof TargetSuccessTaskResponse)
                || (receivedResponse instanceof TaskRoutedTaskResponse)) {

            // Only acknowledgements for this task's id start the wait, and the parent still
            // decides the result for them.
            if (getId() == ((IdentifiedTaskResponse) receivedResponse).getTaskId()) {
                IHomeMaticIPFrame sentFrame = getSendFrameCommand().getFrame();
                // Other route management frames rely on the parent alone for their
                // acknowledgement.
                if (sentFrame.getFrameType() == HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST) {
                    HMIPRouteManagementHandler.startWaitingForRoutingTable(getAccessPoint(),
                            ByteArrayUtils.getHexString(sentFrame.getHeader().getDestination()),
                            getTransaction().getCallerId(),
                            getTransaction().getRequestId());
                }
            }

        } else if (receivedResponse instanceof RouteManagementTaskResponse) {
            RouteManagementTaskResponse response = (RouteManagementTaskResponse) receivedResponse;
            // Both the request id and the caller id must equal the transaction's, so a routing
            // table answer for another caller or request does not complete this task.
            if ((getTransaction().getRequestId() == response.getMatchedRequestId())
                    && getTransaction().getCallerId().equals(response.getMatchedCallerId())) {
                return createSuccessResult("Routing table response", null);
            }
        }

        return super.evaluateTaskResponse(receivedResponse);
    }

}
