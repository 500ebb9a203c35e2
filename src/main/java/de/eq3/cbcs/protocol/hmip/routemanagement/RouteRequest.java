package de.eq3.cbcs.protocol.hmip.routemanagement;

/**
 * A destination a route is requested for.
 */
public class RouteRequest {

    private final byte[] address;

    public RouteRequest(byte[] address) {
        this.address = address;
    }

    public byte[] getAddress() {
        return address;
    }
}
