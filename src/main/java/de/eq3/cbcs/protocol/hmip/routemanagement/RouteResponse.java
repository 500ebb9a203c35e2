package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
import de.eq3.cbcs.protocol.hmip.backbone.BackboneRouteEntry;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * One route of a route response. Serialized: IP destination address, next hop address (serialized
 * link partner addresses), [1] operation mode valid (bit 7) | distance (bits 3..0),
 * [1] operation mode: access controller (bit 7), router (bit 6), portable device (bit 5), listener mode (bits 3..0).
 */
public class RouteResponse {

    private static final byte OPERATION_MODE_VALID = (byte) 0x80;
    private static final byte DISTANCE = 0x0F;

    private LinkPartnerAddress ipDestinationAddress;
    private LinkPartnerAddress nextHopAddress;
    private boolean operationModeValid;
    private byte distance;
    /** The operation mode (role flags, listener mode), coded as in a backbone route entry. */
    private final BackboneRouteEntry operationMode = new BackboneRouteEntry();

    public RouteResponse() {
        operationMode.setListenerMode(ListenerMode.PERMANENT_LISTENER);
    }

    public LinkPartnerAddress getIpDestinationAddress() {
        return ipDestinationAddress;
    }

    public void setIpDestinationAddress(LinkPartnerAddress ipDestinationAddress) {
        this.ipDestinationAddress = ipDestinationAddress;
    }

    public LinkPartnerAddress getNextHopAddress() {
        return nextHopAddress;
    }

    public void setNextHopAddress(LinkPartnerAddress nextHopAddress) {
        this.nextHopAddress = nextHopAddress;
    }

    public boolean isOperationModeValid() {
        return operationModeValid;
    }

    public void setOperationModeValid(boolean operationModeValid) {
        this.operationModeValid = operationModeValid;
    }

    public byte getDistance() {
        return distance;
    }

    public void setDistance(byte distance) {
        this.distance = distance;
    }

    public boolean isAcessController() {
        return operationMode.isAcessController();
    }

    public boolean isRouter() {
        return operationMode.isRouter();
    }

    public boolean isPortableDevice() {
        return operationMode.isPortableDevice();
    }

    public ListenerMode getListenerMode() {
        return operationMode.getListenerMode();
    }

    public void setListenerMode(ListenerMode listenerMode) {
        operationMode.setListenerMode(listenerMode);
    }

    /** Sets role flags and listener mode from an operation mode byte; an unknown listener mode counts as permanent. */
    public void setOperationMode(byte operationMode) {
        this.operationMode.setOperationMode(operationMode);
    }

    public byte getOperationMode() {
        return operationMode.getOperationMode();
    }

    protected void addToBuffer(ByteBuffer buffer) throws InvalidParameterLengthException {
        buffer.put(ipDestinationAddress.getSerialData());
        buffer.put(nextHopAddress.getSerialData());
        buffer.put((byte) ((operationModeValid ? OPERATION_MODE_VALID : 0) | (distance & DISTANCE)));
        buffer.put(getOperationMode());
    }

    /** Reads the route from {@code data} at {@code index}; returns the next index. */
    protected int parse(byte[] data, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
        ipDestinationAddress = LinkPartnerAddress.parse(data, index);
        int next = index + ipDestinationAddress.getAddress().length;
        nextHopAddress = LinkPartnerAddress.parse(data, next);
        next += nextHopAddress.getAddress().length;
        if (data.length < next + 2) {
            throw new InvalidParameterLengthException("Route response entry too short");
        }
        operationModeValid = (data[next] & OPERATION_MODE_VALID) != 0;
        distance = (byte) (data[next++] & DISTANCE);
        setOperationMode(data[next++]);
        return next;
    }
}
