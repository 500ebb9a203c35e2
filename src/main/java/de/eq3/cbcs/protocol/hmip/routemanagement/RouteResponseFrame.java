/*
 * Converts between a list of RouteResponse entries and a payload that holds them back to back.
 * Each entry writes and reads itself. setPayload keeps calling parse at the index the previous
 * entry returned until the payload is used up.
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
 * Answers route requests. Payload: the routes one after the other (see {@link RouteResponse}).
 */
public class RouteResponseFrame extends MacFrame {

    private List<RouteResponse> routeResponses = new ArrayList<>();

    public RouteResponseFrame(RouteManagementHeader header) {
        super(header);
    }

    public List<RouteResponse> getRouteResponses() {
        return routeResponses;
    }

    public void setRouteResponses(List<RouteResponse> routeResponses) {
        this.routeResponses = routeResponses;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        // The buffer is sized to MAX_PAYLOAD_LENGTH, not to the routes, so all routes together
        // must fit in that many bytes.
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        for (RouteResponse response : routeResponses) {
            response.addToBuffer(bb);
        }
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        routeResponses = new ArrayList<>();
        int index = 0;
        // parse either moves at least two bytes forward or throws on a short entry, so the loop
        // ends. A truncated last route fails the whole payload, and an empty payload gives an
        // empty list.
        while (index < payload.length) {
            RouteResponse response = new RouteResponse();
            index = response.parse(payload, index);
            routeResponses.add(response);
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_RM_ROUTE_RESPONSE;
    }
}
