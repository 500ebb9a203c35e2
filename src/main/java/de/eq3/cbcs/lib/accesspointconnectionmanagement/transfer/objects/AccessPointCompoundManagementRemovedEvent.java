package de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Published on "/rfd/access.point/compound.management/removed/event" after a member left a compound.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessPointCompoundManagementRemovedEvent {

    /**
     * SGTIN of the compound member (router access point).
     */
    public final String compoundMemberAccessPointId;

    /**
     * SGTIN of the primary access point of the compound.
     */
    public final String primaryAccessPointId;

    @SuppressWarnings("unused")
    private AccessPointCompoundManagementRemovedEvent() {
        // for example and JSON (de-)serialisation only
        this.compoundMemberAccessPointId = "3014F711A0000000000000001";
        this.primaryAccessPointId = "3014F711A0000000000000000";
    }

    public AccessPointCompoundManagementRemovedEvent(final String compoundMemberAccessPointId, final String primaryAccessPointId) {
        this.compoundMemberAccessPointId = compoundMemberAccessPointId;
        this.primaryAccessPointId = primaryAccessPointId;
    }
}
