package de.eq3.cbcs.server.core.interfacedefinition.endpoints;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request to remove everything the rfd holds for an access point (devices, compound members, persistence).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RFDAccessPointResetRequest {

    public static final String ENDPOINT = "/rfd/access.point/reset/request";

    /**
     * SGTIN of the access point to reset.
     */
    public final String accessPointId;

    /**
     * Whether the device object of the access point itself is kept.
     */
    public final boolean retainAccessPointDevice;

    /**
     * Whether the access point stays in its compound (router) management.
     */
    public final boolean retainAccessPointCompoundMapEntry;

    @SuppressWarnings("unused")
    private RFDAccessPointResetRequest() {
        // for example and JSON (de-)serialisation only
        this.accessPointId = "3014F711A0000000000000000";
        this.retainAccessPointDevice = false;
        this.retainAccessPointCompoundMapEntry = false;
    }

    public RFDAccessPointResetRequest(final String accessPointId, final boolean retainAccessPointDevice, final boolean retainAccessPointCompoundMapEntry) {
        this.accessPointId = accessPointId;
        this.retainAccessPointDevice = retainAccessPointDevice;
        this.retainAccessPointCompoundMapEntry = retainAccessPointCompoundMapEntry;
    }
}
