/*
 * Turns the HmIP devices known to the server into heating-group members and answers queries for
 * them, either for all included devices or for chosen addresses. Each query reads devices from a
 * Vert.x shared local map and passes them to addGroupMembersOfDevice. That method picks a member
 * type from the channel types and, when only assignable members are wanted, drops channels linked
 * to other devices. Members are cached by channel address in idToMemberMap, so repeated queries
 * return the same GroupMember object for the same channel. Only devices in the INCLUDED state
 * yield members.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.MetadataUtil;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.GroupMemberType;
import de.eq3.lib.groupadministration.IGroupMemberProvider;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance owns the member cache, so members keep their identity only across calls to the same
 * provider.
 */
public class HmIPGroupMemberProvider implements IGroupMemberProvider {

    private static Eq3Logger log = new Eq3Logger(HmIPGroupMemberProvider.class);

    /**
     * Compared with the metadata value's toString(), so a stored Integer 3 matches just as the
     * string "3" does.
     */
    private static final String CHANNEL_MODE_SHUTTER_ORDINAL = "3";
    private static final String CHANNEL_MODE_DATA_ID = "channelMode";
    /**
     * Shared Vert.x local map keyed by device SGTIN. It is read on every query, so results reflect
     * the devices present at call time.
     */
    private final LocalMap<String, ShareableHMIPDevice> deviceMap;

    /**
     * Cache from channel address to member, filled lazily and never cleared here. A member object
     * therefore persists even after its device leaves the device map.
     */
    private final Map<String, GroupMember> idToMemberMap;

    /**
     * Only looks up the shared map by name; no device is read until a query runs.
     */
    public HmIPGroupMemberProvider(Vertx vertx) {
        deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        idToMemberMap = new HashMap<>();
    }

    /**
     * Channel addresses carry the channel index after a colon, so an address without one is taken
     * as a device address.
     */
    private boolean isDevice(String address) {
        return !address.contains(":");
    }

    /**
     * Resolves a device or channel address to its device by first cutting off the channel part,
     * e.g. "ABC:3" becomes "ABC". An exact key match wins. Otherwise the first key in key-set
     * order that ends with the address is returned, so a suffix shared by several devices yields
     * any one of them. Returns null for CENTRAL_DEVICE or when nothing matches.
     */
    public HMIPDevice getDevice(String legacyAddress) {
        String sgtinSuffix = legacyAddress;
        if (!isDevice(legacyAddress)) {
            sgtinSuffix = legacyAddress.split(":")[0];
        }
        if ("CENTRAL_DEVICE".equals(sgtinSuffix)) {
            return null;
        }
        if (deviceMap.get(sgtinSuffix) != null) {
            return deviceMap.get(sgtinSuffix);
        } else {
            // otherwise search for a device whose SGTIN ends with the given address
            for (String sgtin : deviceMap.keySet()) {
                if (sgtin.endsWith(sgtinSuffix)) {
                    return deviceMap.get(sgtin);
                }
            }
        }
        return null;
    }

