/*
 * Turns device value notifications into group values. handle decodes either notification form into
 * per-channel value maps, and initializeVirtualDevicesWithValuesFromDevices feeds the members'
 * current device values into the same path. valuesReceived finds each group member backed by the
 * reporting device channel and calls aggregate for every group channel of the same channel type.
 * aggregate records the member's value in memberValues and combines the values of all current
 * members. Only when the result is non-null and differs from the channel's stored value does it
 * store the result and report it to ReGa.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.ccu.groupdevice.hmip.service.internal.aggregation.IValueAggregation;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Listens to the value notifications of the devices ("backend.notification.hmip"): a value of a group member
 * that a channel of its group aggregates is combined with the values of the other members, and a changed
 * aggregate is set on the group's virtual channel and sent to ReGa as an event. At the start the groups take the values
 * that their members' devices hold.
 */
public class HmIPGroupNotificationHandler implements Handler<Message<JsonObject>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HmIPGroupNotificationHandler.class);

    private final VirtualDeviceHandlerRega virtualDeviceHandlerRega;
    private final VirtualDeviceHolder virtualDeviceHolder;
    private final GroupAdministrationService groupAdministrationService;
    /**
     * Resolves a member id to its HmIP device; the code treats a null result as a member without a
     * device.
     */
    private final HmIPGroupMemberProvider memberProvider;
    /**
     * Supplies each group type's description: its channels and their per-parameter aggregations.
     */
    private final HmIPGroupDefinitionProvider definitionProvider;

    /** The last value of each member per parameter. */
    private final Map<String, Map<GroupMember, Object>> memberValues = new HashMap<>();

    public HmIPGroupNotificationHandler(VirtualDeviceHandlerRega virtualDeviceHandlerRega, VirtualDeviceHolder virtualDeviceHolder,
            GroupAdministrationService groupAdministrationService, HmIPGroupMemberProvider memberProvider,
            HmIPGroupDefinitionProvider definitionProvider) {
        this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
        this.virtualDeviceHolder = virtualDeviceHolder;
        this.groupAdministrationService = groupAdministrationService;
        this.memberProvider = memberProvider;
        this.definitionProvider = definitionProvider;
    }

    @Override
    public void handle(Message<JsonObject> message) {
        JsonObject body = message.body();
        // A message without a body is ignored.
        if (body == null) {
            return;
        }
        // The single-channel form is checked first. The multi-channel element is read only when
        // the single-channel one is absent, and a body with neither is ignored.
        if (body.containsKey(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_VALUES)) {
            DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO();
            notification.init(body);
            valuesReceived(notification.getDeviceId(), notification.getChannelIndex(), notification.getValues());
        } else if (body.containsKey(CommonEventBusIdentifier.JSON_ELEMENT_HMIP_DEVICE_CHANNEL_VALUES)) {
            DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO();
            notification.init(body);
            // Each listed channel passes through valuesReceived separately and is aggregated on
            // its own.
            for (Integer channelIndex : notification.getChannels()) {
                valuesReceived(notification.getDeviceId(), channelIndex, notification.getValues(channelIndex));
            }
        }
    }

    /**
     * The groups take the values that their members' devices hold (as the last notifications left them); to be called
     * when the groups' virtual devices have been created.
     */
    public void initializeVirtualDevicesWithValuesFromDevices(List<IGroup> groups) {
        for (IGroup group : groups) {
            for (GroupMember member : group.getGroupMembers()) {
                HMIPDevice device = memberProvider.getDevice(member.getId());
                // The device null check sits in the loop condition, so a member without a device
                // contributes no channels.
                for (int channelIndex = 0; device != null && channelIndex < device.getChannelList().size(); channelIndex++) {
                    // Copies the raw values out of the channel's parameter objects so that they
                    // take the shape of a notification's value map.
                    Map<String, Object> values = new HashMap<>();
                    ((HMIPChannel) device.getChannel(channelIndex)).getParameterValues()
                            .forEach((name, value) -> values.put(name, value.getValue()));
                    valuesReceived(device.getID(), channelIndex, values);
                }
            }
        }
    }

    /**
     * This method is synchronized so that memberValues, a plain HashMap, and the
     * read-compare-write of channel values are handled by one caller at a time, whether the call
     * comes from handle or from the initialisation.
     */
    private synchronized void valuesReceived(String deviceId, int channelIndex, Map<String, Object> values) {
        if (deviceId == null || values == null || values.isEmpty()) {
            return;
        }
        // Every group is scanned for each report, so a device that belongs to several groups
        // updates each of them.
        for (IGroup group : groupAdministrationService.getAllGroups()) {
            HmIPGroupDeviceDescription deviceDescription = definitionProvider.getGroupDeviceDescription(group.getGroupType());
            VirtualDevice virtualDevice = virtualDeviceHolder.getVirtualDevice(HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(group));
            // Skips groups whose type has no description, or whose virtual device is missing or
            // not a group device.
            if (deviceDescription == null || !(virtualDevice instanceof HmIPGroupVirtualDevice)) {
                continue;
            }
            for (GroupMember member : group.getGroupMembers()) {
                HMIPDevice device = memberProvider.getDevice(member.getId());
                // Only members backed by the reporting device count, and a channel index beyond
                // that device's channels is ignored.
                if (device == null || !deviceId.equals(device.getID()) || channelIndex >= device.getChannelList().size()) {
                    continue;
                }
                IChannel channel = device.getChannel(channelIndex);
                ChannelType reportingType = channel.getChannelDescription().getChannelTypeDescription().getChannelType();
                for (HmIPGroupChannelDescription channelDescription : deviceDescription.getChannelDescriptions()) {
                    // Matching is by channel type, not by index, so one member channel can feed
                    // several group channels of the same type.
                    if (channelDescription.getChannelType() == reportingType) {
                        aggregate(group, member, (HmIPGroupVirtualDevice) virtualDevice, channelDescription, values);
                    }
                }
            }
        }
    }

    private void aggregate(IGroup group, GroupMember member, HmIPGroupVirtualDevice virtualDevice, HmIPGroupChannelDescription channelDescription,
            Map<String, Object> values) {
        HmIPGroupVirtualChannel virtualChannel = null;
        for (VirtualChannel channel : virtualDevice.getChannels()) {
            // There is no break, so when several channels share the index the last one is used.
            // Every channel is cast to the group channel class.
            if (((HmIPGroupVirtualChannel) channel).getChannelIndex() == channelDescription.getIndex()) {
                virtualChannel = (HmIPGroupVirtualChannel) channel;
            }
        }
        if (virtualChannel == null) {
            return;
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            IValueAggregation aggregation = channelDescription.getAggregation(value.getKey());
            // A parameter counts only if this channel aggregates it and the member's type is one
            // the aggregation combines; other entries of the map are ignored.
            if (aggregation == null || !aggregation.getGroupMemberTypesForAggregation().contains(member.getGroupMemberType())) {
                continue;
            }
            // For example, group 5, channel 1 and parameter key A give "5/1/A", so the same
            // parameter on different groups or channels keeps separate member values.
            String valueId = group.getId() + "/" + channelDescription.getIndex() + "/" + value.getKey();
            // The LinkedHashMap keeps members in the order their first value arrived; a later
            // value of the same member keeps its place.
            Map<GroupMember, Object> valuesOfMembers = memberValues.computeIfAbsent(valueId, key -> new LinkedHashMap<>());
            valuesOfMembers.put(member, value.getValue());
            // Drops members that have left the group since they last reported, so their old values
            // no longer weigh in. This relies on GroupMember equality.
            valuesOfMembers.keySet().retainAll(group.getGroupMembers());

            // The stored internal value, which is null if never set, is given to the aggregation
            // and is also the reference for detecting a change.
            Object lastValue = virtualChannel.getStateValue(value.getKey());
            Object aggregated = aggregation.aggregate(valuesOfMembers, lastValue);
            // A null aggregate sets nothing, and an aggregate equal to the stored value produces
            // no event, so repeated identical reports stay silent.
            if (aggregated != null && !Objects.equals(aggregated, lastValue)) {
                virtualChannel.setStateValue(value.getKey(), aggregated);
                String address = virtualChannel.getDeviceDescription().getAddress();
                logger.debug("Group {} channel {}: {} = {}", group.getId(), address, value.getKey(), aggregated);
                // The event carries the value as getParamset("VALUES") returns it, which is the
                // form converted for ReGa by the channel's listener, not the internal aggregate.
                virtualDeviceHandlerRega.event(address, value.getKey(), virtualChannel.getParamset("VALUES").get(value.getKey()));
            }
        }
    }
}
