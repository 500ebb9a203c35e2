/*
 * Describes one group device type: its channel descriptions, version, virtual device type,
 * device-level configuration description and link definition. All of these are set once in the
 * constructor and only read afterwards. The dispatcher checks the link definition for null, so a
 * type may have no link definition.
 */
package de.eq3.ccu.groupdevice.hmip.service.internal;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.ccu.groupdevice.hmip.service.internal.link.HmIPGroupLinkDefinition;

import java.util.List;

public class HmIPGroupDeviceDescription
{
  private final List<HmIPGroupChannelDescription> channelDescriptions;
  private final int version;
  private final String virtualDeviceType;
  private final ConfigurationDescription configurationDescription;
  private final HmIPGroupLinkDefinition groupLinkDefinition;

  public HmIPGroupDeviceDescription(List<HmIPGroupChannelDescription> channelDescriptions, ConfigurationDescription configurationDescription, int version, String virtualDeviceType, HmIPGroupLinkDefinition groupLinkDefinition)
  {
    // The list reference is stored as passed, so later changes the caller makes to that list also
    // appear through getChannelDescriptions.
    this.channelDescriptions = channelDescriptions;
    this.configurationDescription = configurationDescription;
    this.version = version;
    this.virtualDeviceType = virtualDeviceType;
    this.groupLinkDefinition = groupLinkDefinition;
  }

  public List<HmIPGroupChannelDescription> getChannelDescriptions()
  {
    return this.channelDescriptions;
  }

  public int getVersion()
  {
    return this.version;
  }

  public String getVirtualDeviceType()
  {
    return this.virtualDeviceType;
  }

  /**
   * Device-level description, separate from the per-channel ones; the dispatcher's
   * convertLinkValues looks up link MASTER keys here.
   */
  public ConfigurationDescription getDeviceConfigurationDescription()
  {
    return this.configurationDescription;
  }

  public HmIPGroupLinkDefinition getGroupLinkDefinition()
  {
    return this.groupLinkDefinition;
  }
}
