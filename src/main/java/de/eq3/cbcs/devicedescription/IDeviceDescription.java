package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The description of a device: its device types (one per firmware range), channels, internal links and service
 * parameters.
 */
public interface IDeviceDescription {

    String getId();

    String getType();

    int getVersion();

    List<DeviceType> getDeviceTypeList();

    void addDeviceType(DeviceType deviceType);

    List<ChannelDescription> getChannelDescriptionList();

    List<InternalLinkDescription> getInternalLinkDescriptionList();

    ConfigurationDescription getServiceDescription();

    OemContainerDescription getOemContainerDescription();
}
