package de.eq3.ccu.groupdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.bidcos.dispatcher.DeviceInfo;
import de.eq3.ccu.groupdevice.service.internal.GroupDeviceAddressHelper;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualChannel;
import de.eq3.ccu.groupdevice.service.internal.GroupVirtualDevice;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroup;
import de.eq3.ccu.groupdevice.service.internal.bidcos.BidCosGroupDefinition;
import de.eq3.ccu.virtualdevice.service.IVirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.DeviceAddressHelper;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosParameterMapping;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualChannelStatusParameter;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.BidCosVirtualDeviceDefinition;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.IBidCosStatusAndConfigChangedListener;
import de.eq3.ccu.virtualdevice.service.internal.bidcos.MemberType;
import de.eq3.ccu.virtualdevice.service.internal.rega.IRegaServer;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.groupadministration.GroupDefinition;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupType;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.groupadministration.IGroupPropagationService;
import de.eq3.lib.util.Eq3Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the functionalities for creating, modifying and deleting
 * group devices.
 * 
 * The creation and deletion requests are delegated to ReGa and the
 * communication with the BidCoS-Service for controlling the underlying
 * physical devices (from the group) is done through the BidCoS-Dispatcher.
 * 
 */
public class GroupDeviceHandler implements IGroupPropagationService {

    /** Reference for the BidCos dispatcher. */
    private BidCosRpcDispatcher groupDeviceDispatcher;

    /** Reference for the rega server/XML-RPC connection to ReGa. */
    private VirtualDeviceHandlerRega virtualDeviceHandlerRega;

    /** Reference for the GroupDefinitionProvider. */
    private IBidCosGroupDefinitionProvider groupDefinitionProvider;

    /** References for the listeners for BidCoS status and config changes (group as real device). */
    private List<IBidCosStatusAndConfigChangedListener> bidCosEventListener;

    /** Reference to the listener for listening for virtual device events (from ReGa). */
    private IVirtualDeviceListener virtualDeviceListener;

    /** Container for the virtual devices of this CCU. */
    private VirtualDeviceHolder virtualDeviceHolder;

    private static Eq3Logger log = new Eq3Logger(GroupDeviceHandler.class);

    /**
     * Constructor.
     * 
     * @param dispatcher
     *            : Reference to the service dispatcher.
     * @param virtualDeviceHandlerRega
     *            : Reference to the service to communicate with ReGa.
     * @param virtualDeviceListener
     *            : Reference to the listener from ReGa.
     * @param virtualDeviceHolder
     *            : Reference to the container of virtual devices.
     */
    public GroupDeviceHandler(BidCosRpcDispatcher dispatcher, VirtualDeviceHandlerRega virtualDeviceHandlerRega,
            IVirtualDeviceListener virtualDeviceListener, VirtualDeviceHolder virtualDeviceHolder) {
        this.virtualDeviceHolder = virtualDeviceHolder;

        log.info("@GroupDeviceHandler - initializing...");
        this.groupDeviceDispatcher = dispatcher;
        log.info("--> created groupDeviceDispatcher (GroupDeviceService to BidCoS (via Dispatcher))");

        this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
        log.info("--> created virtualDeviceHandler (GroupDeviceService to ReGa)");

        this.groupDefinitionProvider = BidCosGroupDefinitionMapper.getBidCosGroupDefinitionProvider();
        this.virtualDeviceListener = virtualDeviceListener;
        log.info("--> got groupDefinitionProvider");

        this.bidCosEventListener = new LinkedList<>();

        // The ReGa listener is registered once, at construction.
        this.virtualDeviceHandlerRega.addVirtualDeviceListener(virtualDeviceListener);
    }

    /**
     * Add BidCoS Listener. This is necessary, as for group
     * devices a real status and config update is not fired by the group itself.
     * Instead, we need to listen to changed physical devices and forward the
     * corresponding changes.
     * 
     * @param listener
     *            Listener who gets informed about changes within groups.
     */
    public void addBidCosEventListener(IBidCosStatusAndConfigChangedListener listener) {
        // Duplicates are kept, so a listener added twice receives every event twice.
        bidCosEventListener.add(listener);
    }

