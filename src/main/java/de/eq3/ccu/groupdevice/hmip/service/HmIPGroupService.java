/*
 * Exposes the HmIP group support to the group administration library under the service id "HmIP".
 * It hands out the definition provider, member provider and propagation service passed to its
 * constructor, holds no other state and does no work of its own.
 */
package de.eq3.ccu.groupdevice.hmip.service;

import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupDefinitionProvider;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;
import de.eq3.lib.groupadministration.IGroupMemberProvider;
import de.eq3.lib.groupadministration.IGroupPropagationService;
import de.eq3.lib.groupadministration.IGroupService;

public class HmIPGroupService implements IGroupService {
    /**
     * Value returned by getServiceId.
     */
    public static final String HMIP_GROUP_SERVICE_ID = "HmIP";

    private final HmIPGroupDefinitionProvider groupDefinitionProvider;
    private final IGroupMemberProvider groupMemberProvider;
    private final IGroupPropagationService groupPropagationService;

    /**
     * Stores the three collaborators as given and performs no checks on them.
     */
    public HmIPGroupService(HmIPGroupDefinitionProvider groupDefinitionProvider,
                            IGroupMemberProvider groupMemberProvider,
                            IGroupPropagationService groupPropagationService) {
        this.groupDefinitionProvider = groupDefinitionProvider;
        this.groupMemberProvider = groupMemberProvider;
        this.groupPropagationService = groupPropagationService;
    }

    @Override
    public String getServiceId() {
        return HMIP_GROUP_SERVICE_ID;
    }

    @Override
    public IGroupDefinitionProvider getGroupDefinitionProvider() {
        return this.groupDefinitionProvider;
    }

    @Override
    public IGroupPropagationService getGroupPropagationService() {
        return this.groupPropagationService;
    }

    @Override
    public IGroupMemberProvider getGroupMemberProvider() {
        return this.groupMemberProvider;
    }
}
