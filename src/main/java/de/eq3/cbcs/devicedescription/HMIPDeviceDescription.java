/*
 * Holds what was read for one device and ties each device type back to it. Both the constructor
 * and addDeviceType call setDeviceDescription with this object, so each device type added through
 * them points to its description. The lists are kept as passed, not copied.
 */
package de.eq3.cbcs.devicedescription;

import java.util.List;

/**
 * The description of a HomeMatic IP device as read from its description file.
 */
public class HMIPDeviceDescription implements IDeviceDescription {

    private final List<ChannelDescription> channelDescriptionList;
    private final List<DeviceType> deviceTypeList;
    private final int version;
    private final String id;
    private final String type;
    private final String description;
    private final List<InternalLinkDescription> internalLinkDescriptionList;
    private final ConfigurationDescription serviceDescription;
    private final OemContainerDescription oemContainerDescription;

    public HMIPDeviceDescription(List<ChannelDescription> channelDescriptionList, List<DeviceType> deviceTypeList,
        int version, String id, String type, String description,
        List<InternalLinkDescription> internalLinkDescriptionList, ConfigurationDescription serviceDescription,
        OemContainerDescription oemContainerDescription) {

        this.channelDescriptionList = channelDescriptionList;
        this.deviceTypeList = deviceTypeList;
        this.version = version;
        this.id = id;
        this.type = type;
        this.description = description;
        this.internalLinkDescriptionList = internalLinkDescriptionList;
        this.serviceDescription = serviceDescription;
        this.oemContainerDescription = oemContainerDescription;
        // Runs after all fields are set, so each device type sees a complete description; a null
        // deviceTypeList throws NullPointerException here.
        for (DeviceType deviceType : deviceTypeList) {
            deviceType.setDeviceDescription(this);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public List<DeviceType> getDeviceTypeList() {
        return deviceTypeList;
    }

    @Override
    public void addDeviceType(DeviceType deviceType) {
        // The back link is set before the add, so a list that rejects additions makes add throw
        // after the device type already points here.
        deviceType.setDeviceDescription(this);
        deviceTypeList.add(deviceType);
    }

    @Override
    public List<ChannelDescription> getChannelDescriptionList() {
        return channelDescriptionList;
    }

    @Override
    public List<InternalLinkDescription> getInternalLinkDescriptionList() {
        return internalLinkDescriptionList;
    }

    @Override
    public ConfigurationDescription getServiceDescription() {
        return serviceDescription;
    }

    @Override
    public OemContainerDescription getOemContainerDescription() {
        return oemContainerDescription;
    }

    @Override
    public String toString() {
        // Prints only the channel count, which needs a non-null channel list.
        return "HMIPDeviceDescription [id=" + id + ", type=" + type + ", version=" + version + ", description="
            + description + ", channels=" + channelDescriptionList.size() + "]";
    }
}
