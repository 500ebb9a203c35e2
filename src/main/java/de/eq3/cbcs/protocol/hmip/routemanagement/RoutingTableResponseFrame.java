/*
 * Converts between one part of a router's routing table and its payload: a flag byte saying
 * whether this part is the last one, then RoutingTableResponse entries back to back. setPayload
 * reads the flag and then parses entries from index 1 until the payload is used up. getPayload
 * writes the flag first and then each entry.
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
 * A part of a router's routing table. Payload: [1] last frame (bit 7), then the entries
 * one after the other (see {@link RoutingTableResponse}).
 */
public class RoutingTableResponseFrame extends MacFrame {

    private static final byte LAST_FRAME = (byte) 0x80;

    /**
     * There is no setter and only setPayload changes this, so a locally built frame always sends a
     * flag byte of 0x00.
     */
    private boolean lastFrame;
    private List<RoutingTableResponse> routeResponses = new ArrayList<>();

    public RoutingTableResponseFrame(RouteManagementHeader header) {
        super(header);
    }

    public boolean isLastFrame() {
        return lastFrame;
    }

    public List<RoutingTableResponse> getRouteResponses() {
        return routeResponses;
    }

    @Override
    public byte[] getPayload() throws InvalidParameterLengthException {
        ByteBuffer bb = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);
        bb.put(lastFrame ? LAST_FRAME : 0);
        for (RoutingTableResponse response : routeResponses) {
            response.addToBuffer(bb);
        }
        return ByteArrayUtils.getUsedData(bb);
    }

    @Override
    public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
        // The flag byte at index 0 is read right after this, so that byte must be present. A
        // payload of only 0x80 gives lastFrame true and no entries.
        requireLength(payload, 1);
        lastFrame = (payload[0] & LAST_FRAME) != 0;
        routeResponses = new ArrayList<>();
        int index = 1;
        while (index < payload.length) {
            RoutingTableResponse response = new RoutingTableResponse();
            index = response.parse(payload, index);
            routeResponses.add(response);
        }
    }

    @Override
    public HomeMaticIPFrameType getFrameType() {
        return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE;
    }
}