    /**
     * Returns the BidCos-GroupDefinition for a general group definition (as
     * used by GroupAdministration).
     * 
     * @param generalGroupDefinition
     *            General definition for a a group - i.e. groupType is known.
     * @return BidCos-Adaption for the local Group-Management
     */
    private BidCosGroupDefinition getBidCosGroupDefinition(GroupDefinition generalGroupDefinition) {
        // Returns null when no provider is available or no definition is given. Every caller has
        // to handle null.
        if (groupDefinitionProvider == null || generalGroupDefinition == null) {
            return null;
        }
        for (BidCosGroupDefinition bidCosGroupDef : groupDefinitionProvider.getAllBidCosGroupDefinitions()){
            GroupType groupType = bidCosGroupDef.getGroupType();
            // The first definition whose group type equals the requested one is returned. If
            // several match, the provider's order decides.
            if (generalGroupDefinition.getGroupType().equals(groupType)) {
                return bidCosGroupDef;
            }
        } 
        return null;
    }

    
    /**
     * Creates the device description as used by ReGa for the virtual groupDevice.
     * 
     * @param groupDevice
     *            the groupDevice to create the description for
     * @param virtualDeviceType
     *            : Type of the virtual device, e.g. DIMMER.
     * @return filled DeviceDescription.
     */
    private DeviceDescription createDeviceDescription(IGroup groupDevice, String virtualDeviceType) {
        BidCosGroupDefinition bidCosGroupDef = getBidCosGroupDefinition(groupDevice.getGroupDefinition());
        if (bidCosGroupDef != null) {
            DeviceDescription deviceDesc = new DeviceDescription();
            deviceDesc.setAddress(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(groupDevice));
            deviceDesc.setType(virtualDeviceType);

            // Child names are built from the same address the device uses, so they match the
            // channel addresses created in createChannelDescription.
            deviceDesc.setChildren(getChannelNames(bidCosGroupDef, deviceDesc.getAddress()));
            deviceDesc.setParamSets(new String[] { "MASTER" }); // group devices only have MASTER-ConfigSet
            deviceDesc.setFlags(1);
            deviceDesc.setRxMode(1);
            int version = groupDevice.getGroupDefinition().getGroupType().getVersion();
            deviceDesc.setVersion(version);
            // Both firmware strings are derived from the group type version. For example, version
            // 3 gives "1.3".
            deviceDesc.setFirmwareVersion("1." + version);
            deviceDesc.setAvailableFirmwareVersion("1." + version);
            deviceDesc.setParent("");
            deviceDesc.setParentType("");
            deviceDesc.setLinkSourceRoles("");
            deviceDesc.setLinkTargetRoles("");
            deviceDesc.setTeam("");
            deviceDesc.setTeamTag("");
            deviceDesc.setTeamChannels(new String[] {});
            deviceDesc.setInterfaceSerialNumber("");
            deviceDesc.setGroup("");
            return deviceDesc;
        }
        return null;
    }

    /**
     * Creates the channel description as used by ReGa for the virtual groupDevice.
     * 
     * @param groupDevice
     *            : the groupDevice to create the description for
     * @param channel
     *            : the virtual channel to create the description for.
     * @param virtualDeviceType
     *            : Type of the virtual device, e.g. DIMMER.
     * @return DeviceDescription for the provided channel.
     */
    private DeviceDescription createChannelDescription(IGroup groupDevice,
            BidCosVirtualChannelDefinition channel, String virtualDeviceType) {
        BidCosGroupDefinition bidCosGroupDef = getBidCosGroupDefinition(groupDevice.getGroupDefinition());
        if (bidCosGroupDef != null) {
            DeviceDescription deviceDesc = new DeviceDescription();
            deviceDesc.setAddress(getChannelName(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(
                    groupDevice), channel));
            // type of channel should be (homeMatic)DeviceType (as 'stored' in the channel definition)
            deviceDesc.setType(channel.getType());
            deviceDesc.setChildren(null);

            // The parent address is derived exactly as in createDeviceDescription, so it matches
            // the device's address.
            deviceDesc.setParent(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(groupDevice));
            deviceDesc.setParentType(virtualDeviceType);

            deviceDesc.setParamSets(getParamSets(channel));
            // Channel 0 gets flags 3; every other channel gets 1.
            if (channel.getId() == 0) {
                deviceDesc.setFlags(3);
            } else {
                deviceDesc.setFlags(1);
            }
            deviceDesc.setIndex(channel.getId());
            int version = groupDevice.getGroupDefinition().getGroupType().getVersion();
            deviceDesc.setVersion(version);
            // Uses the same derivation as the device, so channel and device report the same
            // version, for example "1.3" for version 3.
            deviceDesc.setFirmwareVersion("1." + version);
            deviceDesc.setAvailableFirmwareVersion("1." + version);
            deviceDesc.setLinkSourceRoles("");
            deviceDesc.setLinkTargetRoles("");
            deviceDesc.setTeam("");
            deviceDesc.setTeamTag("");
            deviceDesc.setTeamChannels(new String[] {});
            deviceDesc.setInterfaceSerialNumber("");
            deviceDesc.setGroup("");
            return deviceDesc;
        }
        return null;
    }

    /**
     * Provides the channel name for the provided virtual channel definition and an address
     * of the correspondng device.
     * 
     * @param adressOfDevice
     *            The address of the device the channel belongs to
     * @param channel
     *            The virtual channel definition
     * @return the channel address in the form "device:channelId"
     */
    private String getChannelName(String adressOfDevice, BidCosVirtualChannelDefinition channel) {
        return getChannelName(adressOfDevice, channel.getId());
    }

    /**
     * Provides the channel name for the provided virtual channel id and an address
     * of the correspondng device.
     * 
     * @param adressOfDevice
     *            The address of the device the channel belongs to
     * @param channelId
     *            The virtual channel id
     * @return the channel address in the form "device:channelId"
     */
    private String getChannelName(String adressOfDevice, int channelId) {
        // For example, device address "GRP0001" and channel id 2 give "GRP0001:2".
        return adressOfDevice + ":" + channelId;
    }

