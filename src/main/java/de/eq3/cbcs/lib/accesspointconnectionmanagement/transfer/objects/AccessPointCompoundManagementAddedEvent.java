package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Published on "/rfd/access.point/compound.management/added/event" after a member joined a compound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointCompoundManagementAddedEvent {

    /**
     * SGTIN of the compound member (router access point).
     */
    public final String compoundMemberAccessPointId;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private AccessPointCompoundManagementAddedEvent() {
        // for example and JSON (de-)serialisation only
        this.compoundMemberAccessPointId = "3014F711A0000000000000001";
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public AccessPointCompoundManagementAddedEvent(final String compoundMemberAccessPointId, final String primaryAccessPointId) {
        this.compoundMemberAccessPointId = compoundMemberAccessPointId;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
