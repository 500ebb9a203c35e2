/*
 * Marks a route management frame as a routing table request. It adds no fields and no payload
 * handling, so the header alone carries the request.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/**
 * Asks a router for its routing table. No payload.
 */
public class RoutingTableRequestFrame extends MacFrame {

    public RoutingTableRequestFrame(RouteManagementHeader header) {
        super(header);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_REQUEST;
    }
}