    /**
     * Creates the paramSetDescriptions for a group device.
     * For group-devices, only an MASTER config-Paramset is needed.
     * 
     * @param bidCosGroupDef bidCosGroupDefinition
     * @return the paramSetDescriptions for the group device
     */
    private Map<String, ParamsetDescription> createDeviceParamsetDescriptions(BidCosGroupDefinition bidCosGroupDef) {

        // The device itself gets only a MASTER description, which matches the single "MASTER"
        // paramset announced in createDeviceDescription.
        Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();

        // MASTER config-values
        RpcStruct rpcStruct = new RpcStruct();
        for (BidCosVirtualChannelParameter parameter : bidCosGroupDef.getVirtualDeviceDefinition()
                        .getConfigParameters()) {

            rpcStruct.put(parameter.getName(), createHashMapFromParameterValues(parameter));

        }

        // MASTER is stored even when the definition has no config parameters; the struct is then
        // empty.
        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        paramsetDescriptions.put("MASTER", paramsetDesc);

        return paramsetDescriptions;
    }

    /**
     * Creates the paramSetDescriptions for only one channel. If only MASTER-
     * (config) / VALUES- (status) exists, an empty RpcStruct is created for
     * consistency.
     *
     * @param channelDefinition
     *            : Definition of the virtual channel
     * @return the paramSetDescriptions for only one channel
     */
    private Map<String, ParamsetDescription> createParamsetDescriptions(BidCosVirtualChannelDefinition channelDefinition) {

        // Both MASTER and VALUES are always present, even when empty. getParamSets, however,
        // advertises only the non-empty ones for the channel.
        Map<String, ParamsetDescription> paramsetDescriptions = new HashMap<>();

        // MASTER config-values
        RpcStruct rpcStruct = new RpcStruct();
        for (BidCosVirtualChannelParameter parameter : channelDefinition.getConfigParameters()) {

            rpcStruct.put(parameter.getName(), createHashMapFromParameterValues(parameter));

        }

        ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);
        paramsetDescriptions.put("MASTER", paramsetDesc);

        // VALUES status-values
        rpcStruct = new RpcStruct();
        for (BidCosVirtualChannelStatusParameter parameter : channelDefinition.getStatusParameters()) {

            rpcStruct.put(parameter.getName(), createHashMapFromParameterValues(parameter));

        }

        paramsetDesc = new ParamsetDescription(rpcStruct);
        paramsetDescriptions.put("VALUES", paramsetDesc);

