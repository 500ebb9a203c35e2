package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.application.configuration.LinkPartnerAddress;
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
    private static final byte ACCESS_CONTROLLER = (byte) 0x80;
    private static final byte ROUTER = 0x40;
    private static final byte PORTABLE_DEVICE = 0x20;
    private static final byte LISTENER_MODE = 0x0F;

    private LinkPartnerAddress ipDestinationAddress;
    private LinkPartnerAddress nextHopAddress;
    private boolean operationModeValid;
    private byte distance;
    private boolean acessController;
    private boolean router;
    private boolean portableDevice;
    private ListenerMode listenerMode = ListenerMode.PERMANENT_LISTENER;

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
        return acessController;
    }

    public boolean isRouter() {
        return router;
    }

    public boolean isPortableDevice() {
        return portableDevice;
    }

    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    public void setListenerMode(ListenerMode listenerMode) {
        this.listenerMode = listenerMode;
    }

    /** Sets role flags and listener mode from an operation mode byte; an unknown listener mode counts as permanent. */
    public void setOperationMode(byte operationMode) {
        acessController = (operationMode & ACCESS_CONTROLLER) != 0;
        router = (operationMode & ROUTER) != 0;
        portableDevice = (operationMode & PORTABLE_DEVICE) != 0;
        try {
            listenerMode = ListenerMode.getByValue(operationMode & LISTENER_MODE);
        } catch (InvalidEnumValueException e) {
            listenerMode = ListenerMode.PERMANENT_LISTENER;
        }
    }

    public byte getOperationMode() {
        byte mode = listenerMode.getValue();
        mode |= acessController ? ACCESS_CONTROLLER : 0;
        mode |= router ? ROUTER : 0;
        mode |= portableDevice ? PORTABLE_DEVICE : 0;
        return mode;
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
