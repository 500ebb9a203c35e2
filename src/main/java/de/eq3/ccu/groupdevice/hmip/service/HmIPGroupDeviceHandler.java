/*
 * Connects group administration to the virtual device layer. Each group whose type has a device
 * description gets a group virtual device built from that description, and the handler keeps the
 * links between member devices in step with membership changes. The constructor registers this
 * object as a listener on the Rega handler and the device holder. It routes
 * "backend.notification.hmip" messages on the crRFD event bus to the notification handler, and
 * builds a dispatcher that shares the same member and definition providers. Persisted group
 * configuration is read and deleted through "Group.Persistence.Command" on the other Vert.x
 * instance. Value changes and deletions on a group virtual device flow back to the dispatcher and
 * to group administration.
 */
package de.eq3.ccu.groupdevice.hmip.service;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LinkUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupChannelDescription;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupDefinitionProvider;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupDeviceDescription;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupDispatcher;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupMemberProvider;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupNotificationHandler;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupVirtualChannel;
import de.eq3.ccu.groupdevice.hmip.service.internal.HmIPGroupVirtualDevice;
import de.eq3.ccu.groupdevice.hmip.service.internal.link.LinkDefinition;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupMemberProvider;
import de.eq3.lib.groupadministration.IGroupPropagationService;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HmIPGroupDeviceHandler implements IGroupPropagationService, IVirtualDeviceListener {
    private static final Eq3Logger log = new Eq3Logger(HmIPGroupDeviceHandler.class);

    private final VirtualDeviceHandlerRega virtualDeviceHandlerRega;
    private final VirtualDeviceHolder virtualDeviceHolder;
    /**
     * Vert.x instance used for the definition and member providers, the notification consumer and
     * the dispatcher; the persistence commands go through vertx instead.
     */
    private final Vertx crRFDVertx;
    private final Vertx vertx;
    private final GroupAdministrationService groupAdministrationService;

    private final HmIPGroupMemberProvider groupMemberProvider;
    private final HmIPGroupDefinitionProvider groupTypeProvider;
    /**
     * Assigned this handler itself in the constructor, so callers of getGroupPropagationService
     * reach the propagate methods below.
     */
    private final IGroupPropagationService groupPropagationService;
    private final HmIPGroupDispatcher groupDispatcher;

    private final HmIPGroupNotificationHandler groupNotificationHandler;

    public HmIPGroupDeviceHandler(VirtualDeviceHandlerRega virtualDeviceHandlerRega,
                                  VirtualDeviceHolder virtualDeviceHolder,
                                  Vertx crRFDVertx,
                                  Vertx vertx,
                                  GroupAdministrationService groupAdministrationService) {
        this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
        this.virtualDeviceHolder = virtualDeviceHolder;
        this.crRFDVertx = crRFDVertx;
        this.vertx = vertx;
        this.groupAdministrationService = groupAdministrationService;

        // From here on, deletions and value changes of virtual devices arrive in
        // virtualDeviceDeleted and valueChanged.
        this.virtualDeviceHandlerRega.addVirtualDeviceListener(this);
        this.virtualDeviceHolder.addEventListener(this);

        this.groupTypeProvider = new HmIPGroupDefinitionProvider(this.crRFDVertx);
        this.groupMemberProvider = new HmIPGroupMemberProvider(this.crRFDVertx);
        this.groupPropagationService = this;

        // The notification handler gets the same two provider instances the dispatcher receives
        // below, so both work from one set of group definitions and member lookups.
        this.groupNotificationHandler = new HmIPGroupNotificationHandler(this.virtualDeviceHandlerRega
                , this.virtualDeviceHolder
                , this.groupAdministrationService
                , groupMemberProvider
                , groupTypeProvider);

        // Backend notifications published on this address of the crRFD bus are handled by
        // groupNotificationHandler.
        this.crRFDVertx.eventBus().consumer("backend.notification.hmip", groupNotificationHandler);
        this.groupDispatcher = new HmIPGroupDispatcher(crRFDVertx
                , this.vertx
                , groupMemberProvider
                , groupTypeProvider
                , this.virtualDeviceHolder);
    }

    /**
     * Returns the member provider built in the constructor, the same instance the notification
     * handler and dispatcher use.
     */
    public IGroupMemberProvider getGroupMemberProvider() {
        return this.groupMemberProvider;
    }

    public HmIPGroupDefinitionProvider getGroupTypeProvider() {
        return this.groupTypeProvider;
    }

    public IGroupPropagationService getGroupPropagationService() {
        return this.groupPropagationService;
    }


    @Override
    public void propagateNewGroup(IGroup group) {
        // Null means the group type has no device description (the cause is logged), and then
        // nothing is created.
        HmIPGroupVirtualDevice groupVirtualDevice = createVirtualDeviceFromGroup(group);
        if (groupVirtualDevice != null) {
        	virtualDeviceHandlerRega.createVirtualDevice(groupVirtualDevice);
        }
    }

    @Override
    public void propagateGroupDeleted(IGroup group) {
    	// Member links are removed first, while the group virtual device can still be found.
    	// propagateGroupMemberRemoved only acts when the holder returns an HmIPGroupVirtualDevice
    	// for the group address.
    	for (GroupMember groupMember : group.getGroupMembers()) {
    		propagateGroupMemberRemoved(group, groupMember);
    	}
        // Fire-and-forget message asking the persistence side to delete the stored configuration
        // keyed by the group's virtual device address.
        JsonObject command = new JsonObject();
        command.put("command", "delete");
        command.put("group.id", HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group));
        this.vertx.eventBus().send("Group.Persistence.Command", command);
        this.virtualDeviceHandlerRega.deleteVirtualDevice(HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group));
    }

    @Override
    public void propagateGroupMemberAdded(IGroup group, GroupMember newGroupMember) {
        String virtualDeviceAddress = HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group);
        VirtualDevice virtualDevice = this.virtualDeviceHolder.getVirtualDevice(virtualDeviceAddress);
        // The instanceof check also fails for null, so links are only managed for groups that
        // currently have a group virtual device.
        if (virtualDevice instanceof HmIPGroupVirtualDevice) {
            manageLinks(group, newGroupMember, BackendCommandType.LINK_CREATE);
        }
    }

    @Override
    public void propagateGroupMemberRemoved(IGroup group, GroupMember oldGroupMember) {
        String virtualDeviceAddress = HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group);
        VirtualDevice virtualDevice = this.virtualDeviceHolder.getVirtualDevice(virtualDeviceAddress);
        if (virtualDevice instanceof HmIPGroupVirtualDevice) {
            manageLinks(group, oldGroupMember, BackendCommandType.LINK_REMOVE);
        }
    }

    /**
     * For each link definition that applies to this group and changed member, pairs the changed
     * member with every member of the group, in both directions. Example: a definition with source
     * type A and target type B, a changed member of type A, and another member of type B gives one
     * link from changed to other. If the definition is A to A and both members are A, both checks
     * match and a link is handled each way.
     */
    private void manageLinks(IGroup group, GroupMember changedGroupMember ,BackendCommandType linkAction) {
        HmIPGroupDeviceDescription groupDeviceDescription = groupTypeProvider
                .getGroupDeviceDescription(group.getGroupType());
        List<LinkDefinition> filteredLinkDefinitions = groupDeviceDescription.getGroupLinkDefinition()
                .getFilteredLinkDefinitions(group, changedGroupMember);
        
        // Looked up once and reused as source or target for every link handled below.
        HMIPDevice changedMemberDevice = groupMemberProvider.getDevice(changedGroupMember.getId());

        for (LinkDefinition linkDefinition : filteredLinkDefinitions) {

            for (GroupMember groupMember : group.getGroupMembers()) {
                // The changed member is paired with itself only for self links. Otherwise its own
                // entry in the member list is skipped.
                if ( groupMember.getId().equals(changedGroupMember.getId()) && !linkDefinition.isSelfLink()) {
                    continue;
                }

                // source -> target
                if (linkDefinition.getSourceGroupMemberType()
                        .equals(changedGroupMember.getGroupMemberType()) && linkDefinition.getTargetGroupMemberType()
                        .equals(groupMember.getGroupMemberType())) {

                    HMIPDevice targetDevice = groupMemberProvider.getDevice(groupMember.getId());
                    manageLink(group, linkDefinition, changedMemberDevice, changedGroupMember, targetDevice, groupMember, linkAction);
                }

                // target -> source
                if (linkDefinition.getSourceGroupMemberType()
                        .equals(groupMember.getGroupMemberType()) && linkDefinition.getTargetGroupMemberType()
                        .equals(changedGroupMember.getGroupMemberType())) {
                    HMIPDevice sourceDevice = groupMemberProvider
                            .getDevice(groupMember.getId());
                    manageLink(group, linkDefinition, sourceDevice, groupMember, changedMemberDevice, changedGroupMember,  linkAction);
                }
            }
        }
    }

    /**
     * Resolves the member channel of the type the definition asks for on each side, sends the link
     * command, then records or drops the link info. Only LINK_CREATE and LINK_REMOVE change link
     * info; any other command type is only sent.
     */
    private void manageLink(IGroup group, LinkDefinition linkDefinition, HMIPDevice sourceDevice,
                            GroupMember sourceGroupMember, HMIPDevice targetDevice,
                            GroupMember targetGroupMember, BackendCommandType linkAction) {
        int sourceChannel = this.groupMemberProvider.getChannelIndexOfType(sourceDevice, sourceGroupMember,
                linkDefinition.getSourceChannelType());
        int targetChannel = this.groupMemberProvider.getChannelIndexOfType(targetDevice, targetGroupMember,
                linkDefinition.getTargetChannelType());

        this.groupDispatcher.sendLinkAction(sourceDevice, sourceChannel, targetDevice, targetChannel, linkAction);
        if (linkAction == BackendCommandType.LINK_CREATE) {
            // The link name is the two member ids joined by a space, e.g. "m1 m2". The description
            // is the literal text ${deviceLinkOfGroup} followed by the group id.
            LinkUtil.setLinkInfo(sourceDevice.getID(), sourceChannel, targetDevice.getID(), targetChannel, sourceGroupMember.getId() + " " + targetGroupMember.getId(),
                    "${deviceLinkOfGroup}" + group.getId());
        }
        else if (linkAction == BackendCommandType.LINK_REMOVE) {
            LinkUtil.removeLinkInfo(sourceDevice.getID(), sourceChannel, targetDevice.getID(), targetChannel);
        }

        // default link configuration when new link is created
        if (linkAction == BackendCommandType.LINK_CREATE && linkDefinition.getDefaultConfiguration() != null && linkDefinition.getDefaultConfiguration()
                .size() > 0) {
            this.groupDispatcher.sendLinkConfiguration(sourceDevice, sourceChannel, targetDevice, targetChannel, linkDefinition.getDefaultConfiguration().getMap());
        }

    }

    /**
     * Builds the virtual devices for all groups that have a device description and asks
     * persistence for each group's stored configuration. It then registers the whole list with
     * Rega and lets the notification handler fill in values from the member devices. Groups
     * without a description are skipped, not failed.
     */
    @Override
    public void propagateExistingGroups(List<IGroup> groups) {
        List<VirtualDevice> virtualDevices = new ArrayList<>();
        for (IGroup group : groups) {
            HmIPGroupVirtualDevice groupVirtualDevice = createVirtualDeviceFromGroup(group);
            if (groupVirtualDevice == null) {
                continue;
            }
            virtualDevices.add(groupVirtualDevice);

            JsonObject command = new JsonObject();
            command.put("command", "read");
            command.put("group.id", groupVirtualDevice.getVirtualDeviceAddressFromGroup());
            // The request is asynchronous, so the reply may arrive after setExistingVirtualDevices
            // below. The paramsets are then filled into device objects that are already
            // registered.
            this.vertx.eventBus().request("Group.Persistence.Command", command, event -> {
                // A failed request gives a null result in Vert.x, so no stored configuration is
                // applied and the defaults stay.
                if (event != null && event.result() != null && event.result().body() != null) {
                    // The stored configuration holds one object per channel, keyed by the channel
                    // index as a string (channel 3 reads key "3"), plus "dev" for the device-level
                    // paramset. Missing keys are left untouched.
                    JsonObject configuration = ((JsonObject)event.result().body()).getJsonObject("group.configuration");
                    if (configuration != null) {
                        for (VirtualChannel channel : groupVirtualDevice.getChannels()) {
                            // The cast holds because createVirtualDeviceFromGroup only adds
                            // HmIPGroupVirtualChannel instances.
                            HmIPGroupVirtualChannel groupVirtualChannel = (HmIPGroupVirtualChannel)channel;
                            JsonObject channelConfiguration = configuration.getJsonObject(Integer.toString(groupVirtualChannel.getChannelIndex()));
                            if (channelConfiguration != null) {
                                groupVirtualChannel.initializeConfigurationParamset(channelConfiguration.getMap());
                            }
                        }
                        JsonObject deviceConfiguration = configuration.getJsonObject("dev");
                        if (deviceConfiguration != null) {
                            groupVirtualDevice.initializeConfigurationParamset(deviceConfiguration.getMap());
                        }
                    }
                }
            });
        }
        this.virtualDeviceHandlerRega.setExistingVirtualDevices(virtualDevices);
        this.groupNotificationHandler.initializeVirtualDevicesWithValuesFromDevices(groups);
    }

    /**
     * On a membership change, hands each channel's current MASTER paramset to the dispatcher
     * together with the group. Groups without a group virtual device are ignored.
     */
    @Override
    public void propagateGroupMembersChanged(IGroup group) {
        String virtualDeviceAddress = HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group);
        VirtualDevice virtualDevice = this.virtualDeviceHolder.getVirtualDevice(virtualDeviceAddress);
        if (virtualDevice instanceof HmIPGroupVirtualDevice) {
            for (VirtualChannel channel : virtualDevice.getChannels()) {
                HmIPGroupVirtualChannel groupVirtualChannel = (HmIPGroupVirtualChannel) channel;
                this.groupDispatcher.channelParamsetChanged(group,
                        groupVirtualChannel.getChannelIndex(), "MASTER", groupVirtualChannel.getParamset("MASTER"));
            }
        }
    }


    /**
     * Deleting a group virtual device from the Rega side also deletes the group in group
     * administration. Other virtual devices are ignored.
     */
    @Override
    public void virtualDeviceDeleted(VirtualDevice virtualDevice) {
        if (virtualDevice instanceof HmIPGroupVirtualDevice) {
            this.groupAdministrationService.deleteGroup(((HmIPGroupVirtualDevice)virtualDevice).getHmIPGroup().getId());
        }
    }

    /**
     * Value writes on a group virtual device are forwarded to the dispatcher together with the
     * group, the channel address and the value key.
     */
    @Override
    public void valueChanged(VirtualDevice virtualDevice, String address, String valueKey, Object value) {
        if (virtualDevice instanceof HmIPGroupVirtualDevice) {
            this.groupDispatcher.valueChanged(((HmIPGroupVirtualDevice) virtualDevice).getHmIPGroup(), address, valueKey, value);
        }
    }

    @Override
    public void paramsetChanged(String address, String paramsetKey, Paramset paramset) {
        // Nothing to do here
    }

    /**
     * Claims every address with the case-sensitive prefix "INT". A null address throws a
     * NullPointerException.
     */
    @Override
    public boolean isResponsible(String address) {
        return address.startsWith("INT");
    }



    /**
     * Builds the device description and the MASTER paramset description for the device, then
     * builds one virtual channel per channel description, each with its own description and
     * paramset descriptions. Returns null, after logging the group name, when no device
     * description exists for the group type.
     */
    private HmIPGroupVirtualDevice createVirtualDeviceFromGroup(IGroup group) {
        GroupType type = group.getGroupType();
        HmIPGroupDeviceDescription groupDeviceDescription = this.groupTypeProvider.getGroupDeviceDescription(type);
        if (groupDeviceDescription != null) {
            HmIPGroupVirtualDevice groupVirtualDevice = new HmIPGroupVirtualDevice(group, this.groupDispatcher);
            DeviceDescription deviceDesc = createDeviceDescription(groupVirtualDevice, groupDeviceDescription);
            groupVirtualDevice.setDeviceDescription(deviceDesc);

            Map<String, ParamsetDescription> deviceParamsetDescriptions = createDeviceParamsetDescriptions(groupDeviceDescription);
            groupVirtualDevice.setParamsetDescriptions(deviceParamsetDescriptions);

            List<VirtualChannel> channels = new ArrayList<>();
            for (HmIPGroupChannelDescription channel : groupDeviceDescription.getChannelDescriptions()) {
                HmIPGroupVirtualChannel virtualChannel = new HmIPGroupVirtualChannel(group, channel.getIndex()
                        ,this.groupDispatcher
                        ,channel.getChannelType()
                );
                virtualChannel.setDeviceDescription(createChannelDescription(groupVirtualDevice, channel, groupDeviceDescription));
                Map<String, ParamsetDescription> paramsetDescriptions = createParamsetDescriptions(channel);
                virtualChannel.setParamsetDescriptions(paramsetDescriptions);
                channels.add(virtualChannel);
            }
            // Channels are in the same order as the description's channel list, which
            // getChannelNames also follows for the device's children.
            groupVirtualDevice.setChannels(channels);
            return groupVirtualDevice;
        }
        log.error("Virtual device could not be created for group " + group.getName());
        return null;
    }

    /**
     * The device level only has a MASTER paramset. Each configuration parameter is described using
     * the virtual device type.
     */
    private Map<String, ParamsetDescription> createDeviceParamsetDescriptions(HmIPGroupDeviceDescription groupDeviceDescription) {
        Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
        ConfigurationDescription deviceConfigurationDescription = groupDeviceDescription.getDeviceConfigurationDescription();
        ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
        for (AbstractParameter parameter : deviceConfigurationDescription.getParameters()) {
            DeviceUtil.addDesriptionOfParameter(paramsetDescription, parameter, groupDeviceDescription.getVirtualDeviceType());
        }
        paramsetDescriptions.put("MASTER", paramsetDescription);
        return paramsetDescriptions;
    }


    /**
     * Every channel gets both a MASTER and a VALUES paramset description, even when one is empty.
     * Parameters are described using the channel type name.
     */
    private Map<String, ParamsetDescription> createParamsetDescriptions(HmIPGroupChannelDescription channelDefinition) {
        Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();
        ConfigurationDescription configurationDescription = channelDefinition.getConfigurationDescription();
        ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());
        for (AbstractParameter parameter : configurationDescription.getParameters()) {
            DeviceUtil.addDesriptionOfParameter(paramsetDescription, parameter, channelDefinition.getChannelType().name());
        }
        paramsetDescriptions.put("MASTER", paramsetDescription);

        StateDescription stateDescription = channelDefinition.getStateDescription();
        ParamsetDescription stateParamsetDescription = new ParamsetDescription(new RpcStruct());
        for (AbstractParameter parameter : stateDescription.getParameters()) {
            DeviceUtil.addDesriptionOfParameter(stateParamsetDescription, parameter, channelDefinition.getChannelType().name());
        }
        // Only channel 0 receives the extra parameters added by DeviceUtil.addSpecialParameter in
        // its VALUES description.
        if (channelDefinition.getIndex() == 0) {
            DeviceUtil.addSpecialParameter(stateParamsetDescription);
        }
        paramsetDescriptions.put("VALUES", stateParamsetDescription);
        return paramsetDescriptions;
    }


    /**
     * Describes the group device itself. Its children are the channel addresses, its only paramset
     * is MASTER, and its flags and rx mode are set to 1. Both firmware fields are the description
     * version in major.minor.patch form. Fields that do not apply are set to empty strings or an
     * empty array rather than left unset.
     */
    private DeviceDescription createDeviceDescription(HmIPGroupVirtualDevice groupVirtualDevice,
            HmIPGroupDeviceDescription groupDeviceDescription) {
        FirmwareVersion version = new FirmwareVersion(groupDeviceDescription.getVersion());
        DeviceDescription deviceDesc = new DeviceDescription();
        deviceDesc.setAddress(groupVirtualDevice.getVirtualDeviceAddressFromGroup());
        deviceDesc.setType(groupDeviceDescription.getVirtualDeviceType());
        deviceDesc.setChildren(getChannelNames(groupDeviceDescription, deviceDesc.getAddress()));
        deviceDesc.setParamSets(new String[] {"MASTER"});
        deviceDesc.setFlags(1);
        deviceDesc.setRxMode(1);
        deviceDesc.setVersion(groupDeviceDescription.getVersion());
        deviceDesc.setFirmwareVersion(version.getVersionAsMajorMinorPatch());
        deviceDesc.setAvailableFirmwareVersion(version.getVersionAsMajorMinorPatch());
        deviceDesc.setParent("");
        deviceDesc.setParentType("");
        deviceDesc.setLinkSourceRoles("");
        deviceDesc.setLinkTargetRoles("");
        deviceDesc.setTeam("");
        deviceDesc.setTeamTag("");
        deviceDesc.setTeamChannels(new String[0]);
        deviceDesc.setInterfaceSerialNumber("");
        deviceDesc.setGroup("");
        return deviceDesc;
    }

    private DeviceDescription createChannelDescription(HmIPGroupVirtualDevice groupVirtualDevice,
                                                       HmIPGroupChannelDescription channel, HmIPGroupDeviceDescription groupDeviceDescription) {
        FirmwareVersion version = new FirmwareVersion(groupDeviceDescription.getVersion());
        DeviceDescription deviceDesc = new DeviceDescription();
        // Channel address is derived from the group device address and the channel index, the same
        // way getChannelNames builds the device's children.
        deviceDesc.setAddress(DeviceUtil.getChannelAddress(groupVirtualDevice.getVirtualDeviceAddressFromGroup(), channel.getIndex()));
        deviceDesc.setType(channel.getChannelType().name());
        deviceDesc.setChildren(null);
        deviceDesc.setParent(groupVirtualDevice.getVirtualDeviceAddressFromGroup());
        deviceDesc.setParentType(groupDeviceDescription.getVirtualDeviceType());
        // A channel has state when it has at least one state parameter, and configuration when it
        // has at least one parameter list. A null description counts as absent.
        boolean hasState = channel.getStateDescription() != null && channel.getStateDescription().getParameters().size() > 0;
        boolean hasConfig = channel.getConfigurationDescription() != null && channel.getConfigurationDescription().getParameterLists().size() > 0;

        // The advertised paramsets follow those two flags. Both give MASTER and VALUES, only
        // configuration gives MASTER, only state gives VALUES, and neither gives an empty array.
        if (hasConfig && hasState) {
            deviceDesc.setParamSets(new String[] {"MASTER", "VALUES"});
        }
        else if (hasConfig) {
            deviceDesc.setParamSets(new String[] {"MASTER"});
        }
        else if (hasState) {
            deviceDesc.setParamSets(new String[] {"VALUES"});
        }
        else {
            deviceDesc.setParamSets(new String[] {});
        }
        deviceDesc.setFlags(1);
        deviceDesc.setIndex(channel.getIndex());
        deviceDesc.setVersion(groupDeviceDescription.getVersion());
        deviceDesc.setFirmwareVersion(version.getVersionAsMajorMinorPatch());
        deviceDesc.setAvailableFirmwareVersion(version.getVersionAsMajorMinorPatch());
        deviceDesc.setLinkSourceRoles("");
        deviceDesc.setLinkTargetRoles("");
        deviceDesc.setTeam("");
        deviceDesc.setTeamTag("");
        deviceDesc.setTeamChannels(new String[0]);
        deviceDesc.setInterfaceSerialNumber("");
        deviceDesc.setGroup("");
        return deviceDesc;
    }


    /**
     * Returns one channel address per channel description, in description order. An empty
     * description list gives an empty array.
     */
    private String[] getChannelNames(HmIPGroupDeviceDescription groupDeviceDescription, String groupDeviceAddress) {
        List<String> channelNames = new ArrayList<>();
        for (HmIPGroupChannelDescription channelDef : groupDeviceDescription.getChannelDescriptions()) {
            channelNames.add(DeviceUtil.getChannelAddress(groupDeviceAddress, channelDef.getIndex()));
        }
        return channelNames.toArray(new String[]{});
    }

}