        return paramsetDescriptions;
    }

    /**
     * FLAGS is always 1. CONTROL is added only when it is set, and VALUE_LIST only for type
     * "ENUM". The parameter type must not be null.
     */
    private RpcStruct createHashMapFromParameterValues(BidCosVirtualChannelParameter parameter) {

        Map<String, Object> map = new HashMap<>();
        map.put("TAB_ORDER", parameter.getTabOrder());
        map.put("MAX", parameter.getMax());
        map.put("UNIT", parameter.getUnit());
        map.put("MIN", parameter.getMin());
        map.put("ID", parameter.getName());
        map.put("FLAGS", 1);
        map.put("DEFAULT", parameter.getDefaultValue());
        if (parameter.getControl() != null) {
            map.put("CONTROL", parameter.getControl());
        }
        
        map.put("TYPE", parameter.getType());
        map.put("OPERATIONS", parameter.getOperations());
        if (parameter.getType().equals("ENUM")) {
            // The position of an entry in the value list is its numeric enum value, which
            // propagateGroupMemberAdded relies on when it reads CONTROL_MODE.
            ArrayList<Object> al = new ArrayList<>(parameter.getValueList().size());
            for (String s : parameter.getValueList()) {
                al.add(s);
            }
            map.put("VALUE_LIST", al);
        }

        return new RpcStruct(map);

    }

    /**
     * The cast makes this call pick the BidCosVirtualChannelParameter overload. Without it, Java
     * would choose this more specific overload again, and the method would call itself until the
     * stack overflows.
     */
    private RpcStruct createHashMapFromParameterValues(BidCosVirtualChannelStatusParameter parameter) {
        RpcStruct rpcStruct;
        rpcStruct = createHashMapFromParameterValues((BidCosVirtualChannelParameter)parameter);

        return rpcStruct;
    }

    /**
     * Creates a virtual device corresponding to a provided group device. This
     * method also prepares the necessary paramset and paramsetDescription
     * information for this device.
     * 
     * @param group
     *            group which contains special information about the group to
     *            create. Needed to create the correct virtual device and
     *            channels.
     * @return a correctly prepared virtual device
     */
    private GroupVirtualDevice createVirtualDeviceFromGroup(IGroup group) {
        // Returns null when the group type has no BidCoS definition. Callers must check for this.
        BidCosGroupDefinition bidCosGroupDef = getBidCosGroupDefinition(group.getGroupDefinition());
        if (bidCosGroupDef != null) {
            // One BidCosGroup instance is shared by the device and all its channels.
            BidCosGroup bidCosGroup = new BidCosGroup(bidCosGroupDef, group);
            
            String virtualDeviceType = bidCosGroup.getBidCosGroupDefinition()
                            .getVirtualDeviceDefinition().getVirtualDeviceType();
            GroupVirtualDevice groupVirtualDevice = new GroupVirtualDevice(bidCosGroup, virtualDeviceListener);

            DeviceDescription deviceDesc = createDeviceDescription(group, virtualDeviceType);
            groupVirtualDevice.setDeviceDescription(deviceDesc);

            Map<String, ParamsetDescription> deviceParamsetDescriptions = 
                    createDeviceParamsetDescriptions(bidCosGroupDef);
            groupVirtualDevice.setParamsetDescriptions(deviceParamsetDescriptions);

            List<VirtualChannel> channels = new ArrayList<>();
            // Channels are created in the order of the channel definitions.
            // propagateGroupMembersChanged relies on this order when it maps a list position to a
            // channel id.
            for (BidCosVirtualChannelDefinition channel 
                    : bidCosGroupDef.getVirtualChannelDefinitions()) {

                GroupVirtualChannel virtualChannel = new GroupVirtualChannel(bidCosGroup, channel.getId(),
                                                                    virtualDeviceListener);
                
                DeviceDescription channelDesc = createChannelDescription(group, channel, virtualDeviceType);
                virtualChannel.setDeviceDescription(channelDesc);

                Map<String, ParamsetDescription> paramsetDescriptions = createParamsetDescriptions(channel);
                virtualChannel.setParamsetDescriptions(paramsetDescriptions);
                channels.add(virtualChannel);
            }
            groupVirtualDevice.setChannels(channels);
            return groupVirtualDevice;
        } else {
            log.error("Virtual device could not be created for group " + group.getName());
            return null;
        }
    
    }

    /**
     * Guesses the necessary paramSets for the provided channel definition
     * (depending on their configParams and statusParams).
     * 
     * @param channel
     *            : Definition of the virtual channel
     * @return A number of paramSets: MASTER is a key to a config paramSet and
     *         VALUES stands for status values.
     */
    private String[] getParamSets(BidCosVirtualChannelDefinition channel) {

        // Examples: config and status parameters give {"MASTER", "VALUES"}; config only gives
        // {"MASTER"}; status only gives {"VALUES"}; neither gives an empty array. MASTER always
        // comes first.
        boolean master = channel.getConfigParameters().size() > 0;
        boolean values = channel.getStatusParameters().size() > 0;

        String[] result;
        if (master && values) {
            result = new String[2];
        } else if (!master && !values) {
            result = new String[0];
        } else {
            result = new String[1];
        }

        if (result.length > 0) {
            if (result.length >= 2) {
                result[0] = "MASTER";
                result[1] = "VALUES";
            } else {
                if (master) {
                    result[0] = "MASTER";
                } else {
                    result[0] = "VALUES";
                }
            }
        }
        return result;
    }

    /**
     * @see IGroupPropagationService
     */
    @Override
    public void propagateNewGroup(IGroup groupDevice) {
        // prepare a local virtual device from the group device
        GroupVirtualDevice groupVirtualDevice = createVirtualDeviceFromGroup(groupDevice);

        // Without a BidCoS definition, nothing is sent to ReGa.
        if (groupVirtualDevice != null) {
            // create the virtual device
            virtualDeviceHandlerRega.createVirtualDevice(groupVirtualDevice);
        }
    }

    /**
     * Get all names of the virtual channels of provided group.
     * 
     * @param bidCosGroupDef : The convenient bidCosGroupDefinition on which the
     *            number of virtual channels depends.
     * @param groupDeviceAddress
     *            : Address of the group device the virtual channels belong to.
     * @return All Channels Of a virtual device corresponding to a provided
     *         groupDevice.
     */
    private String[] getChannelNames(BidCosGroupDefinition bidCosGroupDef,
            String groupDeviceAddress) {

        List<String> channelNames = new ArrayList<>();
        for (BidCosVirtualChannelDefinition channelDef : bidCosGroupDef
                .getVirtualChannelDefinitions()) {

            channelNames.add(getChannelName(groupDeviceAddress, channelDef));
        }
        // The array keeps the order of the channel definitions.
        return channelNames.toArray(new String[] {});
    }

    @Override
    public void propagateGroupDeleted(IGroup groupDevice) {

        // remove all links
        for (GroupMember groupMember : groupDevice.getGroupMembers()) {
            // Links are removed while the group still lists every member, so each link between two
            // members is found from at least one side. getLinks is queried again for each member,
            // so a link that is already removed is not seen a second time.
            propagateGroupMemberRemoved(groupDevice, groupMember);
        }
        // The ReGa device is deleted only after all member links are gone.
        virtualDeviceHandlerRega.deleteVirtualDevice(GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(
                        groupDevice));
    }

    @Override
    public void propagateGroupMemberAdded(IGroup group, GroupMember newGroupMember) {

        // An unknown member yields an empty list, so no links are created for it. Its config is
        // still written below.
        List<DeviceInfo> channelDescriptions = getAllChannelInfos(newGroupMember.getId());

        for (DeviceInfo channelDescription : channelDescriptions) {
            // Links are built in both directions: once with the new member's channel as sender,
            // once as receiver.
            linkPartners(channelDescription, newGroupMember, group, true);
            linkPartners(channelDescription, newGroupMember, group, false);
        }
        /* 
         * Write actual config parameter settings from the virtual device to the group member.
         */
        String virtualDeviceAddress = GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(group);
        // Config is pushed only when the holder contains a GroupVirtualDevice for this address;
        // otherwise only links are created.
        VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(virtualDeviceAddress);
        if(virtualDevice instanceof GroupVirtualDevice){
            HashMap<String,Paramset> channelParamsetMap = ((GroupVirtualDevice)virtualDevice).
                        getAddressConfigParamsetMap(newGroupMember);
            for(String address :channelParamsetMap.keySet()){
                // Each member channel receives its MASTER paramset.
                groupDeviceDispatcher.putParameterSet(address, "MASTER", channelParamsetMap.get(address));
            }
            // This status handling applies only when the group type id contains this text and the
            // member type id is exactly "HM-CC-RT-DN". All other members receive only the MASTER
            // config written above.
            String groupTypeId = "HomeMatic.heating";
            if(group.getGroupDefinition().getGroupType().getId().contains(groupTypeId) 
                    && newGroupMember.getGroupMemberType().getId().equals("HM-CC-RT-DN")){
                channelParamsetMap = ((GroupVirtualDevice)virtualDevice).
                            getAddressStatusParamsetMap(newGroupMember);
                for(String address :channelParamsetMap.keySet()){
                    int channelIndex = DeviceAddressHelper.getChannelIdFromVirtualDeviceAddress(address);
                    // Of the member's status paramsets, only channel 4 is pushed, and it is pushed
                    // with setValue calls, not putParamset.
                    if(channelIndex == 4){
                        Paramset paramset = channelParamsetMap.get(address);
                        // control mode possible values are: AUTO-MODE;MANU-MODE;BOOST-MODE
                        String controlMode = "AUTO-MODE";
                        String controlModeKey = "CONTROL_MODE";
                        try {
                            // CONTROL_MODE holds an index into the value list of the CONTROL_MODE
                            // parameter on channel 1 of the group definition. For example, 1
                            // selects the second entry. Any failure here leaves controlMode at
                            // AUTO-MODE and is only logged. That covers a missing value, a value
                            // that is not an integer, a missing definition or an index out of
                            // range.
                            int controlModeIndex = Integer.parseInt(paramset.getParameterValue(controlModeKey).toString());
                            BidCosVirtualChannelParameter channelParameter = 
                                    this.getBidCosGroupDefinition(group.getGroupDefinition()).getVirtualChannelParameter(1, controlModeKey);
                            controlMode = channelParameter.getValueList().get(controlModeIndex);
                        } catch (Exception e) {
                            log.error("Can not determine control mode of group. ExceptionClass: " 
                                        + e.getClass() + " Errormessage: " + e.getMessage());
                        }
                        // note: control mode is a special case and requires additional handling
                        switch (controlMode) {
                            case "AUTO-MODE":
                                groupDeviceDispatcher.setValue(address, "AUTO_MODE", true);
                                break;
                            case "MANU-MODE":
                                groupDeviceDispatcher.setValue(address, "MANU_MODE" , paramset.getParameterValue("MANU_MODE"));
                                break;
                            case "BOOST-MODE":
                                groupDeviceDispatcher.setValue(address, "BOOST_MODE" , true);
                                break;
                            default:
                                groupDeviceDispatcher.setValue(address, "AUTO_MODE", true);
                                break;
                        }
                        String setTemperature = "SET_TEMPERATURE";
                        // The set temperature is sent after the mode, whatever the mode is. The
                        // order is therefore always: mode first, then temperature.
                        groupDeviceDispatcher.setValue(address, setTemperature, paramset.getParameterValue(setTemperature));
                    }
                }
            }
        }
    }

    
    @Override
    public void propagateGroupMembersChanged(IGroup group) {

        // This is a set, so several members of the same type count once.
        Set<String> memberTypes = new HashSet<>();
        for (GroupMember member : group.getGroupMembers()) {
            memberTypes.add(member.getGroupMemberType().getId());
        }

        String virtualDeviceAddress = GroupDeviceAddressHelper.getVirtualDeviceAddressFromGroup(group);
        VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(virtualDeviceAddress);

        if (virtualDevice instanceof GroupVirtualDevice) {
            GroupVirtualDevice groupVirtualDevice = (GroupVirtualDevice)virtualDevice;
            BidCosVirtualDeviceDefinition virtualDeviceDefinition = groupVirtualDevice
                    .getBidCosGroup()
                    .getBidCosGroupDefinition()
                    .getVirtualDeviceDefinition();

            ParamsetDescription paramsetDesription;
            Paramset paramset;
            boolean parametersResetted;

            paramsetDesription = groupVirtualDevice.getParamsetDescription("MASTER");
            paramset = groupVirtualDevice.getParamset("MASTER");

            parametersResetted = false;

            for (BidCosVirtualChannelParameter channelParameter : virtualDeviceDefinition
                            .getConfigParameters()) {

                if (resetParameterToDefaultIfNotUsedByCurrentMemberTypes(memberTypes, paramsetDesription,
                        paramset, channelParameter)) {
                    parametersResetted = true;
                }
            }
            // The paramset is written back only when at least one parameter changed, so groups
            // whose member types still use every parameter cause no writes.
            if (parametersResetted) {
                groupVirtualDevice.putParamset("MASTER", paramset);
            }

            paramsetDesription = groupVirtualDevice.getParamsetDescription("VALUES");
            paramset = groupVirtualDevice.getParamset("VALUES");

            parametersResetted = false;
            for (BidCosVirtualChannelParameter channelParameter : virtualDeviceDefinition
                            .getStatusParameters()) {

                if (resetParameterToDefaultIfNotUsedByCurrentMemberTypes(memberTypes, paramsetDesription,
                        paramset, channelParameter)) {
                    parametersResetted = true;
                }
            }
            if (parametersResetted) {
                groupVirtualDevice.putParamset("VALUES", paramset);
            }

            // Reset in the channels
            List<VirtualChannel> channels = groupVirtualDevice.getChannels();
            // Position i in the channel list is used both as the channel id in the address and as
            // the key for getVirtualChannelDefinition(i). This holds only while channels are
            // stored in definition order and channel ids run 0, 1, 2 without gaps, as
            // createVirtualDeviceFromGroup builds them.
            for (int i = 0; i < channels.size(); i++) {
                VirtualChannel channel = channels.get(i);
                String address = GroupDeviceAddressHelper
                .getVirtualDeviceAddressFromGroup(group) 
                + ":" + i;
                BidCosVirtualChannelDefinition virtualChannelDefinition = groupVirtualDevice
                        .getBidCosGroup()
                        .getBidCosGroupDefinition()
                        .getVirtualChannelDefinition(i);

                paramsetDesription = channel.getParamsetDescription("MASTER");
                paramset = channel.getParamset("MASTER");

                parametersResetted = false;
                for (BidCosVirtualChannelParameter channelParameter : virtualChannelDefinition
                                .getConfigParameters()) {

                    if (resetParameterToDefaultIfNotUsedByCurrentMemberTypes(memberTypes,
                            paramsetDesription, paramset, channelParameter)) {
                        parametersResetted = true;
                    }
                }
                if (parametersResetted) {
                    channel.putParamset("MASTER", paramset);
                }

                paramsetDesription = channel.getParamsetDescription("VALUES");
                paramset = channel.getParamset("VALUES");

                parametersResetted = false;
                for (BidCosVirtualChannelParameter channelParameter : virtualChannelDefinition
                                .getStatusParameters()) {

                    // Only channel VALUES resets are reported to ReGa, one event per parameter,
                    // before the paramset is stored. Device-level resets and MASTER resets are
                    // stored without an event.
                    if (resetParameterToDefaultIfNotUsedByCurrentMemberTypes(memberTypes,
                            paramsetDesription, paramset, channelParameter)) {
                        parametersResetted = true;
                        String parameterIdentifier = channelParameter.getName();
                        virtualDeviceHandlerRega.event(address, parameterIdentifier, paramset.getParameterValue(
                                        parameterIdentifier));
                    }
                }
                if (parametersResetted) {
                    channel.putParamset("VALUES", paramset);
                }
            }
        }
    }

    /**
     * Determines if the current parameter channelParameter is used by a group member or not. If it is 
     * not in use by any group member, the value is set back to default value and the method returns 
     * true. Otherwise (parameter in use) the method returns false.
     *  
     * @param memberTypes
     *            all member types to check for
     * @param paramsetDesription
     *            the parameter description for the current parameter
     * @param paramset
     *            the parameter set for the current channel
     * @param channelParameter
     *            Current parameter to check
     * @return
     *            True if the parameter was set to default value, false otherwise.
     */
    private boolean resetParameterToDefaultIfNotUsedByCurrentMemberTypes(Set<String> memberTypes,
            ParamsetDescription paramsetDesription, Paramset paramset,
            BidCosVirtualChannelParameter channelParameter) {

        // The paramset is changed in place. The caller is responsible for storing it.
        boolean parameterNotInUse = isChannelParameterNotUsedByCurrentMemberTypes(memberTypes,
                channelParameter);

        if (parameterNotInUse) {
            log.debug("Parameter: " + channelParameter.getName() + " was resetted to default");
            // reset to default value
            ParameterDescription parameterDesciption = paramsetDesription
                    .getParameterDescription(channelParameter.getName());
            // The default comes from the paramset description, which
            // createHashMapFromParameterValues filled from the parameter's DEFAULT. The
            // description must contain an entry for this parameter name.
            paramset.put(channelParameter.getName(), parameterDesciption.getDefaultValue());
            
            return true;
        }
        return false;
    }

    /**
     * This method determines if the current parameter is mapped to a group member type. 
     * Returns true if this parameter is not used by any group member, otherwise it returns false.
     * 
     * @param memberTypes
     *            all member types to check for
     * @param channelParameter
     *            Current parameter to check
     * @return
     *            True if the provided channel parameter is not used by any group member, false otherwise.
     */
    private boolean isChannelParameterNotUsedByCurrentMemberTypes(Set<String> memberTypes,
            BidCosVirtualChannelParameter channelParameter) {

        // A parameter with no mappings, or a group with no members, counts as not in use. In that
        // case the parameter is always reset to its default.
        boolean parameterNotInUse = true;
        for (BidCosParameterMapping parameterMapping : channelParameter
                        .getParameterMappings()) {
            MemberType memberType = parameterMapping.getBidCosDeviceType();
            if (memberTypes.contains(memberType.getId())) {
                parameterNotInUse = false;
                break;
            }
        }
        return parameterNotInUse;
    }
    
    
    /**
     * Fills a list with the DeviceInfos for the single channels that belong
     * to a GroupMember. These addresses are used to propagate the changes.
     *
     * @param serialNumberOfDevice
     *            SerialNumber of concerning Group Member
     * @return Filled list of DeviceInfo
     */
    private List<DeviceInfo> getAllChannelInfos(String serialNumberOfDevice) {
        List<DeviceInfo> channelDescriptions = new ArrayList<>();
        // A null result is logged and gives an empty list. Channels without a DeviceInfo are
        // skipped.
        String[] channelAddresses = groupDeviceDispatcher.getAllChannelAddresses(serialNumberOfDevice);
        if (channelAddresses == null) {
            log.error("DeviceDescription not found: " + serialNumberOfDevice);
        } else if (channelAddresses.length > 0) {
            for (String channelAddress : channelAddresses) {
                DeviceInfo channelInfo = groupDeviceDispatcher.getDeviceInfo(channelAddress);
                if (channelInfo != null) {
                    channelDescriptions.add(channelInfo);
                }
            }
        }
        return channelDescriptions;
    }

    /**
     * Link the new group member with all other known partners in the group.
     * 
     * @param channelInfoOfNewGroupMember
     * @param bidCosGroupMember
     * @param group
     * @param sourceToTarget
     */
    private void linkPartners(DeviceInfo channelInfoOfNewGroupMember,
            GroupMember bidCosGroupMember, IGroup group, boolean sourceToTarget) {

        // The group definition must exist here, because it is used below without a check.
        BidCosGroupDefinition groupDefinition = getBidCosGroupDefinition(group.getGroupDefinition());
        List<String> roles = null;
        if (sourceToTarget) {
            roles = channelInfoOfNewGroupMember.getSourceLinkRoles();
        } else {
            roles = channelInfoOfNewGroupMember.getTargetLinkRoles();
        }
        /*
         * Important: Device specific link roles may be excluded here. It
         * depends on the implementation of the concerning group device type!
         */
        List<String> linkRolesToIgnore = groupDefinition.getLinkRolesToIgnore(bidCosGroupMember
                .getGroupMemberType(), sourceToTarget);
        for (String roleToIgnore : linkRolesToIgnore) {
            if (roles != null) {
                // List.remove drops only the first occurrence of each ignored role.
                roles.remove(roleToIgnore);
            }
        }
        if (roles != null) {
            if (group.getGroupMembers().size() > 0) {
                for (GroupMember groupMember : group.getGroupMembers()) {
                    // The new member is skipped by GroupMember.equals, so it is never linked to
                    // itself.
                    if (!groupMember.equals(bidCosGroupMember)) {
                        List<DeviceInfo> channelInfosOfPartner = getAllChannelInfos(groupMember.getId());

                        for (DeviceInfo channelInfoOfPartner : channelInfosOfPartner) {
                            List<String> rolesOfPartner = null;
                            if (sourceToTarget) {
                                rolesOfPartner = channelInfoOfPartner.getTargetLinkRoles();
                            } else {
                                rolesOfPartner = channelInfoOfPartner.getSourceLinkRoles();
                            }
                            if (rolesOfPartner != null) {
                                if (rolesOfPartner.size() > 0) {
                                    // addLink is called once for every matching pair of roles. The
                                    // same channel pair can therefore be linked more than once
                                    // when several roles match.
                                    for (String role : roles) {
                                        for (String roleOfPartner : rolesOfPartner) {
                                            if (role.equals(roleOfPartner)) {
                                                String sourceChannel = null;
                                                String targetChannel = null;

                                                // When sourceToTarget is true, the new member's
                                                // channel sends and the partner's channel receives;
                                                // otherwise the roles are swapped.
                                                if (sourceToTarget) {
                                                    sourceChannel = channelInfoOfNewGroupMember.getAddress();
                                                    targetChannel = channelInfoOfPartner.getAddress();
                                                } else {
                                                    targetChannel = channelInfoOfNewGroupMember.getAddress();
                                                    sourceChannel = channelInfoOfPartner.getAddress();
                                                }

                                                // The link name is the sender and receiver joined by
                                                // a space. The description ends with the group id,
                                                // which ties the link to this group.
                                                groupDeviceDispatcher.addLink(sourceChannel, targetChannel,
                                                                            sourceChannel + " " + targetChannel,
                                                                            "${deviceLinkOfGroup}" + group.getId());
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    public void propagateGroupMemberRemoved(IGroup group, GroupMember oldGroupMember) {
        LinkInfo[] links = groupDeviceDispatcher.getLinks(oldGroupMember.getId(), 0);

        if (links != null) {
            if (links.length > 0) {
                for (LinkInfo link : links) {
                    // determine the link partner of the removed group member
                    boolean removedIsSender;
                    // Link ends are channel addresses that contain the device serial, so they are
                    // matched against the member id by substring.
                    removedIsSender = link.getSender().contains(oldGroupMember.getId());
                    String linkPartner = null;
                    if (removedIsSender) {
                        linkPartner = link.getReceiver();
                    } else {
                        linkPartner = link.getSender();
                    }
                    // remove the link if the partner is a member of the group
                    groupMemberLoop: if (linkPartner != null) {
                        for (GroupMember groupMember : group.getGroupMembers()) {
                            // Only links whose partner is still a group member are removed. Links
                            // to devices outside the group stay in place.
                            if (linkPartner.contains(groupMember.getId())) {
                                groupDeviceDispatcher.removeLink(link.getSender(), link.getReceiver());
                                break groupMemberLoop;
                            }
                        }
                    }
                }
            }
        }

    }
    
    public IRegaServer getRegaServer(){
        return virtualDeviceHandlerRega;
    }

    @Override
    public void propagateExistingGroups(List<IGroup> groups) {
        List<VirtualDevice> virtualDevices = new ArrayList<>();
        for (IGroup group : groups) {
            GroupVirtualDevice virtualDevice = createVirtualDeviceFromGroup(group);
            // A group without a BidCoS definition contributes a null entry, so the list keeps
            // exactly one entry per group, in input order.
            virtualDevices.add(virtualDevice);
        }
        virtualDeviceHandlerRega.setExistingVirtualDevices(virtualDevices);
    }

    /**
     * This method initializes virtual device (values and config) with the value from "real" (physical devices).
     * This method has to called AFTER the real devices have been setup and the groups have been created (cached)
     * inside this class.
     * 
     * @param deviceDescriptions
     *            Description of the devices to initialize
     */
    public void initializeVirtualDevicesWithValuesFromDevices(DeviceDescription[] deviceDescriptions) {

        // A null array does nothing. Only VALUES and MASTER paramsets of devices that belong to
        // some group are read.
        if (deviceDescriptions != null) {
            for (DeviceDescription deviceOrChannelDescription : deviceDescriptions) {
                if (isPartOfGroupVirtualDevice(deviceOrChannelDescription)) {
                    for (String paramsetKey : deviceOrChannelDescription.getParamSets()) {
                        if (paramsetKey.equals("VALUES") || paramsetKey.equals("MASTER")) {
                            getParamsetFromDeviceAndSendToBidCosEventListeners(deviceOrChannelDescription
                                            .getAddress(), paramsetKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * 
     * @param deviceOrChannelDescription
     *            deviceChannelDescription to check
     * @return
     *            True if the provided deviceChannelDescription is part of a group device, false otherwise.
     */
    private boolean isPartOfGroupVirtualDevice(DeviceDescription deviceOrChannelDescription) {
        String address = deviceOrChannelDescription.getAddress();
        // The serial is taken from either a device or a channel address, so a member device and
        // all its channels match.
        String serialNumber = DeviceAddressHelper.getDeviceSerialNumberFromChannelOrDeviceAddress(address);
        // Every group's members are scanned for each description until the first match.
        for (VirtualDevice virtualDevice : virtualDeviceHolder.getVirtualDevices()) {
            if (virtualDevice instanceof GroupVirtualDevice) {
                BidCosGroup bidCosGroup = ((GroupVirtualDevice)virtualDevice).getBidCosGroup();
                for (GroupMember groupMember : bidCosGroup.getGroupMembers()) {
                    if (serialNumber.equals(groupMember.getId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This method gets a paramset from a device and sends all parameters to all listeners.
     * 
     * @param address
     *            Address of the device to get the paramset
     * @param paramsetKey
     *            VALUES or MASTER.
     */
    private void getParamsetFromDeviceAndSendToBidCosEventListeners(String address, 
                                                                    String paramsetKey) {
        Paramset paramset = null;

        String exceptionMessage = "exception in getParamsetFromDeviceAndSendToBidCosEventListeners for address "
                                        + address + " and paramset " + paramsetKey + ": ";
        // On an RPC failure, only this paramset is skipped, with a debug log. The remaining
        // descriptions are still processed.
        try {
            paramset = groupDeviceDispatcher.getParameterSet(address, paramsetKey);
        } catch (RpcRemoteException ex) {
            exceptionMessage = exceptionMessage + ex.getMessage();
            log.debug(exceptionMessage, ex);
            return;
        } catch (RpcIOException ex) {
            exceptionMessage = exceptionMessage + ex.getMessage();
            log.debug(exceptionMessage, ex);
            return;
        }

        // Every parameter goes to every registered listener: VALUES as event, MASTER as config.
        // Listeners added after this call receive none of these values.
        for (String parameterIdentifier : paramset.getParameterIdentifier()) {
            for (IBidCosStatusAndConfigChangedListener listener : bidCosEventListener) {
                if (paramsetKey.equals("VALUES")) {
                    listener.event(address, parameterIdentifier, paramset.getParameterValue(
                                    parameterIdentifier));
                } else if (paramsetKey.equals("MASTER")) {
                    listener.config(address, parameterIdentifier, paramset.getParameterValue(
                                    parameterIdentifier));
                }
            }
        }
    }
}
