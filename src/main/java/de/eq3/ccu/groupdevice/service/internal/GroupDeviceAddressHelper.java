package de.eq3.ccu.groupdevice.service.internal;

import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.IGroup;

/**
 * Addresses of the virtual devices of BidCos groups.
 */
public final class GroupDeviceAddressHelper {

    private GroupDeviceAddressHelper() {
    }

    /**
     * @return the address of the group's virtual device ("INT" and the group id in seven digits)
     */
    public static String getVirtualDeviceAddressFromGroup(IGroup group) {
        return GroupAdministrationService.getGroupSerialNumber(group.getId());
    }
}
