/*
 * Bundles the three collaborators of the BidCos groups into one IGroupService under the fixed id
 * "BidCos": a definition provider, a member provider and a propagation service. All three are
 * passed in once at construction and handed out unchanged by the getters. The service does no work
 * of its own, so how groups are defined, which devices may join and how changes reach them depend
 * wholly on the objects given to the constructor.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinitionProvider;
import de.eq3.lib.groupadministration.IGroupDefinitionProvider;
import de.eq3.lib.groupadministration.IGroupMemberProvider;
import de.eq3.lib.groupadministration.IGroupPropagationService;
import de.eq3.lib.groupadministration.IGroupService;

/**
 * The group service of the CCU's BidCos groups, beside HmIPGroupService: GroupDeviceHandler propagates its groups.
 */
public class BidCosGroupService implements IGroupService {
    public static final String BIDCOS_GROUP_SERVICE_ID = "BidCos";

    private final BidCosGroupDefinitionProvider groupDefinitionProvider;
    private final IGroupMemberProvider groupMemberProvider;
    private final IGroupPropagationService groupPropagationService;

    /**
     * The arguments are not checked, so a null passed here is later returned as is by its getter.
     */
    public BidCosGroupService(BidCosGroupDefinitionProvider groupDefinitionProvider,
                              IGroupMemberProvider groupMemberProvider,
                              IGroupPropagationService groupPropagationService) {
        this.groupDefinitionProvider = groupDefinitionProvider;
        this.groupMemberProvider = groupMemberProvider;
        this.groupPropagationService = groupPropagationService;
    }

    @Override
    public String getServiceId() {
        return BIDCOS_GROUP_SERVICE_ID;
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
