/*
 * Pushes parameter changes made on a group's virtual device to the real member devices over the
 * event bus, and converts group paramset values between internal and external form.
 * channelParamsetChanged finds the group channel description by index and picks the members whose
 * type fits that channel type. It maps each member to the matching device channel, converts the
 * known parameters and sends one DEVICE_CONFIG_SET or DEVICE_VALUE_SET command per device.
 * deviceParamsetChanged turns device-level changes into LINK_CONFIG_SET commands between the
 * source and target members named by the link definitions. valueChanged sends a single value to
 * one of these two methods, depending on whether its address holds a channel index. MASTER changes
 * first persist the whole group configuration.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.StateParameter;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.Paramset;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.ccu.groupdevice.hmip.service.internal.link.LinkDefinition;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.lib.groupadministration.GroupMember;
import de.eq3.lib.groupadministration.IGroup;
import de.eq3.lib.util.Eq3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives paramset and value updates from the group and dispatches them to the
 * individual members.
 */
public class HmIPGroupDispatcher implements IHmIPPutGetParamsetListener
{
  private static Eq3Logger log = new Eq3Logger(HmIPGroupDispatcher.class);
  /**
   * Sent as the caller id in every backend command this class builds.
   */
  private final static String CALLER_ID = "HMIP_GROUP";
  private final HmIPGroupMemberProvider memberProvider;
  private final HmIPGroupDefinitionProvider groupTypeProvider;
  /**
   * Event bus that carries device and link commands to member devices on the address
   * backend.command.hmip.
   */
  private final Vertx crRFDVertx;
  /**
   * Used only to send group persistence commands.
   */
  private final Vertx vertx;
  private final VirtualDeviceHolder virtualDeviceHolder;
  /**
   * Read and then incremented for each command sent, so the first command gets id 0, the next gets
   * 1, and so on. Past Integer.MAX_VALUE it wraps to negative values.
   */
  private int requestId = 0;

  public HmIPGroupDispatcher(Vertx crRFDVertx, Vertx vertx, HmIPGroupMemberProvider memberProvider, HmIPGroupDefinitionProvider groupTypeProvider, VirtualDeviceHolder virtualDeviceHolder)
  {
    this.crRFDVertx = crRFDVertx;
    this.vertx = vertx;
    this.memberProvider = memberProvider;
    this.groupTypeProvider = groupTypeProvider;
    this.virtualDeviceHolder = virtualDeviceHolder;
  }

