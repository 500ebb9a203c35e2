/*
 * Holds the backbone route entries that a router reports in a route management response and
 * converts between that list and the payload bytes. getPayload writes every entry, in list order,
 * into one buffer. setPayload replaces the list with the entries that BackboneRouteEntry parses
 * from the payload, using the header's source address.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Route management response of protocol version 1: the route entries of a router in the backbone
 * route entry format (see {@link BackboneRouteEntry#addToBuffer}).
 */
public class RouteManagementResponseFrame extends MacFrame {

    private List<BackboneRouteEntry> backboneRouteEntries = new ArrayList<>();

    public RouteManagementResponseFrame(RouteManagementHeader header) {
        super(header);
    }

    public List<BackboneRouteEntry> getBackboneRouteEntries() {
        return backboneRouteEntries;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // The buffer is sized to the largest payload, not to the entries, so all entries together
        // must fit in MAX_PAYLOAD_LENGTH bytes.
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        for (BackboneRouteEntry entry : backboneRouteEntries) {
            entry.addToBuffer(bb);
        }
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The header's source address goes into the parsing, so the header given at construction
        // is needed here. The list is replaced, so a list obtained earlier from
        // getBackboneRouteEntries no longer follows the frame.
        backboneRouteEntries = BackboneRouteEntry.parseRouteEntries(getHeader().getSource(), payload);
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_ROUTE_MANAGEMENT_RESPONSE;
    }
}
