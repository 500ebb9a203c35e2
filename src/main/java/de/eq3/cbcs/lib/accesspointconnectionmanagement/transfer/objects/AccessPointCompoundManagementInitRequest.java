package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request on "/rfd/access.point/compound.management/init/request": creates the compound information of a primary
 * access point (sent for each access point loaded from persistence).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointCompoundManagementInitRequest {

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private AccessPointCompoundManagementInitRequest() {
        // for example and JSON (de-)serialisation only
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public AccessPointCompoundManagementInitRequest(final String primaryAccessPointId) {
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
