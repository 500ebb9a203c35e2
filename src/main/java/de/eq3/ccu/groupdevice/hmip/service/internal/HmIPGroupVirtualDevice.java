package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.IGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The virtual device of an HmIP group. Its MASTER paramset configures the links between the members; the
 * listener converts the values and forwards them.
 */
public class HmIPGroupVirtualDevice extends VirtualDevice {

    private final IGroup hmipGroup;
    private final IHmIPPutGetParamsetListener listener;

    public HmIPGroupVirtualDevice(IGroup hmipGroup, IHmIPPutGetParamsetListener listener) {
        this.hmipGroup = hmipGroup;
        this.listener = listener;
    }

    /**
     * @return the address of the virtual device of the group ("INT" and the group id in seven digits)
     */
    public static String getVirtualDeviceAddressFromGroup(IGroup group) {
        return GroupAdministrationService.getGroupSerialNumber(group.getId());
    }

    public String getVirtualDeviceAddressFromGroup() {
        return getVirtualDeviceAddressFromGroup(hmipGroup);
    }

    public IGroup getHmIPGroup() {
        return hmipGroup;
    }

    /**
     * Sets the persisted MASTER values without forwarding them.
     */
    public void initializeConfigurationParamset(Map<String, Object> configuration) {
        super.putParamset("MASTER", new RpcStruct(configuration));
    }

    /**
     * @return the MASTER values that were set (internal values)
     */
    public Map<String, Object> getConfigurationParamset() {
        return getStoredParamset("MASTER");
    }

    @Override
    public Paramset getParamset(String paramsetKey) {
        return listener.convertOutLinkValues(hmipGroup, paramsetKey, super.getParamset(paramsetKey));
    }

    @Override
    public void putParamset(String paramsetKey, RpcStruct set) {
        RpcStruct internal = listener.convertInLinkValues(hmipGroup, paramsetKey, set);
        super.putParamset(paramsetKey, internal);
        listener.deviceParamsetChanged(hmipGroup, paramsetKey, new HashMap<>(internal));
    }
}
