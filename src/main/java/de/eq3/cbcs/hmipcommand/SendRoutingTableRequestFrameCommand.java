package de.eq3.cbcs.hmipcommand;

import de.eq3.cbcs.hmipcommand.internal.TargetInterfaceType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableRequestFrame;

/**
 * Sends a routing table request to a router; the router answers with routing table responses.
 */
public class SendRoutingTableRequestFrameCommand extends SendFrameCommand {

    public SendRoutingTableRequestFrameCommand(RoutingTableRequestFrame frame, ListenerMode sentMode) {
        super(CommunicationAdapterCommandType.SEND_ROUTING_TABLE_REQUEST_FRAME, frame, sentMode, true,
                TargetInterfaceType.ANY);
    }
}