    /**
     * Searches from the member's own channel index upward and returns the index of the first
     * channel of the given type. If none matches, the member's index comes back unchanged.
     * Example: for member "X:2" on a device whose channels 2, 3 and 4 exist and only 4 has the
     * type, the result is 4.
     */
    public int getChannelIndexOfType(HMIPDevice device, GroupMember groupMember, ChannelType channelType) {
        int index = DeviceUtil.getChannelIndex(groupMember.getId());
        for (int i = index; i < device.getChannelList().size(); i++) {
            IChannel channel = device.getChannel(i);
            if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == channelType) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Appends the members one device contributes, reusing cached objects. The channel at index 1
     * decides the path: a climate-control transceiver makes the whole device a single member at
     * channel 1, typed by channel 5, while any other device is scanned channel by channel. Switch
     * and key channels found during the scan are turned into members at the end. With
     * onlyAssignable set, linked channels are left out as the checks below describe.
     */
    private void addGroupMembersOfDevice(HMIPDevice device, List<GroupMember> groupMembers, boolean onlyAssignable) {
        // Devices of type ASIR_V1 are not supported
        if ("ASIR_V1".equals(device.getDeviceType().getDeviceDescription().getId())) {
            return;
        }
        List<ChannelDescription> channelDescriptions = device.getDeviceDescription().getChannelDescriptionList();
        List<Integer> switchChannel = new ArrayList<>();
        List<Integer> remoteControlChannel = new ArrayList<>();
        boolean linked = false;
        GroupMemberType groupMemberType = null;
        // Index 0 is not inspected here. A device with a single channel description adds no
        // members, because both channel lists stay empty.
        if (channelDescriptions.size() > 1) {
            ChannelDescription firstChannelDescription = channelDescriptions.get(1);
            switch (firstChannelDescription.getChannelTypeDescription().getChannelType()) {
                case HEATING_CLIMATECONTROL_TRANSCEIVER:
                    if (device.getDeviceType().getId() == 281) {
                        // Device type 281 is not supported
                        return;
                    }
                    if (channelDescriptions.get(5).getChannelTypeDescription().getChannelType() == ChannelType.LEVEL_COMMAND_TRANSMITTER_TEMPERATURE) {
                        // Devices with a temperature level command transmitter are not supported
                        return;
                    } else {
                        // If channel 5 has neither of these types, groupMemberType stays null and
                        // the device adds no member.
                        if (channelDescriptions.get(5).getChannelTypeDescription().getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER) {
                            groupMemberType = HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE;
                        } else if (channelDescriptions.get(5).getChannelTypeDescription().getChannelType() == ChannelType.HEATING_ROOM_TH_TRANSCEIVER) {
                            groupMemberType = HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE;
                        }
                    }
                    // A link partner on any channel that is neither a central-device link nor the
                    // device itself marks the whole device as linked.
                    if (onlyAssignable) {
                        // only central device links and links to the device itself are allowed
                        for (IChannel channel : device.getChannelList()) {
                            for ( LinkPartner linkPartner : channel.getLinkPartners()) {
                                if (linkPartner.isCentralDeviceLink() || linkPartner.getLinkPartnerID().equals(device.getID())) {
                                    // in case of an internal link (central device link) or a link to the device itself the device is not linked
                                } else {
                                    linked = true;
                                }
                            }
                        }
                    }
                    // HEATING_CLIMATECONTROL_TRANSCEIVER are added like a single channel member
                    if (!linked && groupMemberType != null) {
                        // The member id is the channel 1 address, so in this branch the device is
                        // represented by that one channel.
                        String memberId = DeviceUtil.getChannelAddress(device.getID(), 1);
                        // Reusing the cached member keeps the same object for this channel across
                        // calls.
                        GroupMember member = idToMemberMap.get(memberId);
                        if (member == null) {
                            member = new GroupMember(groupMemberType, memberId);
                            idToMemberMap.put(memberId, member);
                        }
                        groupMembers.add(member);
                    }
                    break;
                default:
                    // search through the channel inspecting the channel types
                    for (int i = 0; i < channelDescriptions.size(); i++) {
                        // Both values are reset per channel, so one channel's link state or type
                        // cannot carry over to the next.
                        linked = false;
                        groupMemberType = null;
                        ChannelDescription channelDescription = channelDescriptions.get(i);
                        IChannel channel;
                        ChannelType channelType = channelDescription.getChannelTypeDescription().getChannelType();
                        switch (channelType) {
                            // Each floor-heating channel of either type becomes its own
                            // FLOOR_HEATING member.
                            case CLIMATECONTROL_FLOOR_TRANSCEIVER:
                            case CLIMATECONTROL_FLOOR_PUMP_TRANSCEIVER:
                                String floorHeatingMemberId = DeviceUtil.getChannelAddress(device.getID(), i);
                                groupMemberType = HmIPGroupMemberDefinition.FLOOR_HEATING_MEMBER_TYPE;
                                if (onlyAssignable) {
                                    channel = device.getChannel(i);
                                    // If the climating channel is linked to another device, then it is not seen as assignable
                                    for (LinkPartner linkPartner : channel.getLinkPartners()) {
                                        // Only central-device links are ignored here, so a link
                                        // back to the same device also counts as linked.
                                        if (!linkPartner.isCentralDeviceLink()) {
                                            linked = true;
                                        }
                                    }
                                }
                                if (!linked) {
                                    // single member can be added
                                    GroupMember member = idToMemberMap.get(floorHeatingMemberId);
                                    if (member == null) {
                                        member = new GroupMember(groupMemberType, floorHeatingMemberId);
                                        idToMemberMap.put(floorHeatingMemberId, member);
                                    }
                                    groupMembers.add(member);
                                }
                                break;
                            // Key and switch channels are only recorded here; their members are
                            // built after the scan.
                            case KEY_TRANSCEIVER:
                                remoteControlChannel.add(i);
                                break;
                            case SWITCH_TRANSMITTER:
                                switchChannel.add(i);
                                break;
                                // There are different channelMode values possible which are stored in the metadata field named "channelMode"
                            case MULTI_MODE_INPUT_TRANSMITTER: {
                                // The mode is read from stored metadata for this channel address,
                                // and a missing value is treated like any unsupported mode.
                                String memberId = DeviceUtil.getChannelAddress(device.getID(), i);
                                Object channelMode = MetadataUtil.getMetaData(memberId, CHANNEL_MODE_DATA_ID);
                                // Only shutter mode (3) is supported
                                if (channelMode == null || !CHANNEL_MODE_SHUTTER_ORDINAL.equals(channelMode.toString())) {
                                    log.debug("The device {} could not be used as group device, known mode is {}, only mode 3 is supported", memberId,
                                            channelMode);
                                    // This break leaves the inner switch, so the channel adds no
                                    // member. In shutter mode, control instead falls through and
                                    // the channel is handled as a window sensor.
                                    break;
                                }
                            }
                                // deliberately no break statement
                            case ROTARY_HANDLE_TRANSCEIVER:
                            case SHUTTER_CONTACT_TRANSCEIVER:
                                // Rotary handles, shutter contacts and multi-mode inputs in
                                // shutter mode all become window-sensor members.
                                groupMemberType = HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE;
                                if (onlyAssignable) {
                                    channel = device.getChannel(i);
                                    // If the shutter sensor channel is linked to another device, then it is not seen as assignable
                                    for (LinkPartner linkPartner : channel.getLinkPartners()) {
                                        if (linkPartner.isCentralDeviceLink() || linkPartner.getLinkPartnerID().equals(device.getID())) {
                                            // in case of an internal link (central device link) it is not linked
                                        } else {
                                            linked = true;
                                        }
                                    }
                                }
                                if (!linked) {
                                    // single member can be added
                                    String memberId = DeviceUtil.getChannelAddress(device.getID(), i);
                                    GroupMember member = idToMemberMap.get(memberId);
                                    if (member == null) {
                                        member = new GroupMember(groupMemberType, memberId);
                                        idToMemberMap.put(memberId, member);
                                    }
                                    groupMembers.add(member);
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        // the switch members need 3 channels
        if (switchChannel.size() > 0) {
            // A switch member is the switch transmitter channel itself, but its link check covers
            // the three channels after it. For example, a transmitter at index 3 is checked
            // through channels 4, 5 and 6, and a foreign link on any of them excludes the member.
            groupMemberType = HmIPGroupMemberDefinition.SWITCH_MEMBER_TYPE;
            for (Integer channelIndex : switchChannel) {
                linked = false;
                if (onlyAssignable) {
                    // only central device links and links to the device itself are allowed
                    for (int i = 1; i <= 3; i++) {
                        // Iterate through all channels which contribute to a switch group to check them for linkage
                        IChannel channel = device.getChannel(channelIndex + i);
                        for (LinkPartner linkPartner : channel.getLinkPartners()) {
                            if (linkPartner.isCentralDeviceLink() || linkPartner.getLinkPartnerID().equals(device.getID())) {
                                // in case of an internal link (central device link) or a link to the device itself the device is not linked
                            } else {
                                linked = true;
                            }
                        }
                    }
                }
                if (!linked) {
                    // single member can be added
                    String memberId = DeviceUtil.getChannelAddress(device.getID(), channelIndex);
                    GroupMember member = idToMemberMap.get(memberId);
                    if (member == null) {
                        member = new GroupMember(groupMemberType, memberId);
                        idToMemberMap.put(memberId, member);
                    }
                    groupMembers.add(member);
                }
            }
        } else if (remoteControlChannel.size() > 0) { // Remote control members refer to a single key transceiver channel
            // Key channels become members only when the device has no switch channel. A key
            // channel linked to its own device is always skipped. A link to another device skips
            // it only when onlyAssignable is set, so getAllAvailableGroupMembers still lists it.
            groupMemberType = HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE;
            for (Integer channelIndex : remoteControlChannel) {
                linked = false;
                boolean internalLinked = false;
                IChannel channel = device.getChannel(channelIndex);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (linkPartner.getLinkPartnerID().equals(device.getID())) {
                        internalLinked = true;
                    } else if (!linkPartner.isCentralDeviceLink()) {
                        linked = true;
                    }
                }
                if (!internalLinked) {
                    if (!linked || !onlyAssignable) {
                        // single member can be added
                        String memberId = DeviceUtil.getChannelAddress(device.getID(), channelIndex);
                        GroupMember member = idToMemberMap.get(memberId);
                        if (member == null) {
                            member = new GroupMember(groupMemberType, memberId);
                            idToMemberMap.put(memberId, member);
                        }
                        groupMembers.add(member);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list on every call from all included devices, in the map's key-set order, with
     * link checks applied.
     */
    @Override
    public List<GroupMember> getAllAvailableAndAssignableGroupMembers() {
        List<GroupMember> groupMembers = new ArrayList<>();
        System.out.println(deviceMap.size());
        // search through all known devices and create the group members
        for (String sgtin : deviceMap.keySet()) {
            HMIPDevice device = deviceMap.get(sgtin);
            if (device.getInclusionState() == InclusionState.INCLUDED) {
                addGroupMembersOfDevice(device, groupMembers, true);
            }
        }
        return groupMembers;
    }

    /**
     * find the group members of specific devices.
     */
    @Override
    public List<GroupMember> getAvailableAndAssignableGroupMembers(List<String> groupMemberIdentifiers) {
        // Each identifier is resolved to its whole device, so every assignable member of that
        // device is returned, not only a named channel. Unknown or not-included addresses are
        // skipped, and two identifiers on one device add its members twice.
        List<GroupMember> groupMembers = new ArrayList<>();
        for (String groupMemberIdentifier : groupMemberIdentifiers) {
            HMIPDevice device = getDevice(groupMemberIdentifier);
            if (device != null && device.getInclusionState() == InclusionState.INCLUDED) {
                addGroupMembersOfDevice(device, groupMembers, true);
            }
        }
        return groupMembers;
    }

    /**
     * Same scan without link checks, so linked channels are included, though key channels linked
     * to their own device are still left out.
     */
    @Override
    public List<GroupMember> getAllAvailableGroupMembers() {
        List<GroupMember> groupMembers = new ArrayList<>();
        for (String sgtin : deviceMap.keySet()) {
            HMIPDevice device = deviceMap.get(sgtin);
            if (device.getInclusionState() == InclusionState.INCLUDED) {
                addGroupMembersOfDevice(device, groupMembers, false);
            }
        }
        return groupMembers;
    }

    /**
     * For each given member, recomputes its device's assignable members and keeps the one with the
     * same id. Members that are now linked, unknown or not included are dropped. The contains
     * check lists a member once even if it appears twice in the input.
     */
    @Override
    public List<GroupMember> getAssignableGroupMembers(List<GroupMember> availableGroupMembers) {
        List<GroupMember> groupMembers = new ArrayList<>();
        for (GroupMember groupMember : availableGroupMembers) {
            HMIPDevice device = getDevice(groupMember.getId());
            if (device != null && device.getInclusionState() == InclusionState.INCLUDED) {
                List<GroupMember> deviceMembers = new ArrayList<>();
                addGroupMembersOfDevice(device, deviceMembers, true);
                for (GroupMember deviceMember : deviceMembers) {
                    if (deviceMember.getId().equals(groupMember.getId()) && !groupMembers.contains(deviceMember)) {
                        groupMembers.add(deviceMember);
                    }
                }
            }
        }
        return groupMembers;
    }

    /**
     * Builds the complete assignable list on every call and scans it linearly; returns null when
     * no member has this id.
     */
    @Override
    public GroupMember getAvailableAndAssignableGroupMember(String id) {
        for (GroupMember groupMember : getAllAvailableAndAssignableGroupMembers()) {
            if (groupMember.getId().equals(id)) {
                return groupMember;
            }
        }
        return null;
    }

    /**
     * Same lookup over all available members, so a channel linked to another device is still found
     * here.
     */
    @Override
    public GroupMember getAvailableGroupMember(String id) {
        for (GroupMember groupMember : getAllAvailableGroupMembers()) {
            if (groupMember.getId().equals(id)) {
                return groupMember;
            }
        }
        return null;
    }

}
