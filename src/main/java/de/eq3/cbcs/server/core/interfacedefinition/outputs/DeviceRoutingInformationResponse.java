package de.eq3.cbcs.server.core.interfacedefinition.outputs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Routing information of the access point for one device: the next hop and the distance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceRoutingInformationResponse {

    public static final String ENDPOINT = "/rfd/device/routing/information";

    /**
     * SGTIN of the access point that answered.
     */
    public final String accessPointId;

    /**
     * Address (hex) of the device asked for.
     */
    public final String deviceAddress;

    /**
     * Address (hex) of the next hop on the route to the device.
     */
    public final String nextHopAddress;

    /**
     * Number of hops to the device.
     */
    public final int distance;

    @SuppressWarnings("unused")
    private DeviceRoutingInformationResponse() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.deviceAddress = "00AB12";
        this.nextHopAddress = "00AB13";
        this.distance = 1;
    }

    public DeviceRoutingInformationResponse(final String accessPointId, final String deviceAddress, final String nextHopAddress, final int distance) {
        this.accessPointId = accessPointId;
        this.deviceAddress = deviceAddress;
        this.nextHopAddress = nextHopAddress;
        this.distance = distance;
    }

    public String getAccessPointId() {
        return this.accessPointId;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public String getNextHopAddress() {
        return this.nextHopAddress;
    }

    public int getDistance() {
        return this.distance;
    }
}
