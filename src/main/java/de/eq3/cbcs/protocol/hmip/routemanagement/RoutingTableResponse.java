/*
 * Extends a route entry with routing-table details: a byte of route flags and a signal strength
 * byte. parse and addToBuffer first let RouteResponse handle the shared fields and then handle the
 * two extra bytes, so route data always comes first on the wire.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * One entry of a router's routing table: a route response followed by
 * [1] static route (bit 7) | neighbour (bit 6) | MAC sequence number valid (bit 5), [1] RSSI.
 */
public class RoutingTableResponse extends RouteResponse {

    private static final byte STATIC_ROUTE = (byte) 0x80;
    private static final byte NEIGHBOUR = 0x40;
    private static final byte MAC_SEQUENCE_NUMBER_VALID = 0x20;

    /**
     * These four fields have no setters and only parse fills them, so an entry built locally
     * writes a flag byte of 0x00 and an RSSI of 0.
     */
    private boolean staticRoute;
    private boolean neighbour;
    private boolean macSequenceNumberValid;
    private byte rssi;

    public boolean isStaticRoute() {
        return staticRoute;
    }

    public boolean isNeighbour() {
        return neighbour;
    }

    public boolean isMacSequenceNumberValid() {
        return macSequenceNumberValid;
    }

    public byte getRssi() {
        return rssi;
    }

    @Override
    protected void addToBuffer(ByteBuffer buffer) throws InvalidParameterLengthException {
        super.addToBuffer(buffer);
        buffer.put((byte) ((staticRoute ? STATIC_ROUTE : 0) | (neighbour ? NEIGHBOUR : 0)
                | (macSequenceNumberValid ? MAC_SEQUENCE_NUMBER_VALID : 0)));
        buffer.put(rssi);
    }

    @Override
    protected int parse(byte[] data, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        int next = super.parse(data, index);
        // super.parse checked only its own bytes, so the flag byte and the RSSI byte still have to
        // be confirmed present.
        if (data.length < next + 2) {
            throw new InvalidParameterLengthException("Routing table entry too short");
        }
        // For example, a flag byte of 0xA0 sets staticRoute and macSequenceNumberValid and leaves
        // neighbour false. Bits 4..0 are ignored.
        staticRoute = (data[next] & STATIC_ROUTE) != 0;
        neighbour = (data[next] & NEIGHBOUR) != 0;
        macSequenceNumberValid = (data[next] & MAC_SEQUENCE_NUMBER_VALID) != 0;
        next++;
        rssi = data[next++];
        return next;
    }
}
