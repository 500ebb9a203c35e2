package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request on "/rfd/access.point/compound.management/remove/request": removes a member from the compound of a primary access point
 * (an active connection of the member is terminated).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointCompoundManagementRemoveRequest {

    /**
     * SGTIN of the compound member (router access point).
     */
    public final String compoundMemberAccessPointId;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private AccessPointCompoundManagementRemoveRequest() {
        // for example and JSON (de-)serialisation only
        this.compoundMemberAccessPointId = "3014F711A0000000000000001";
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public AccessPointCompoundManagementRemoveRequest(final String compoundMemberAccessPointId, final String primaryAccessPointId) {
        this.compoundMemberAccessPointId = compoundMemberAccessPointId;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