  @Override
  public void channelParamsetChanged(IGroup hmipGroup, int channelIndex, String paramsetKey, HashMap<String, Object> paramset)
  {
    HmIPGroupDeviceDescription groupDeviceDescription = this.groupTypeProvider.getGroupDeviceDescription(hmipGroup.getGroupType());
    HmIPGroupChannelDescription groupChannelDescription = null;
    // Linear search for the first channel description whose index equals channelIndex; if none
    // matches, a warning is logged at the end and nothing is sent.
    for (HmIPGroupChannelDescription channelDescription : groupDeviceDescription.getChannelDescriptions())
    {
      if (channelDescription.getIndex() != channelIndex)
      {
        continue;
      }
      groupChannelDescription = channelDescription;
      break;
    }
    if (groupChannelDescription != null)
    {
      // Persistence runs once per call, before any forwarding, and only for MASTER changes.
      if ("MASTER".equals(paramsetKey))
      {
        // Persist the group configuration.
        this.updatePersistedGroupConfiguration(hmipGroup);
      }

      // Find all devices that handle the given channel
      List<String> affectedDevices = new ArrayList<String>();
      // Selection rule: a MAINTENANCE channel reaches every member. Otherwise each known member
      // type accepts only its listed channel types; for example, a switch member is picked for
      // SWITCH_TRANSMITTER or SWITCH_VIRTUAL_RECEIVER but not for KEY_TRANSCEIVER. Unknown member
      // types are only logged.
      for (GroupMember groupMember : hmipGroup.getGroupMembers())
      {
        if (groupChannelDescription.getChannelType() == ChannelType.MAINTENANCE)
        {
          // The member id is used as a legacy channel address in the forwarding loop below.
          affectedDevices.add(groupMember.getId());
        }
        else if (HmIPGroupMemberDefinition.RADIATOR_THERMOSTAT_MEMBER_TYPE.equals(groupMember.getGroupMemberType()))
        {
          if (groupChannelDescription.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER)
          {
            affectedDevices.add(groupMember.getId());
          }
        }
        else if (HmIPGroupMemberDefinition.WALLMOUNTED_THERMOSTAT_MEMBER_TYPE.equals(groupMember.getGroupMemberType()))
        {
          if (groupChannelDescription.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER || groupChannelDescription.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER)
          {
            affectedDevices.add(groupMember.getId());
          }
        }
        else if (HmIPGroupMemberDefinition.REMOTE_CONTROL_MEMBER_TYPE.equals(groupMember.getGroupMemberType()))
        {
          if (groupChannelDescription.getChannelType() == ChannelType.KEY_TRANSCEIVER)
          {
            affectedDevices.add(groupMember.getId());
          }
        }
        else if (HmIPGroupMemberDefinition.SENSOR_WINDOW_MEMBER_TYPE.equals(groupMember.getGroupMemberType()))
        {
          if (groupChannelDescription.getChannelType() == ChannelType.SHUTTER_CONTACT_TRANSCEIVER || groupChannelDescription.getChannelType() == ChannelType.ROTARY_HANDLE_TRANSCEIVER)
          {
            affectedDevices.add(groupMember.getId());
          }
        }
        else if (HmIPGroupMemberDefinition.SWITCH_MEMBER_TYPE.equals(groupMember.getGroupMemberType()))
        {
          if (groupChannelDescription.getChannelType() == ChannelType.SWITCH_TRANSMITTER || groupChannelDescription.getChannelType() == ChannelType.SWITCH_VIRTUAL_RECEIVER)
          {
            affectedDevices.add(groupMember.getId());
          }
        }
        else
        {
          log.debug("Unhandled member type " + groupMember.getGroupMemberType().getId());
        }
      }

      if (affectedDevices.size() > 0)
      {
        // forward the paramset changes to all devices
        for (String legacyAddress : affectedDevices)
        {
          HMIPDevice device = this.memberProvider.getDevice(legacyAddress);
          // As in valueChanged, -1 means the address has no channel part; such members, and
          // members with no known device, are skipped with a debug log.
          int deviceChannelIndex = DeviceUtil.getChannelIndex(legacyAddress);
          if (device != null && deviceChannelIndex != -1)
          {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // Default target is the member's own channel. The branches below change it:
            // MAINTENANCE goes to channel 0, SWITCH_VIRTUAL_RECEIVER to the next channel (member
            // channel 3 becomes 4), and HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER scans upward for
            // the first channel of that type.
            IChannel channel = device.getChannel(deviceChannelIndex);
            if (groupChannelDescription.getChannelType() == ChannelType.MAINTENANCE)
            {
              deviceChannelIndex = 0;
              channel = device.getChannel(deviceChannelIndex);
            }
            else if (groupChannelDescription.getChannelType() == ChannelType.SWITCH_VIRTUAL_RECEIVER)
            {
              deviceChannelIndex = deviceChannelIndex + 1;
              channel = device.getChannel(deviceChannelIndex);
            }
            else if (groupChannelDescription.getChannelType() == ChannelType.HEATING_CLIMATECONTROL_SWITCH_TRANSMITTER)
            {
              // If no channel of that type is found, deviceChannelIndex keeps the member's index.
              // If that index is already past the channel list, the loop does not run at all.
              for (int i = deviceChannelIndex; i < device.getChannelList().size(); i++)
              {
                channel = device.getChannel(i);
                if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == groupChannelDescription.getChannelType())
                {
                  deviceChannelIndex = i;
                  break;
                }
              }
            }

            // Stays null for paramset keys other than MASTER and VALUES, which stops the send
            // below.
            BackendCommandType commandType = null;
            if (paramsetKey.equals("MASTER"))
            {
              commandType = BackendCommandType.DEVICE_CONFIG_SET;
              for (String key : paramset.keySet())
              {
                // A key is forwarded only if the target channel knows it and its value is
                // non-null; it is converted with that channel's own parameter description. Other
                // keys are dropped without notice.
                ConfigurationParameter parameter = channel.getConfigurationParameter(key);
                Object value = paramset.get(key);
                if (parameter != null && value != null)
                {
                  value = DeviceUtil.convertParameterValue(parameter, value, false);
                  parameters.put(key, value);
                }
              }
            }
            else if (paramsetKey.equals("VALUES"))
            {
              commandType = BackendCommandType.DEVICE_VALUE_SET;
              for (String key : paramset.keySet())
              {
                StateParameter parameter = channel.getStateParameter(key);
                Object value = paramset.get(key);
                if (parameter != null && value != null)
                {
                  // For climate control only forward if the new value for ACTIVE_PROFILE is supported.
                  if ("ACTIVE_PROFILE".equals(key))
                  {
                    // Forwarded only when both the value and the parameter's max are numbers and
                    // the value does not exceed the max. For example, max 3 accepts 2 but drops 5,
                    // so a member with fewer profiles gets no profile change.
                    if (parameter.getMaxValue() instanceof Number && value instanceof Number && ((Number) parameter.getMaxValue()).intValue() >= ((Number) value).intValue())
                    {
                      value = DeviceUtil.convertParameterValue(parameter, value, false);
                      parameters.put(key, value);
                    }
                    else
                    {
                      log.debug("Ignore active profile, value " + value + " not supported for device" + legacyAddress);
                    }
                  }
                  else
                  {
                    value = DeviceUtil.convertParameterValue(parameter, value, false);
                    parameters.put(key, value);
                  }
                }
              }
            }
            // One command per device carries all the converted parameters; nothing is sent if
            // every key was filtered out.
            if (parameters.size() != 0 && commandType != null)
            {
              // The command is addressed by the device's access point id, device id and the
              // resolved channel index.
              DeviceChannelValuesCommandDTO channelValuesCommandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), device.getID(), deviceChannelIndex, CALLER_ID, this.requestId++,
                      commandType, parameters);
              this.crRFDVertx.eventBus().send("backend.command.hmip", channelValuesCommandDTO.toJson());
            }
          }
          else
          {
            log.debug("Could not determine device with address " + legacyAddress);
          }
        }
      }
    }
    else
    {
      log.warn("Could not find channel description for group " + hmipGroup.getGroupType() + " and channel " + channelIndex);
    }
  }

  @Override
  public void deviceParamsetChanged(IGroup hmipGroup, String paramsetKey, HashMap<String, Object> paramset)
  {
    // Here persistence runs before the group description lookup, so a MASTER change is persisted
    // even when the group type has no description.
    if ("MASTER".equals(paramsetKey))
    {
      // Persist the group configuration.
      this.updatePersistedGroupConfiguration(hmipGroup);
    }

    HmIPGroupDeviceDescription groupDeviceDescription = this.groupTypeProvider.getGroupDeviceDescription(hmipGroup.getGroupType());
    // Without a description or link definition, nothing is forwarded; a MASTER change is only
    // persisted.
    if (groupDeviceDescription != null && groupDeviceDescription.getGroupLinkDefinition() != null)
    {
      // Each link definition names a target member type and channel type and a source member type
      // and channel type. Every matching target gets the filtered values over a link from every
      // matching source.
      for (LinkDefinition linkDefinition : groupDeviceDescription.getGroupLinkDefinition().getFilteredDynamicLinkDefinitions(hmipGroup))
      {
        // Get all configurations for all dynamic parameters provided by the paramset.
        for (GroupMember groupMember : hmipGroup.getGroupMembers())
        {
          if (linkDefinition.getTargetGroupMemberType().equals(groupMember.getGroupMemberType()))
          {
            HMIPDevice targetDevice = this.memberProvider.getDevice(groupMember.getId());
            // The target channel index comes from the member provider by channel type, not from
            // the member address.
            int targetChannel = this.memberProvider.getChannelIndexOfType(targetDevice, groupMember, linkDefinition.getTargetChannelType());
            Map<String, Object> linkParameter = new HashMap<String, Object>();
            IChannel channel = targetDevice.getChannel(targetChannel);
            // A key is kept only if the link definition lists it as dynamic, the target channel's
            // link configuration description knows it, and its value is non-null.
            for (String key : paramset.keySet())
            {
              // Only forward dynamic parameters which are configured in the link definition.
              if (linkDefinition.getDynamicConfiguredParameter().contains(key))
              {
                // Format the parameter value.
                ConfigurationDescription linkConfigurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
                ConfigurationParameter parameter = linkConfigurationDescription.getParameter(key);
                Object value = paramset.get(key);
                if (parameter != null && value != null)
                {
                  // Format value
                  value = DeviceUtil.convertParameterValue(parameter, value, false);

                  // Add to parameter.
                  linkParameter.put(key, value);
                }
              }
            }

            // Forward value via links.
            for (GroupMember sourceGroupMember : hmipGroup.getGroupMembers())
            {
              // Example: two members whose type matches both source and target give four link
              // configurations for a self link (each target from both members) but only two
              // otherwise.
              if (sourceGroupMember.equals(groupMember) && !linkDefinition.isSelfLink())
              {
                // Skip the target member itself unless the link is a self link.
                continue;
              }
              if (!linkDefinition.getSourceGroupMemberType().equals(sourceGroupMember.getGroupMemberType()))
              {
                // Source group member type does not match.
                continue;
              }

              HMIPDevice sourceDevice = this.memberProvider.getDevice(sourceGroupMember.getId());
              int sourceChannel = this.memberProvider.getChannelIndexOfType(sourceDevice, sourceGroupMember, linkDefinition.getSourceChannelType());
              // Sent for each matching source even when no key survived the filter, in which case
              // the map is empty.
              this.sendLinkConfiguration(sourceDevice, sourceChannel, targetDevice, targetChannel, linkParameter);
            }
          }
        }
      }
    }
  }

  @Override
  public void valueChanged(IGroup hmipGroup, String address, String valueKey, Object value)
  {
    // An index of -1 means the address has no channel part, so the single value is treated as a
    // device-level VALUES change; otherwise it goes through the channel path with the parsed
    // index.
    int channelIndex = DeviceUtil.getChannelIndex(address);
    HashMap<String, Object> paramset = new HashMap<String, Object>();
    paramset.put(valueKey, value);
    if (channelIndex == -1)
    {
      // With VALUES as the key, neither path persists the group configuration.
      this.deviceParamsetChanged(hmipGroup, "VALUES", paramset);
    }
    else
    {
      this.channelParamsetChanged(hmipGroup, channelIndex, "VALUES", paramset);
    }
  }

  @Override
  public Paramset convertOutValues(IGroup hmipGroup, int channelIndex, String paramsetKey, Paramset internal)
  {
    // Passes out=true to DeviceUtil.convertParameterValue; convertInValues below passes false for
    // the opposite direction.
    return this.convertValues(hmipGroup, channelIndex, paramsetKey, internal, true);
  }

  @Override
  public RpcStruct convertInValues(IGroup hmipGroup, int channelIndex, String paramsetKey, RpcStruct external)
  {
    return this.convertValues(hmipGroup, channelIndex, paramsetKey, external, false);
  }

  private void updatePersistedGroupConfiguration(IGroup hmipGroup)
  {
    // If one of the members configuration changes, store the complete group configuration.
    String groupId = HmIPGroupVirtualDevice.getVirtualDeviceAddressFromGroup(hmipGroup);
    VirtualDevice device = this.virtualDeviceHolder.getVirtualDevice(groupId);
    if (device != null && device instanceof HmIPGroupVirtualDevice)
    {
      HmIPGroupVirtualDevice groupVirtualDevice = (HmIPGroupVirtualDevice) device;
      // Write persistence data
      JsonObject command = new JsonObject();
      command.put("command", "write");
      command.put("group.id", groupId);

      // Layout: the key dev holds the device paramset, and each channel's paramset is stored under
      // its channel index as a string, such as "0" or "1".
      JsonObject configuration = new JsonObject();

      // device parameters.
      configuration.put("dev", new JsonObject(groupVirtualDevice.getConfigurationParamset()));

      // channel parameters
      for (VirtualChannel channel : device.getChannels())
      {
        // The cast requires every channel of a group virtual device to be an
        // HmIPGroupVirtualChannel.
        HmIPGroupVirtualChannel groupVirtualChannel = (HmIPGroupVirtualChannel) channel;
        configuration.put(Integer.toString(groupVirtualChannel.getChannelIndex()), new JsonObject(groupVirtualChannel.getConfigurationParamset()));
      }

      command.put("group.configuration", configuration);
      // Sent without a reply handler, so the result of the write is not seen here.
      this.vertx.eventBus().send("Group.Persistence.Command", command);
    }
  }
  
  private Paramset convertValues(IGroup hmipGroup, int channelIndex, String paramsetKey, RpcStruct originalParamset, boolean out)
  {
    // Built from the original, so it is returned without conversion when no channel has this index
    // or the key is neither MASTER nor VALUES.
    Paramset paramset = new Paramset(originalParamset);
    HmIPGroupDeviceDescription groupDeviceDescription = this.groupTypeProvider.getGroupDeviceDescription(hmipGroup.getGroupType());
    HmIPGroupChannelDescription groupChannelDescription = null;
    for (HmIPGroupChannelDescription channelDescription : groupDeviceDescription.getChannelDescriptions())
    {
      if (channelDescription.getIndex() != channelIndex)
      {
        continue;
      }
      groupChannelDescription = channelDescription;
      break;
    }
    if (groupChannelDescription != null)
    {
      if ("MASTER".equals(paramsetKey))
      {
        for (String key : originalParamset.keySet())
        {
          // Keys with a configuration parameter are converted in the direction given by out;
          // unknown keys are passed on unchanged.
          ConfigurationParameter configurationParameter = groupChannelDescription.getConfigurationDescription().getParameter(key);
          if (configurationParameter != null)
          {
            paramset.put(key, DeviceUtil.convertParameterValue(configurationParameter, originalParamset.get(key), out));
          }
          else
          {
            paramset.put(key, originalParamset.get(key));
          }
        }
      }
      else if ("VALUES".equals(paramsetKey))
      {
        for (String key : originalParamset.keySet())
        {
          // VALUES keys are looked up in the channel's state description instead of its
          // configuration description.
          StateParameter stateParameter = groupChannelDescription.getStateDescription().getParameter(key);
          if (stateParameter != null)
          {
            paramset.put(key, DeviceUtil.convertParameterValue(stateParameter, originalParamset.get(key), out));
          }
          else
          {
            paramset.put(key, originalParamset.get(key));
          }
        }
      }
    }
    return paramset;
  }
  
  @Override
  public Paramset convertOutLinkValues(IGroup hmipGroup, String paramsetKey, Paramset internal)
  {
    return this.convertLinkValues(hmipGroup, paramsetKey, internal, true);
  }

  @Override
  public RpcStruct convertInLinkValues(IGroup hmipGroup, String paramsetKey, RpcStruct external)
  {
    return this.convertLinkValues(hmipGroup, paramsetKey, external, false);
  }

  private Paramset convertLinkValues(IGroup hmipGroup, String paramsetKey, RpcStruct originalParamset, boolean out)
  {
    // Only MASTER link values are converted; for other keys, or an unknown group type, the
    // paramset built from the input is returned.
    Paramset paramset = new Paramset(originalParamset);
    HmIPGroupDeviceDescription groupDeviceDescription = this.groupTypeProvider.getGroupDeviceDescription(hmipGroup.getGroupType());
    if (groupDeviceDescription != null && "MASTER".equals(paramsetKey))
    {
      for (String key : originalParamset.keySet())
      {
        // Link values use the group's device-level configuration description, not a channel one.
        ConfigurationParameter configurationParameter = groupDeviceDescription.getDeviceConfigurationDescription().getParameter(key);
        paramset.put(key, DeviceUtil.convertParameterValue(configurationParameter, originalParamset.get(key), out));
      }
    }
    return paramset;
  }

  public void sendLinkAction(HMIPDevice sourceDevice, int sourceChannel, HMIPDevice targetDevice, int targetChannel, BackendCommandType linkAction)
  {
    // The action command is addressed to the source device and channel and names the target device
    // and channel as the link peer.
    LinkCommandDTO commandDTO = new LinkCommandDTO(sourceDevice.getAccessPoint().getID(), sourceDevice.getID(), sourceChannel, CALLER_ID, this.requestId++, linkAction, targetDevice.getID(), targetChannel);
    this.crRFDVertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
  }

  public void sendLinkConfiguration(HMIPDevice sourceDevice, int sourceChannel, HMIPDevice targetDevice, int targetChannel, Map<String, Object> configuration)
  {
    // Unlike sendLinkAction, this command is addressed to the target device and channel and names
    // the source as the peer. The access point id still comes from the source device.
    LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(sourceDevice.getAccessPoint().getID(), targetDevice.getID(), targetChannel, CALLER_ID, this.requestId++, BackendCommandType.LINK_CONFIG_SET,
            sourceDevice.getID(), sourceChannel, configuration);
    this.crRFDVertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
  }
}
