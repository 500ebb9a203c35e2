/*
 * Converts between a list of route requests and a payload of 3-byte addresses placed back to back.
 * getPayload sizes its buffer to exactly three bytes per request, so the backing array is the
 * whole result. setPayload cuts the payload into 3-byte pieces in order.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests routes. Payload: the requested destinations, 3 bytes each.
 */
public class RouteRequestFrame extends MacFrame {

    private static final int ADDRESS_LENGTH = 3;

    private List<RouteRequest> routeRequests = new ArrayList<>();

    public RouteRequestFrame(RouteManagementHeader header) {
        super(header);
    }

    public List<RouteRequest> getRouteRequests() {
        return routeRequests;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteBuffer bb = ByteBuffer.allocate(routeRequests.size() * ADDRESS_LENGTH);
        for (RouteRequest request : routeRequests) {
            // The length is checked before put, because an address of another length would leave
            // zero bytes behind or overflow the exactly sized buffer.
            ByteArrayUtils.validateParameterLength(request.getAddress(), ADDRESS_LENGTH, "Route request address");
            bb.put(request.getAddress());
        }
        return bb.array();
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // A 6-byte payload gives two requests, read at indexes 0 and 3. A 7-byte payload is
        // rejected before any request is read, and an empty payload yields an empty list.
        if (payload.length % ADDRESS_LENGTH != 0) {
            throw new InvalidParameterLengthException("Route requests must be 3 bytes each");
        }
        routeRequests = new ArrayList<>();
        for (int index = 0; index < payload.length; index += ADDRESS_LENGTH) {
            routeRequests.add(new RouteRequest(ByteArrayUtils.readBytes(payload, index, ADDRESS_LENGTH)));
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_RM_ROUTE_REQUEST;
    }
}
