package de.eq3.ccu.bidcos.dispatcher;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cached facts of a device or channel taken from its device description.
 */
public class DeviceInfo {

    private final String address;
    private final String[] children;
    private final List<String> sourceLinkRoles;
    private final List<String> targetLinkRoles;

    public DeviceInfo(DeviceDescription deviceDescription) {
        this.address = deviceDescription.getAddress();
        this.children = deviceDescription.getChildren();
        this.sourceLinkRoles = roles(deviceDescription.getLinkSourceRoles());
        this.targetLinkRoles = roles(deviceDescription.getLinkTargetRoles());
    }

    /** Link roles are one string, separated by blanks. */
    private static List<String> roles(String roles) {
        if (roles == null || roles.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(roles.trim().split("\\s+")));
    }

    public String getAddress() {
        return address;
    }

    public String[] getChildren() {
        return children;
    }

    /** @return a copy of the source link roles */
    public List<String> getSourceLinkRoles() {
        return new ArrayList<>(sourceLinkRoles);
    }

    /** @return a copy of the target link roles */
    public List<String> getTargetLinkRoles() {
        return new ArrayList<>(targetLinkRoles);
    }
}
