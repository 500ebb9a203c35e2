package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicedescription.AbstractParameter;
import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelType;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.StateDescription;
import de.eq3.cbcs.devicedescription.channelspecification.EpaperTextColor;
import de.eq3.cbcs.devicedescription.channelspecification.OpticalSignalBehaviour;
import de.eq3.cbcs.devicedescription.channelspecification.Repetitions;
import de.eq3.cbcs.devicedescription.channelspecification.SignalAcoustic;
import de.eq3.cbcs.devicedescription.channelspecification.SimpleRGBColor;
import de.eq3.cbcs.devicedescription.channelspecification.SoundFile;
import de.eq3.cbcs.devicedescription.channelspecification.TextIcon;
import de.eq3.cbcs.devicedescription.channelspecification.configparameter.UniversalLightMaxCapabilities;
import de.eq3.cbcs.devicedescription.channelspecification.stateparameter.GeneralStateParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.UnicodeStringWgdStateToInteger;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.IParameterValue;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.util.DeviceAddressingUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.IBackendApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.UndefinedValue;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.internal.MulticastFilterUtil;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesDeviantAddressCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceExclusionCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceRawApplicationFrameCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceUpdateCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.ICommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.LinkValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DeviceUtil {

    /**
     * Separates key and value in multi-record combined parameters after replaceDelimiter; it must
     * not occur inside values.
     */
    private static final String MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER = "\u00a7";

    /**
     * Separates pairs in multi-record combined parameters; replaceDelimiter inserts it in place of
     * the comma before each known key.
     */
    private static final String MULTIPLE_COMBINED_PARAMETER_DELIMITER = "\u00b0";

    public static final String DEVICE_STATE_UPDATE_PENDING = "UPDATE_PENDING";

    public static final String DEVICE_STATE_COMBINED_PARAMETER = "COMBINED_PARAMETER";

    public static final String DEVICE_STATE_PRESS_LONG_RELEASE = "PRESS_LONG_RELEASE";

    public static final String DEVICE_STATE_PRESS_LONG_START = "PRESS_LONG_START";

    public static final String DEVICE_VALUE_KEY_OEM_CONTAINER = "OEM";

    /**
     * An incoming string parameter with this value is turned into an empty string.
     */
    private static final String SPECIAL_VALUE_EMPTY_STRING = "$$$$$";

    public static final String SHARED_MAP_DEVICE_LAST_OEM_CONTAINER = "device.last.oem.container";

    /**
     * Bit in the excludeDevice flags that drops the request to an unreachable device.
     */
    public static final int DELETE_FLAG_FORCE = 0x02;

    public static final int DELETE_FLAG_DEFER = 0x04;

    public static final String ADDRESS_SEPERATOR = ":";
    // The special value of the channel index which indicates, that a device is meant
    public static final int DEVICE_CHANNEL_INDEX = -1;

    public static final int MAINTANCE_CHANNEL_IDX = 0;

    private static final String BACKUP_CHANNEL_ENABLED = "BACKUP_CHANNEL_ENABLED";

    private static final String CHANNEL_MODE_SHUTTER = "shutter";

    private static final String CHANNEL_MODE_BLIND = "blind";

    private static final String CHANNEL_MODE_DATA_ID = "channelMode";

    /**
     * Index 1 is the value sent for blind mode by migrateConfiguration.
     */
    private static final String[] blindChannelOperationModeStrings = new String[] {"SHUTTER", "BLIND"};
    /**
     * In ordinal mode, the position in this table is the value of the "nOT" combined keys: 0 gives
     * "100MS" and 15 gives "PERMANENTLY_ON".
     */
    private static final String[] enumStringsOnTimeList = new String[] {"100MS", "200MS", "300MS", "400MS", "500MS", "700MS", "1S", "2S", "3S", "5S", "7S", "10S",
            "20S", "40S", "60S", "PERMANENTLY_ON"};

    private static final String[] enumStringsRepetitions = Repetitions.getNames(16);

    private static final String[] enumStringsTextIcon = TextIcon.getNames();

    private static final String[] enumStringsSignalAcoustic = SignalAcoustic.getNotificationNames();

    private static final String[] enumStringsColors = SimpleRGBColor.getNames(true);


    private static final String[] enumStringsSoundFiles = SoundFile.getNames();

    private static final String SMOKE_DETECTOR_GROUP_CONFIG_PREFIX = "GROUP_";

    public static final String ASIR_V_1 = "ASIR_V1";

    /**
     * Stripped from device IDs to form legacy addresses; the empty default leaves IDs as they are.
     */
    private static String addressPrefix = "";

    private static Properties legacyParameters = new Properties();

    /**
     * When set, enum values travel to and from the client as ordinals instead of names.
     */
    private static boolean replaceEnumValueWithOrdinal = false;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DeviceUtil.class);

    /**
     * Values of one channel kept back by checkRequiredValues until the required companion values
     * arrive; shared by all callers.
     */
    private static DeviceChannelValuesCommandDTO storedDeviceChannelValuesCommandDTO;

    /**
     * Channel of CENTRAL_DEVICE used for central links.
     */
    private static final int CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL = 63;

    /**
     * Brings the device list of the backend client in line with the included devices of the first
     * master access point. Descriptions the backend already has unchanged are skipped, addresses
     * no longer present are deleted, and new or changed descriptions are sent with newDevices.
     * deviceAddresses receives the legacy addresses per device ID; entries are only added or
     * overwritten here, never removed.
     */
    public static void synchronizedBackendDevices(final IBackendApi backendClient, final String interfaceId, final Map<String, List<String>> deviceAddresses,
            boolean callDeleteDeviceForChangedDevices, Vertx vertx) throws AccessPointNotFoundException {

        logger.trace("before listDevices");

        VirtualRemoteControl virtualRemoteControl = null;
        // The virtual remote control is optional. Without an instance in the shared map, its
        // descriptions and its ID migration are skipped.
        Object o = vertx.sharedData().getLocalMap("LegacyAPIVirtualRemoteControlMap").get("LegacyAPIVirtualRemoteControlInstanceKey");
        if (o instanceof VirtualRemoteControl) {
            virtualRemoteControl = (VirtualRemoteControl) o;
        }

        DeviceDescription[] backendDeviceDescriptions = backendClient.listDevices(interfaceId);

        if (backendDeviceDescriptions != null)
            logger.trace("after listDevices; count: " + backendDeviceDescriptions.length);
        else
            logger.trace("after listDevices; count: 0 (backendDeviceDescriptions==null)");

        // Get devices
        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);
        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();

        // With no device map nothing is deleted or added.
        if (deviceMap != null) {

            // Collect devices which should be deleted
            List<String> devicesToDelete = new ArrayList<>();

            // Collect devices which should be added
            List<DeviceDescription> devicesToAdd = new ArrayList<>();

            for (HMIPDevice device : deviceMap.values()) {

                // Only included devices are reported. A device in any other inclusion state that
                // the backend still knows has its addresses deleted.
                if (device.getInclusionState() == InclusionState.INCLUDED) {

                    List<DeviceDescription> legacyDevices = getDeviceDescriptions(device);
                    devicesToAdd.addAll(legacyDevices);

                    // Store the addresses for faster access via local interface
                    List<String> legacyDeviceAddresses = legacyDevices.stream().map((legacyDevice) -> legacyDevice.getAddress()).collect(Collectors.toList());
                    deviceAddresses.put(device.getID(), legacyDeviceAddresses);
                }
            }

            // ID migration runs before the comparison, so the backend list already reflects
            // migrated IDs.
            if (virtualRemoteControl != null && virtualRemoteControl.isVirtualRemoteControlEnabled()) {
                backendDeviceDescriptions = virtualRemoteControl.handleIDMigration(interfaceId, backendClient, backendDeviceDescriptions);
                devicesToAdd.add(virtualRemoteControl.getDeviceDescription());
                devicesToAdd.addAll(virtualRemoteControl.getChannelDescriptions());

                // Keep back the descriptions of the access point if the migration gate is active
                handleVRCMigrationGate(vertx, virtualRemoteControl, devicesToAdd);
            }

            // Compare with the devices known by the backend
            if (backendDeviceDescriptions != null) {

                // A backend description equal to one in devicesToAdd is removed from that list, so
                // unchanged descriptions are not sent again. The comparison uses
                // DeviceDescription.equals.
                for (DeviceDescription deviceDescription : backendDeviceDescriptions) {

                    // If device is already there, remove it from newDevices
                    if (devicesToAdd.contains(deviceDescription)) {
                        devicesToAdd.remove(deviceDescription);
                    }

                    // Device is not in newDevices any more
                    else {
                        // Without callDeleteDeviceForChangedDevices, a changed description whose
                        // address is still present is not deleted; it is only sent again with
                        // newDevices. With the flag set, it is deleted first and then added again.
                        if (!callDeleteDeviceForChangedDevices) {
                            String backendAddr = deviceDescription.getAddress();
                            boolean foundMatch = false;
                            for (DeviceDescription devDescriptionToAdd : devicesToAdd) {
                                if (devDescriptionToAdd.getAddress().equals(backendAddr)) {
                                    foundMatch = true;
                                    break;
                                }
                            }
                            if (!foundMatch) {
                                devicesToDelete.add(backendAddr);
                            }
                        } else {
                            devicesToDelete.add(deviceDescription.getAddress());
                        }
                    }
                }
            }

            // Delete devices
            if (devicesToDelete.size() > 0) {
                // Deletion is sent before addition, so an address that is both deleted and
                // re-added is added after its deletion.
                logger.info(
                        String.format("updateDevicesForClient %s -> %d device addresses will be deleted", interfaceId, Integer.valueOf(devicesToDelete.size())));
                String[] devicesToDeleteArray = new String[devicesToDelete.size()];
                logger.trace("before deleteDevices: " + devicesToDelete.size());
                backendClient.deleteDevices(interfaceId, devicesToDelete.toArray(devicesToDeleteArray));
                logger.trace("after deleteDevices");
            }


            // Add devices
            if (devicesToAdd.size() > 0) {
                logger.info(String.format("updateDevicesForClient %s -> %d device addresses will be added", interfaceId, Integer.valueOf(devicesToAdd.size())));
                DeviceDescription[] devicesToAddArray = new DeviceDescription[devicesToAdd.size()];
                logger.trace("before newDevices: " + devicesToAdd.size());
                backendClient.newDevices(interfaceId, devicesToAdd.toArray(devicesToAddArray));
                logger.trace("after newDevices");
            }
        }

        logger.trace("Ended synchronizedBackendDevices");
    }

    /**
     * Returns collected DeviceDescription of all devices managed by this adapter.
     *
     * @return collected DeviceDescription of all devices managed by this adapter.
     */
    public static List<DeviceDescription> listDevices(Vertx vertx) throws AccessPointNotFoundException {
        IAccessPoint accessPoint = AccessPointUtil.getFirstMasterAccessPoint(vertx);

        // Get devices
        ConcurrentHashMap<String, HMIPDevice> deviceMap = accessPoint.getDeviceMap();

        List<DeviceDescription> devicesAndChannels = new ArrayList<>();

        // Only included devices are listed, in device map order, each followed by its channels.
        for (IDevice device : deviceMap.values()) {
            if (device.getInclusionState() == InclusionState.INCLUDED) {
                devicesAndChannels.addAll(getDeviceDescriptions(device));
            }
        }

        return devicesAndChannels;
    }

    /**
     * Returns the DeviceDescriptions of the device with the given address (device or channel).
     *
     * @param address
     * @return the DeviceDescriptions of the device and its channels.
     * @throws DeviceNotFoundException
     */
    public static List<DeviceDescription> getDeviceDescriptions(String address, Vertx vertx) throws DeviceNotFoundException {
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        // The channel index only has to exist; the result always covers the whole device and all
        // its channels. A device address (index -1) always passes the size check.
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        return getDeviceDescriptions(device);
    }

    public static List<DeviceDescription> getDeviceDescriptionsByID(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        // getDevice throws DeviceNotFoundException when the ID is unknown.
        IDevice device = getDevice(deviceID, vertx);
        return getDeviceDescriptions(device);
    }

    /**
     * Returns the DeviceDescriptions of the given device and all of its channels.
     *
     * @param device
     * @return the DeviceDescriptions of the given device and all of its channels.
     */
    public static List<DeviceDescription> getDeviceDescriptions(IDevice device) {

        // The list starts with the device description, followed by one entry per channel in
        // channel list order. The device's children array lists the same channel addresses.
        List<DeviceDescription> deviceAndChannels = new ArrayList<>();

        // Add device itself
        DeviceDescription deviceDescription = new DeviceDescription();
        // With Legacy.SwitchTypeAndSubtype set, the device type label and the description type
        // swap places. Channels take their parent type from the device type after this choice.
        if (ServiceProperties.getBool("Legacy.SwitchTypeAndSubtype", Boolean.FALSE)) {
            // Swap type and subtype
            deviceDescription.setType(device.getDeviceType().getLabel());
            deviceDescription.setSubtype(device.getDeviceDescription().getType());
        }
        else {
            deviceDescription.setType(device.getDeviceDescription().getType());
            deviceDescription.setSubtype(device.getDeviceType().getLabel());
        }
        deviceDescription.setAddress(getDeviceLegacyAddress(device.getID()));

        try {
            // The RF address bytes are read as one integer. An address of invalid length leaves
            // the radio address unset.
            byte[] addressBytes = ByteArrayUtils.getBytes(device.getAddress());
            deviceDescription.setRadioAddress(ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length));
        } catch (InvalidParameterLengthException e) {
            logger.trace("The rf-address has an invalid length", e);
        }

        // No parent device
        deviceDescription.setParent("");
        deviceDescription.setParentType("");

        // always report AES as active
        deviceDescription.setAesActive(1);

        // paramsets
        List<String> paramsets = new ArrayList<>();
        paramsets.add("MASTER");
        if (device.getDeviceDescription().getServiceDescription() != null) {
            paramsets.add("SERVICE");
        }
        deviceDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

        // firmwareversion
        int version = device.getFirmwareVersion();
        // Firmware versions are packed with the major part above bit 16, then 8 bits each for
        // minor and patch. Example: 67075 gives "1.6.3" (67075 / 65536 = 1, 1539 / 256 = 6, 67075
        // & 255 = 3).
        deviceDescription.setFirmwareVersion(
                String.format("%d.%d.%d", Integer.valueOf(version / 65536), Integer.valueOf((version & 65535) / 256), Integer.valueOf(version & 255)));
        // available firmwareversion
        version = device.getAvailableFirmwareVersion();
        deviceDescription.setAvailableFirmwareVersion(
                String.format("%d.%d.%d", Integer.valueOf(version / 65536), Integer.valueOf((version & 65535) / 256), Integer.valueOf(version & 255)));

        // set type version
        deviceDescription.setVersion(device.getDeviceDescription().getVersion());

        // Set firmware update state
        deviceDescription.setFirmwareUpdateState(translateFirmwareUpdateState(device.getUpdateState(), device.getLiveServerUpdateState()));
        deviceDescription.setUpdatable(device.getDeviceType().isUpdatable());

        // The access point itself gets flags 9; every other device gets 1.
        if (device.getID().equals(device.getAccessPoint().getID())) {
            deviceDescription.setFlags(9);
        }
        else {
            deviceDescription.setFlags(1);
        }

        deviceDescription.setRxMode(device.getListenerMode().getValue());

        deviceAndChannels.add(deviceDescription);

        // Add channels (including maintanance channel)
        ArrayList<IChannel> channels = device.getChannelList();
        // Channel index i is the position in the channel list. It is used for the address, the
        // index field and the children entry alike.
        String[] children = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            IChannel channel = channels.get(i);
            DeviceDescription channelDescription = new DeviceDescription();

            String channelType = getChannelType(channel);
            channelDescription.setType(channelType);

            String channelAddress = getChannelAddress(device.getID(), i);
            channelDescription.setAddress(channelAddress);
            children[i] = channelAddress;

            channelDescription.setParent(getDeviceLegacyAddress(device.getID()));
            channelDescription.setParentType(deviceDescription.getType());

            channelDescription.setIndex(i);

            // always report AES as active
            channelDescription.setAesActive(1);

            // No 'teamchannels'
            channelDescription.setChildren(new String[0]);
            channelDescription.setTeamChannels(new String[0]);

            // Paramsets
            paramsets.clear();
            // Paramset order is MASTER if the channel has a configuration, VALUES if it has
            // states, LINK if it takes part in links, then SERVICE if the device has a service
            // description.
            if (channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription() != null) {
                paramsets.add("MASTER");
            }

            if (channel.getChannelDescription().getChannelTypeDescription().getStateDescription() != null) {
                paramsets.add("VALUES");
            }

            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
                boolean addLink = true;
                // Alarm cond switch channels offer LINK only with BACKUP_CHANNEL_ENABLED, and
                // channels of ASIR_V1 devices never do.
                if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER
                        || channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER) {
                    addLink = isBackupChannelEnabled();
                }
                if (ASIR_V_1.equals(device.getDeviceType().getDeviceDescription().getId())) {
                        addLink = false;
                }

                if (addLink) {
                    paramsets.add("LINK");
                }
            }

            if (device.getDeviceDescription().getServiceDescription() != null) {
                paramsets.add("SERVICE");
            }
            channelDescription.setParamSets(paramsets.toArray(new String[paramsets.size()]));

            // Set type version
            int typeVersion = device.getDeviceDescription().getVersion();

            // Channels with PRESS_LONG get a higher type version
            if (channel.getStateParameter("PRESS_LONG") != null) {
                // Channels that have a PRESS_LONG state report the type version plus 10.
                typeVersion += 10;
            }

            channelDescription.setVersion(typeVersion);

            // Default flags
            if (((device.getDeviceType().getId() == 263) || (device.getDeviceType().getId() == 262)) && !(device.getFirmwareVersion() >= 131071)
                    && ((i == 4) || (i == 5) || (i == 7)))
                channelDescription.setFlags(0);
            else if (!(!(device.getFirmwareVersion() < 67072)) &&
                    ((device.getDeviceType().getId() == 277) || (device.getDeviceType().getId() == 279)) && (i == 8))
                channelDescription.setFlags(0);
            else if (!(!(device.getFirmwareVersion() < 67072)) &&
                    ((device.getDeviceType().getId() == 278) || (device.getDeviceType().getId() == 280)) && (i == 12))
                channelDescription.setFlags(0);
            else if (ASIR_V_1.equals(device.getDeviceType().getDeviceDescription().getId()) && (i == 1)){
                // Flags 0 are reported for channel 1 of ASIR_V1 devices and for the channels
                // picked above. These are channels 4, 5 and 7 of types 262 and 263 below firmware
                // 131071 (1.255.255 in the packing above). They also include channel 8 of types
                // 277 and 279, and channel 12 of types 278 and 280, below 67072 (1.6.0).
                channelDescription.setFlags(0);
            }
            else if (((device.getDeviceType().getId() == 305) || (device.getDeviceType().getId() == 306)) && ((i == 9) || (i == 11) || (i == 12))){
                // Channels 9, 11 and 12 of types 305 and 306 get flags 0 whatever the firmware.
                channelDescription.setFlags(0);
            }
            else {
                // Alarm cond switch channels report flags 1 only with BACKUP_CHANNEL_ENABLED; all
                // other channels default to 1.
                if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_RECEIVER
                        || channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.ALARM_COND_SWITCH_TRANSMITTER) {
                    if (isBackupChannelEnabled()) {
                        channelDescription.setFlags(0x01);
                    } else {
                        channelDescription.setFlags(0x00);
                    }
                } else {
                    channelDescription.setFlags(0x01);
                }
            }


            // Direction (optional)
            switch (channel.getChannelDescription().getChannelTypeDescription().getLinkRole()) {

            case NONE:
                channelDescription.setDirection(0);
                channelDescription.setLinkSourceRoles("");
                channelDescription.setLinkTargetRoles("");
                break;

            case SENDER:
                // Direction 1 with source roles applies unless the device is ASIR_V1, or the
                // channel is an alarm cond switch channel while the backup channel is disabled.
                // Those cases get direction 0 and no roles.
                if (!ASIR_V_1.equals(device.getDeviceType().getDeviceDescription().getId())
                        && (channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.ALARM_COND_SWITCH_RECEIVER
                                && channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.ALARM_COND_SWITCH_TRANSMITTER
                                || isBackupChannelEnabled())) {
                    channelDescription.setDirection(1);
                    String linkSourceRoles = "";
                    // Link type names are joined by single spaces, so two types give "A B" with no
                    // leading or trailing space.
                    for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                        if (linkSourceRoles.length() != 0)
                            linkSourceRoles += " ";
                        linkSourceRoles += linkType.name();
                    }
                    channelDescription.setLinkSourceRoles(linkSourceRoles);
                    channelDescription.setLinkTargetRoles("");
                    break;
                } else {
                    channelDescription.setDirection(0);
                    channelDescription.setLinkSourceRoles("");
                    channelDescription.setLinkTargetRoles("");
                    break;
                }

            case RECEIVER:
                if (!ASIR_V_1.equals(device.getDeviceType().getDeviceDescription().getId())
                        && (channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.ALARM_COND_SWITCH_RECEIVER
                                && channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.ALARM_COND_SWITCH_TRANSMITTER
                                || isBackupChannelEnabled())) {
                    // Receivers mirror the sender case, with direction 2 and target roles.
                    channelDescription.setDirection(2);
                    String linkTargetRoles = "";
                    for (LinkType linkType : channel.getChannelDescription().getChannelTypeDescription().getLinkTypes()) {
                        if (linkTargetRoles.length() != 0)
                            linkTargetRoles += " ";
                        linkTargetRoles += linkType.name();
                    }
                    channelDescription.setLinkSourceRoles("");
                    channelDescription.setLinkTargetRoles(linkTargetRoles);
                    break;
                } else {
                    channelDescription.setDirection(0);
                    channelDescription.setLinkSourceRoles("");
                    channelDescription.setLinkTargetRoles("");
                    break;
                }
            // Any other link role leaves direction and roles unset.
            default:
                break;
            }

            deviceAndChannels.add(channelDescription);
        }

        // Children are set only after all channels are built. Team channels are always empty.
        deviceDescription.setChildren(children);
        deviceDescription.setTeamChannels(new String[0]);

        return deviceAndChannels;
    }

    /**
     * The background update state wins unless it is missing or BACKGROUND_UPDATE_NOT_SUPPORTED.
     * Otherwise the live state is reported with a LIVE_ prefix. With neither available the result
     * is null.
     */
    private static String translateFirmwareUpdateState(HMIPDeviceFirmwareUpdateState updateState, HMIPDeviceFirmwareLiveUpdateState liveUpdateState) {

        String ret = null;

        if (updateState != null && !HMIPDeviceFirmwareUpdateState.BACKGROUND_UPDATE_NOT_SUPPORTED.equals(updateState)) {
            ret = updateState.toString();
        } else if (liveUpdateState != null && !HMIPDeviceFirmwareLiveUpdateState.LIVE_UPDATE_NOT_SUPPORTED.equals(liveUpdateState)) {
            ret = "LIVE_" + liveUpdateState.toString();
        }

        return ret;
    }

    /**
     * Return the description of the given parameterset type for the the given address (device or channel).
     *
     * @param address device or channel address.
     * @param parameterSetType parameterset type.
     * @return the description of the given parameterset type for the the given address (device or channel).
     * @throws DeviceNotFoundException
     */
    public static RpcStruct getParamsetDescription(String address, String parameterSetType, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        // Check parameterset
        if (parameterSetType.equals("SERVICE")) {
            // Return device or channel description

            ConfigurationDescription serviceDescription = device.getDeviceDescription().getServiceDescription();
            // SERVICE is checked before the channel index, so it answers for device and channel
            // addresses alike from the device's service description. Without a service description
            // an empty struct is returned.
            if (serviceDescription != null) {
                // Transmit wrapped as paramsetdescription
                ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                // Get all parameters of the description
                for (de.eq3.cbcs.devicedescription.AbstractParameter parameter : serviceDescription.getParameters()) {
                    DeviceUtil.addDesriptionOfParameter(paramsetDescription, parameter, device.getDeviceType().getLabel());
                }

                return paramsetDescription;
            }

            return new RpcStruct();
        }

        // Return maintenance channel or channel description
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // A device address only knows MASTER, which is always empty; any other type on a
            // device address throws.
            if (parameterSetType.equals("MASTER")) {
                return new RpcStruct(); // The MASTER paramset of the device address has explicitly no values
            }
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }
        else {
            IChannel channel = device.getChannel(channelIndex);
            // For MASTER, LINK or VALUES without a matching description, the method ends with an
            // empty struct. Only unknown type names throw.
            if (parameterSetType.equals("MASTER") || parameterSetType.equals("LINK")) {
                // Collect channel paramsetdescription

                ConfigurationDescription configurationDescription = null;
                if (parameterSetType.equals("LINK")) {
                    configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
                }
                else {
                    configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
                }

                if (configurationDescription != null) {
                    // Transmit wrapped as paramsetdescription
                    ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                    // Get all parameters of the description
                    for (de.eq3.cbcs.devicedescription.AbstractParameter parameter : configurationDescription.getParameters()) {
                        DeviceUtil.addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                    }
                    // Add special parameter
                    if (parameterSetType.equals("MASTER")) {
                        // MULTICAST_ROUTER_MODULE_ENABLED is offered on channel 0 of devices other
                        // than the access point, if they have ROUTER_MODULE_ENABLED and are not
                        // backbone routers. putParameterSet replaces it with the router parameters
                        // before sending.
                        if (channelIndex == MAINTANCE_CHANNEL_IDX && !device.getID().equals(device.getAccessPoint().getID())) {
                            DeviceType deviceType = device.getDeviceType();
                            if (configurationDescription.getParameter("ROUTER_MODULE_ENABLED") != null
                                    && !DeviceAddressingUtil.isBackboneRouter(deviceType.getId(), deviceType.getManufacturerCode())) {
                                DeviceUtil.addMulticastRoutingEnabledParameter(paramsetDescription);
                            }
                        }
                    }

                    return paramsetDescription;
                }
            }

            else if (parameterSetType.equals("VALUES")) {
                // Collect device or channel paramsetdescription
                StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
                if (stateDescription != null) {
                    // Transmit wrapped as paramsetdescription
                    ParamsetDescription paramsetDescription = new ParamsetDescription(new RpcStruct());

                    // Get all parameters of the description
                    for (de.eq3.cbcs.devicedescription.AbstractParameter parameter : stateDescription.getParameters()) {
                        DeviceUtil.addDesriptionOfParameter(paramsetDescription, parameter, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                    }

                    // Add special parameter
                    if (parameterSetType.equals("VALUES")) {
                        if (channelIndex == MAINTANCE_CHANNEL_IDX && !device.getID().equals(device.getAccessPoint().getID())) {
                            // UPDATE_PENDING and INSTALL_TEST are added on channel 0 of devices
                            // other than the access point.
                            DeviceUtil.addSpecialParameter(paramsetDescription, device.getDeviceType());
                        }
                    }

                    if (parameterSetType.equals("VALUES")) {
                        // The PRESS_LONG start and release events are added only if PRESS_LONG
                        // itself made it into the description, that is, it was not disabled.
                        if (paramsetDescription.get("PRESS_LONG") != null) {
                            DeviceUtil.addLongPressParameter(paramsetDescription,   channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                        }
                    }
                    boolean commaSeparatedSupportedChannel = false;
                    // COMBINED_PARAMETER is offered on fixed channels of types 0x153, 0x16C and
                    // 0x1A8, on the listed receiver types, and on any channel with week program
                    // lock or identification mode states. setValue and putParameterSet accept it
                    // on every channel.
                    if (device.getDeviceType().getId() == 0x153
                        && (channelIndex == 0x02
                            || channelIndex == 0x06
                            || channelIndex == 0x07
                            || channelIndex == 0x08
                           )
                       ) {
                        commaSeparatedSupportedChannel = true;
                    }
                    else if ((device.getDeviceType().getId() == 0x16C
                            || device.getDeviceType().getId() == 0x1A8)
                            && channelIndex == 0x03
                            ) {
                       commaSeparatedSupportedChannel = true;
                     }
                     else if (device.getChannel(channelIndex) != null &&
                             device.getChannel(channelIndex).getChannelDescription() != null &&
                             device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription() != null) {

                         ChannelType channelType = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType();

                         if (channelType != null) {
                             switch(channelType) {
                                case SWITCH_VIRTUAL_RECEIVER:
                                    // Switch receivers of the types in isBWTHDevice get no
                                    // combined parameter.
                                    commaSeparatedSupportedChannel = !(isBWTHDevice(device.getDeviceType().getId()));
                                    break;
                                case BLIND_VIRTUAL_RECEIVER:
                                case DIMMER_VIRTUAL_RECEIVER:
                                case OPTICAL_SIGNAL_RECEIVER:
                                case SERVO_VIRTUAL_RECEIVER:
                                case WINDOW_DRIVE_RECEIVER:
                                case UNIVERSAL_LIGHT_RECEIVER:
                                    commaSeparatedSupportedChannel = true;
                                    break;
                                default:
                                   break;
                             }
                         }
                     }

                     if (stateDescription.getParameter("WEEK_PROGRAM_TARGET_CHANNEL_LOCK") != null ||
                         stateDescription.getParameter("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS") != null) {
                           commaSeparatedSupportedChannel = true;
                     }
                     if (stateDescription.getParameter("IDENTIFICATION_MODE_LCD_BACKLIGHT") != null ||
                         stateDescription.getParameter("IDENTIFICATION_MODE_KEY_VISUAL") != null) {
                         commaSeparatedSupportedChannel = true;
                     }

                     if (parameterSetType.equals("VALUES")) {
                         if (commaSeparatedSupportedChannel) {
                             DeviceUtil.addSpecialCommaSeparatedParameter(paramsetDescription, channel.getChannelDescription().getChannelTypeDescription().getChannelType().name());
                         }
                     }


                     return paramsetDescription;
                }
            }
            else {
                logger.debug(String.format("Unknown parameterset %s for device %s (%s)", parameterSetType, address, deviceID));
                throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
            }
        }

        return new RpcStruct();
    }


    /**
     * Device type IDs whose switch receiver channels do not offer COMBINED_PARAMETER.
     */
    private static boolean isBWTHDevice(int deviceId) {
        if ( (deviceId == 0x131)
          || (deviceId == 0x132)
          || (deviceId == 0x18D)
          || (deviceId == 0x192)
          ) {
            return true;
        }
        return false;
    }



    /**
     * @deprecated
     * Provide special parameters for an unknown DeviceType.
     *
     * @param paramsetDescription
     */
    @Deprecated
    public static void addSpecialParameter(ParamsetDescription paramsetDescription) {
        addSpecialParameter(paramsetDescription, null);
    }

    /**
     * Provide special parameters for DeviceType. For null, UPDATE_PENDING is always added
     *
     * @param paramsetDescription
     * @param deviceType May be null
     */
    public static void addSpecialParameter(ParamsetDescription paramsetDescription, DeviceType deviceType) {
        // Add special parameter UPDATE_PENDING
        if (deviceType == null ||
                (deviceType.getUpdateMode() & 1) == 1) {
            // UPDATE_PENDING is added only when bit 0 of the update mode is set, or always when no
            // device type is given. INSTALL_TEST is always added.
            ParameterDescription updatePendingParameterDescription = new ParameterDescription(new RpcStruct());
            updatePendingParameterDescription.setIdentifier(DEVICE_STATE_UPDATE_PENDING);
            updatePendingParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
            updatePendingParameterDescription.setOperations(IOOperations.READ | IOOperations.EVENT);
            updatePendingParameterDescription.setFlags(9);
            updatePendingParameterDescription.setDefaultValue(Boolean.FALSE);
            updatePendingParameterDescription.setMinimumValue(Boolean.FALSE);
            updatePendingParameterDescription.setMaximumValue(Boolean.TRUE);
            paramsetDescription.setParameterDesciption(updatePendingParameterDescription.getIdentifier(), updatePendingParameterDescription);
        }

        // Add special parameter INSTALL_TEST
        ParameterDescription installTestParameterDescription = new ParameterDescription(new RpcStruct());
        installTestParameterDescription.setIdentifier("INSTALL_TEST");
        installTestParameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        installTestParameterDescription.setOperations(IOOperations.READ | IOOperations.WRITE);
        installTestParameterDescription.setFlags(2);
        installTestParameterDescription.setDefaultValue(Boolean.FALSE);
        installTestParameterDescription.setMinimumValue(Boolean.FALSE);
        installTestParameterDescription.setMaximumValue(Boolean.TRUE);
        paramsetDescription.setParameterDesciption(installTestParameterDescription.getIdentifier(), installTestParameterDescription);
    }

    /**
     * Adds the two PRESS_LONG action events. Legacy properties for typeName may set their tab
     * order, unit and control.
     */
    private static void addLongPressParameter(ParamsetDescription paramsetDescription, String typeName) {

        ParameterDescription longPressStartParameterDescription = new ParameterDescription(new RpcStruct());
        longPressStartParameterDescription.setIdentifier(DEVICE_STATE_PRESS_LONG_START);
        longPressStartParameterDescription.setDataType(getDataType(LogicalType.ACTION));
        longPressStartParameterDescription.setOperations(IOOperations.EVENT);
        longPressStartParameterDescription.setFlags(1);
        longPressStartParameterDescription.setDefaultValue(Boolean.valueOf(false).booleanValue());
        longPressStartParameterDescription.setMinimumValue(Boolean.valueOf(false).booleanValue());
        longPressStartParameterDescription.setMaximumValue(Boolean.valueOf(true).booleanValue());
        DeviceUtil.fillLegacyParameter(DEVICE_STATE_PRESS_LONG_START, longPressStartParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(longPressStartParameterDescription.getIdentifier(), longPressStartParameterDescription);

        ParameterDescription longPressStopParameterDescription = new ParameterDescription(new RpcStruct());
        longPressStopParameterDescription.setIdentifier(DEVICE_STATE_PRESS_LONG_RELEASE);
        longPressStopParameterDescription.setDataType(getDataType(LogicalType.ACTION));
        longPressStopParameterDescription.setOperations(IOOperations.EVENT);
        longPressStopParameterDescription.setFlags(1);
        longPressStopParameterDescription.setDefaultValue(Boolean.valueOf(false).booleanValue());
        longPressStopParameterDescription.setMinimumValue(Boolean.valueOf(false).booleanValue());
        longPressStopParameterDescription.setMaximumValue(Boolean.valueOf(true).booleanValue());
        DeviceUtil.fillLegacyParameter(DEVICE_STATE_PRESS_LONG_RELEASE, longPressStopParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(longPressStopParameterDescription.getIdentifier(), longPressStopParameterDescription);
    }

    /**
     * COMBINED_PARAMETER is a write-only STRING with empty default, minimum and maximum.
     */
    private static void addSpecialCommaSeparatedParameter(ParamsetDescription paramsetDescription, String typeName) {
        ParameterDescription commaSeparatedParameterDescription = new ParameterDescription(new RpcStruct());
        commaSeparatedParameterDescription.setIdentifier(DEVICE_STATE_COMBINED_PARAMETER);
        commaSeparatedParameterDescription.setDataType(getDataType(LogicalType.STRING));
        commaSeparatedParameterDescription.setOperations(IOOperations.WRITE);
        commaSeparatedParameterDescription.setFlags(1);
        commaSeparatedParameterDescription.setDefaultValue("");
        commaSeparatedParameterDescription.setMinimumValue("");
        commaSeparatedParameterDescription.setMaximumValue("");
        DeviceUtil.fillLegacyParameter(DEVICE_STATE_COMBINED_PARAMETER, commaSeparatedParameterDescription, typeName);
        paramsetDescription.setParameterDesciption(commaSeparatedParameterDescription.getIdentifier(), commaSeparatedParameterDescription);
    }


    /**
     * A virtual parameter with no counterpart in the device description.
     */
    private static void addMulticastRoutingEnabledParameter(ParamsetDescription paramsetDescription) {
        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        parameterDescription.setIdentifier("MULTICAST_ROUTER_MODULE_ENABLED");
        parameterDescription.setDataType(getDataType(LogicalType.BOOLEAN));
        parameterDescription.setOperations(IOOperations.READ | IOOperations.WRITE);
        parameterDescription.setFlags(1);
        parameterDescription.setDefaultValue(Boolean.FALSE);
        parameterDescription.setMinimumValue(Boolean.FALSE);
        parameterDescription.setMaximumValue(Boolean.TRUE);
        paramsetDescription.setParameterDesciption(parameterDescription.getIdentifier(), parameterDescription);
    }

    /**
     * Returns the parameterset id of the given parameterset type for the given address (device
     * or channel)
     *
     * @param address
     * @param parameterSetType
     * @return the parameterset id of the given parameterset type for the given address (device or channel)
     * @throws DeviceNotFoundException
     */
    public static String getParamsetID(String address, String parameterSetType, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        StringBuilder sb = new StringBuilder();

        // Get device or channel type
        String label = device.getDeviceType().getLabel();

        // A "label_index" property replaces the whole prefix, index included; otherwise a "label"
        // property only renames the label. Example without properties: label "ABC", channel 1 and
        // MASTER give "abc_1_master", and the device address gives "abc_master".
        if (legacyParameters.containsKey( String.format("%s_%d", label, Integer.valueOf(channelIndex)) )) {
            sb.append( legacyParameters.getProperty(String.format("%s_%d", label, Integer.valueOf(channelIndex))) );
        }
        else {
            if ( legacyParameters.containsKey(label) ) {
                label = legacyParameters.getProperty(label);
            }

            sb.append(label);

            if (channelIndex != DEVICE_CHANNEL_INDEX) {
                sb.append("_");
                sb.append(channelIndex);
            }
        }

        // Return paramset id
        sb.append("_");
        sb.append(parameterSetType);

        return sb.toString().toLowerCase();
    }

    /**
     * Returns the parameterset idetified by the parameterset type for the given address (device or channel).
     *
     * @param address
     * @param parameterSetType
     * @param requestID
     * @param vertx
     * @throws DeviceNotFoundException
     */
    public static void getParameterSet(String address, String parameterSetType, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);

        // Ask for parameterset
        // If the parameterset has a value, send a notification to the client
        if (parameterSetType.equals("SERVICE")) {
            // SERVICE and ROUTING_TABLE are answered for the whole device, before the channel
            // index is looked at.
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID,
                    BackendCommandType.DEVICE_SERVICE_ASK);
            vertx.eventBus().request("backend.command.hmip", deviceCommandDTO.toJson());
        }
        else if (parameterSetType.equals("ROUTING_TABLE")) {
            DeviceCommandDTO deviceCommandDTO = new DeviceCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID,
                    BackendCommandType.ROUTING_TABLE_ASK);
            vertx.eventBus().request("backend.command.hmip", deviceCommandDTO.toJson());
        }
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // The device address has no configuration parameters, respond with an empty set
            DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(device.getAccessPoint().getID(), deviceID, channelIndex,
                    "legacy", requestID, BackendNotificationType.RESPONSE_CONFIG_DATA, new HashMap<String, Object>());
            // The device address has no configuration, so an empty RESPONSE_CONFIG_DATA is
            // published directly instead of asking the backend.
            vertx.eventBus().publish("backend.notification.hmip", notificationDTO.toJson());
        }
        else {
            if (device == null || device.getChannelList().size() <= channelIndex) {
                throw new DeviceNotFoundException();
            }

            if (parameterSetType.equals("VALUES")) {
                DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                        requestID, BackendCommandType.DEVICE_VALUE_GET);
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
            }
            else if (parameterSetType.equals("MASTER")) {
                DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                        requestID, BackendCommandType.DEVICE_CONFIG_GET);
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
            }
            else {
                // LINK - need the address of the linkpartner
                boolean validLinkPartner = false;
                // Retrieve linkpartner address from parmeter set type
                String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
                // For links the paramset type is the partner address, for example "ABC:2",
                // resolved like any other address. An unknown partner device throws
                // DeviceNotFoundException from getDeviceID.
                int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

                // check if linkpartner exists
                if (device != null && (device.getChannelList().size() > channelIndex)) {
                    IChannel channel = device.getChannel(channelIndex);
                    // The partner must be a current link partner of this channel, with matching
                    // device ID and channel index.
                    for (LinkPartner linkPartner : channel.getLinkPartners()) {
                        if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) && linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                            validLinkPartner = true;
                            break;
                        }
                    }
                }
                // unknown linkpartner?
                if (!validLinkPartner) {
                    throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
                }

                LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID,
                        BackendCommandType.LINK_CONFIG_GET, linkPartnerDeviceID, linkPartnerChannelIndex);
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
            }
        }
    }

    /**
     * Returns the given values wrapped as UndefinedValue for all parameters of the given parameterset type.
     * Parameters without a given value get their default value and are marked as undefined.
     *
     * @param address
     * @param paramSetType
     * @param values
     * @param vertx
     * @return the wrapped values for the given parameterset type
     * @throws DeviceNotFoundException
     */
    public static RpcStruct getUndefinedValueParamset(String address, String paramSetType, RpcStruct values, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(paramSetType);
        }

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        RpcStruct response = new RpcStruct();

        IChannel channel = device.getChannel(channelIndex);
        // Get paramset
        if (paramSetType.equals("MASTER")) {
            // Collect channel paramsetdescription
            ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
            if (configurationDescription != null) {

                for (ConfigurationParameter configurationParameter : configurationDescription.getParameters()) {

                    // Don't add disabled parameters
                    boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), configurationParameter.getName());
                    // Only MASTER skips disabled parameters; VALUES and link paramsets report all
                    // of them.
                    if (disabled) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("getUndefinedParamset(): Skip disabled parameter " + configurationParameter.getName());
                        }
                        continue;
                    }

                    UndefinedValue undefinedValue = new UndefinedValue();

                    // If no value is set the default value will be used
                    Object value = values.get(configurationParameter.getName());
                    // A missing value is marked undefined and filled with the parameter default,
                    // unconverted for MASTER.
                    if (value == null) {
                        undefinedValue.setUndefined(true);
                        undefinedValue.setValue(configurationParameter.getDefaultValue());
                    }
                    else {
                        undefinedValue.setUndefined(false);
                        undefinedValue.setValue(value);
                    }

                    // Add value to response
                    response.put(configurationParameter.getName(), undefinedValue);
                }
            }
        }

        else if (paramSetType.equals("VALUES")) {
            // Collect device or channel paramsetdescription
            StateDescription stateDescription = channel.getChannelDescription().getChannelTypeDescription().getStateDescription();
            if (stateDescription != null) {
                // Get all parameters of the description
                for (de.eq3.cbcs.devicedescription.AbstractParameter parameter : stateDescription.getParameters()) {
                    // VALUES entries, defaults included, go through the outgoing conversion, so
                    // enum names become ordinals when that mode is on.
                    DeviceUtil.addConvertedValueAsUndefinedValueToResponse(values, response, parameter);
                }
            }
        }

        else {
            // Collect channel paramsetdescription
            ConfigurationDescription configurationDescription = channel.getChannelDescription().getChannelTypeDescription().getLinkConfigurationDescription();
            if (configurationDescription != null) {
                for (de.eq3.cbcs.devicedescription.AbstractParameter parameter : configurationDescription.getParameters()) {
                    // Any type other than MASTER or VALUES is treated as a link paramset, and its
                    // values and defaults are reported unconverted.
                    DeviceUtil.addValueAsUndefinedValueToResponse(values, response, parameter);
                }
            }
        }

        return response;
    }

    /**
     * Converts the contents of a set of 'raw' parameter values.
     */
    public static RpcStruct convertValues(String address, String paramSetType, RpcStruct values, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Device addresses get back the same struct they passed in, unconverted.
        if (channelIndex == DEVICE_CHANNEL_INDEX){
            return values;
        }

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        RpcStruct response = new RpcStruct();

        for (String valueKey : values.keySet()) {

            // Don't add disabled parameters
            Object value = values.get(valueKey);

            boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
            if (disabled) {
                if (logger.isTraceEnabled()) {
                    logger.trace("convertValues(): Skip disabled parameter " + valueKey);
                }
                continue;
            }

            // out=true: these values go from the device to the client.
            response.put(valueKey, convertParameterValue(device, channelIndex, valueKey, value, true, paramSetType));
        }

        return response;
    }

    /**
     * Updates the parameterset of the given parameterset type for the given channel address: "VALUES" starts
     * the addressed operation, "MASTER" updates the configuration, anything else is taken as a link partner address.
     *
     * @param address
     * @param parameterSetType
     * @param parameterSet
     * @param requestID
     * @param vertx
     * @throws DeviceNotFoundException
     */
    public static void putParameterSet(String address, String parameterSetType, RpcStruct parameterSet, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {
        // Get device
        String deviantAddress = null;
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);
        // A channel adress is expected for the given p set type
        if (channelIndex == DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
        }

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            // smoke detectors all share F00005

            deviantAddress = "F00005";

            // The same choice as in setValue: a new-type detector wins, otherwise the last
            // old-type detector seen. With no detector the lookup below throws
            // DeviceNotFoundException.
            for (IDevice device : deviceMap.values()) {
                if (DeviceUtil.isDeviceNewSmokeDetector(device)) {
                    deviceID = device.getID();
                    break;
                } else if (DeviceUtil.isDeviceOldSmokeDetector(device)) {
                    deviceID = device.getID();
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        // Check device
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        // Check parameterset
        HashMap<String, Object> values = DeviceUtil.validateAndConvertValues(parameterSetType, parameterSet, channelIndex, device);

        // Send values - channel adress is expected
        if (parameterSetType.equals("VALUES")) {

            // Blind levels within range go through the blind level correction queue instead of
            // directly to the backend; see checkBlindLevel.
            if (checkBlindLevel(address, device, channelIndex, values)) {
                DeviceUtil.setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, values, deviantAddress);
            } else {

                // On a new-type detector with configured groups, SMOKE_DETECTOR_COMMAND is renamed
                // to SMOKE_DETECTOR_COMMAND_GROUP and all eight group flags are added.
                if (isDeviceNewSmokeDetector(device) && checkIfSmokeDetectorGroupsAreConfigured(address, device, channelIndex, values)) {
                    // Exchange command group
                    Object command = values.remove("SMOKE_DETECTOR_COMMAND");
                    if (command != null) {
                        values.put("SMOKE_DETECTOR_COMMAND_GROUP", command);
                        addGroupParameters(address, values);
                    }
                }

                // The deviant address is set only for ALL_SMOKE_DETECTORS.
                if (deviantAddress == null) {
                    DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex,
                            "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET, values);
                    vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                } else {
                    DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(device.getAccessPoint().getID(), deviceID,
                                                                                            channelIndex, "legacy", requestID,
                                                                                            BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values,
                                                                                            deviantAddress);
                    vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                }
            }
        }
        // Channel address with MASTER is the configuration
        else if (parameterSetType.equals("MASTER")) {

            // Replace multicast routing enabled parameter with internal router module parameters
            if (values.containsKey("MULTICAST_ROUTER_MODULE_ENABLED")) {
                // The virtual multicast flag is expanded into the router module parameters before
                // the backend sees the values.
                DeviceUtil.replaceMulticastRouterEnabledParameter(values);
            }

            // Group settings of new-type smoke detectors are kept as metadata of the given address
            // for later group commands. They are still sent to the device as well.
            if (isDeviceNewSmokeDetector(deviceID, vertx)) {
                saveSmokeDetectorGroupsInMetadataIfNeeded(address, values);
            }

            if (isDeviceRGBWController(deviceID, vertx)) {
                // Setting DEVICE_OPERATION_MODE on channel 0 of an RGBW device first sends
                // matching capability configs to channels 1 to 4, then sends the mode itself
                // below.
                if (channelIndex == 0 && values.containsKey("DEVICE_OPERATION_MODE")) {
                    mapRgbwDeviceOperationModeToVirtualUniversalLightMaxCapabilities(vertx, deviceID, device, values);
                }
            }

            DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                    requestID, BackendCommandType.DEVICE_CONFIG_SET, values);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
        }
        // Otherwise it is a link
        else {
            // Needs to know the peer channel
            boolean validLinkPartner = false;

            // LINK - need the address of the linkpartner
            String linkPartnerDeviceID = getDeviceID(parameterSetType, vertx);
            int linkPartnerChannelIndex = getChannelIndex(parameterSetType);

            // check if linkpartner exists
            if (device != null && (device.getChannelList().size() > channelIndex)) {
                IChannel channel = device.getChannel(channelIndex);
                // A link set is rejected unless the partner is a current link partner of the
                // channel.
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    if (linkPartner.getLinkPartnerID().equals(linkPartnerDeviceID) && linkPartner.getChannelIndex() == linkPartnerChannelIndex) {
                        validLinkPartner = true;
                        break;
                    }
                }
            }

            // unknown linkpartner?
            if (!validLinkPartner) {
                throw NotificationUtil.getUnknownParamsetRpcRemoteException(parameterSetType);
            }

            LinkValuesCommandDTO commandDTO = new LinkValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID,
                    BackendCommandType.LINK_CONFIG_SET, linkPartnerDeviceID, linkPartnerChannelIndex, values);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
        }
    }



    /**
     * Converts incoming values for the backend. COMBINED_PARAMETER is expanded into its parts, and
     * a later part overwrites an earlier one with the same key. Any disabled key throws, even
     * after other keys were converted.
     */
    private static HashMap<String, Object> validateAndConvertValues(String parameterSetType, RpcStruct parameterSet, int channelIndex, IDevice device)
            throws DeviceNotFoundException {
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        HashMap<String, Object> values = new HashMap<>();

        // Exact values and convert them
        for (String valueKey : parameterSet.keySet()) {

            // Special handling of value keys
            if (parameterSetType.equals("VALUES") && DEVICE_STATE_COMBINED_PARAMETER.equals(valueKey)) {

                // Delegate to special handling of combined parameter
                Object value = parameterSet.get(valueKey);

                // A value starting with "{" holds several brace-enclosed records; anything else is
                // the short "K=V" form.
                if ((value.toString()).startsWith("{")) {

                    List<String> splittedValues = createSeperatedStrings(value.toString());
                    for (String combinedParameter : splittedValues) {
                        values.putAll(validateAndConvertValues(parameterSetType, convertMultiCombinedParameter(device, channelIndex, combinedParameter), channelIndex, device));
                    }

                } else {
                    values.putAll(validateAndConvertValues(parameterSetType, convertCombinedParameter(device, channelIndex, value), channelIndex, device));
                }

            } else {
                // Conversion runs before the disabled check, so a disabled key is converted and
                // then rejected.
                values.put(valueKey, convertParameterValue(device, channelIndex, valueKey, parameterSet.get(valueKey), false, parameterSetType));

                // Throw error for disabled or unknown values
                boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
                if (disabled) {
                    throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
                }
            }

        }
        return values;
    }

    /**
     * Maps the RGBW operation mode to the capabilities of channels 1 to 4. For any other mode the
     * four commands carry empty value maps. The commands use requestID -1 and are not tied to the
     * caller's request.
     */
    private static void mapRgbwDeviceOperationModeToVirtualUniversalLightMaxCapabilities(Vertx vertx,
                                                                                        String deviceID,
                                                                                        IDevice device,
                                                                                        HashMap<String, Object> values) {
        String value = values.get("DEVICE_OPERATION_MODE").toString();
        Map<String, Object> channel1Capabilities = new HashMap();
        Map<String, Object> channel2Capabilities = new HashMap();
        Map<String, Object> channel3Capabilities = new HashMap();
        Map<String, Object> channel4Capabilities = new HashMap();

        switch (value) {
            case "RGBW":
                channel1Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_RGBW.name());
                channel2Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                channel3Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                channel4Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                break;
            case "RGB":
                channel1Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_RGB.name());
                channel2Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                channel3Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                channel4Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                break;
            case "2_TUNABLE_WHITE":
                channel1Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_TUNABLE_WHITE.name());
                channel2Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_TUNABLE_WHITE.name());
                channel3Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                channel4Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.INACTIVE.name());
                break;
            case "4_PWM":
                channel1Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_ONE_CHANNEL.name());
                channel2Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_ONE_CHANNEL.name());
                channel3Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_ONE_CHANNEL.name());
                channel4Capabilities.put("UNIVERSAL_LIGHT_MAX_CAPABILITIES", UniversalLightMaxCapabilities.DIMMER_ONE_CHANNEL.name());
                break;
        }

        // Four separate config commands are sent, for channel 1 to 4 in that order.
        vertx.eventBus().request("backend.command.hmip", new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, 1, "legacy",
                                                                                                   -1, BackendCommandType.DEVICE_CONFIG_SET, channel1Capabilities)
                                                             .toJson());
        vertx.eventBus().request("backend.command.hmip", new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, 2, "legacy",
                                                                                                   -1, BackendCommandType.DEVICE_CONFIG_SET, channel2Capabilities)
                                                             .toJson());
        vertx.eventBus().request("backend.command.hmip", new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, 3, "legacy",
                                                                                                   -1, BackendCommandType.DEVICE_CONFIG_SET, channel3Capabilities)
                                                             .toJson());
        vertx.eventBus().request("backend.command.hmip", new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, 4, "legacy",
                                                                                                   -1, BackendCommandType.DEVICE_CONFIG_SET, channel4Capabilities)
                                                             .toJson());
    }

    /**
     * Asks for the current values of the channel with the given address.
     *
     * @param address
     * @param valueKey
     * @param requestID
     * @param vertx
     * @return the channel index of the given address
     */
    public static int askValue(String address, String valueKey, int requestID, Vertx vertx) throws DeviceNotFoundException, AccessPointNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        // Ask a single value
        if (channelIndex != -1) {
            // The backend is asked for the whole channel; valueKey is used only for the error on a
            // device address.
            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                    requestID, BackendCommandType.DEVICE_VALUE_ASK);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

            return channelIndex;
        }
        else {
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }
    }

    /**
     * Asks for the current configuration values of all channels except for the maintanance channel.
     *
     * @param address
     * @param requestID
     * @param vertx
     * @return The total number of commands send to the Central (for computation of the response latency logging information).
     * @throws DeviceNotFoundException
     */
    public static int askConfiguration(String address, int requestID, Vertx vertx) throws DeviceNotFoundException, AccessPointNotFoundException {

        // Get device
        String deviceID = getDeviceID(address, vertx);

        IDevice device = getDevice(deviceID, vertx);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        int channelCount = 0;

        // Ask configuration for all channels (except the central channel and channels without configuration parameters)
        for (int i = 1; i < device.getChannelList().size(); i++) {
            // Channel 0 is never asked. Channels with an empty configuration or a WEEK_PROFILE
            // type are skipped.
            HMIPChannel channel = (HMIPChannel) device.getChannel(i);
            // Ask for configuration parameters if the channel has any and is not a WEEK_PROFILE channel
            if (channel.getChannelDescription().getChannelTypeDescription().getConfigurationDescription().getParameters().isEmpty()
                    || isWeekProfileChannel(channel.getChannelDescription().getChannelTypeDescription().getChannelType())) {
                continue;
            }

            DeviceChannelCommandDTO commandDTO = new DeviceChannelCommandDTO(device.getAccessPoint().getID(), device.getID(), i, "legacy", requestID,
                    BackendCommandType.DEVICE_CONFIG_ASK);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
            channelCount++;
        }

        // The count is the number of commands sent, and can be 0 for a device without configurable
        // channels.
        return channelCount;
    }

    private static boolean isWeekProfileChannel(ChannelType channelType) {

        // Matches any channel type whose name contains WEEK_PROFILE.
        if (channelType != null && channelType.toString().contains("WEEK_PROFILE")) {
            return true;
        }

        return false;
    }

    /**
     * Returns the value of the given parameter of the given address.
     *
     * @param address
     * @param valueKey
     * @param mode
     * @param vertx
     * @return the value of the given parameter of the given address.
     * @throws DeviceNotFoundException
     */
    public static Object getValue(String address, String valueKey, int mode, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        // OEM is read before the channel index is checked, so it also works on a device address.
        // The result is null if no container was stored for the device.
        if (DEVICE_VALUE_KEY_OEM_CONTAINER.equals(valueKey)) {
            // Return last #OEM to the caller
            LocalMap<String, String> deviceLastOemContainer = vertx.sharedData().getLocalMap(DeviceUtil.SHARED_MAP_DEVICE_LAST_OEM_CONTAINER);

            return deviceLastOemContainer.get(device.getID());
        }
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            // The device address has no values
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
        }
        else {
            // Throw error for disabled or unknown values
            boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
            if (disabled) {
                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            // CONFIG_PENDING and UPDATE_PENDING are derived from device state, not read from the
            // channel values.
            if ("CONFIG_PENDING".equals(valueKey)) {
                Boolean cfgPendingValue = Boolean.valueOf(device.isAnyConfigurationTransmissionPending());
                if (mode == 0x01) {
                    UndefinedValue response = new UndefinedValue();
                    response.setUndefined(false);
                    response.setValue(cfgPendingValue);
                    response.setTime(device.getLastCyclicInfoTelegramTimestamp());

                    return response;
                }
                else {
                    return cfgPendingValue;
                }
            }

            if (DEVICE_STATE_UPDATE_PENDING.equals(valueKey)) {
                // Pending means DO_UPDATE_PENDING, PERFORMING_UPDATE or READY_FOR_UPDATE.
                Boolean updatePendingValue = Boolean.valueOf(
                        HMIPDeviceFirmwareUpdateState.DO_UPDATE_PENDING.equals(device.getUpdateState()) ||
                        HMIPDeviceFirmwareUpdateState.PERFORMING_UPDATE.equals(device.getUpdateState()) ||
                        HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE.equals(device.getUpdateState()));
                if (mode == 0x01) {
                    UndefinedValue response = new UndefinedValue();
                    response.setUndefined(false);
                    response.setValue(updatePendingValue);
                    response.setTime(device.getLastCyclicInfoTelegramTimestamp());

                    return response;
                }
                else {
                    return updatePendingValue;
                }
            }

            // Get the current value of the channel
            IChannel channel = device.getChannel(channelIndex);
            IParameterValue value = channel.getParameterValue(valueKey);

            // Mode 0x01 returns an UndefinedValue with a timestamp; other modes return the plain
            // converted value.
            if (mode == 0x01) {
                AbstractParameter abstractParameter = channel.getStateParameter(valueKey);

                UndefinedValue response = new UndefinedValue();
                if (value == null) {
                    if (abstractParameter == null) {
                        throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
                    }
                    else {
                        // A known parameter without a value yields its converted default, marked
                        // undefined and without a time. An unknown parameter throws.
                        response.setUndefined(true);
                        response.setValue(convertParameterValue(device, channelIndex, valueKey, abstractParameter.getDefaultValue(), true, "VALUES"));
                    }
                }
                else {
                    response.setUndefined(false);
                    response.setValue(convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES"));
                    response.setTime(value.getTimestamp());
                }

                return response;
            }
            else {
                // Without mode 0x01 a missing value always throws; the flag passed along tells
                // whether the parameter is unknown.
                if (value == null) {
                    AbstractParameter abstractParameter = channel.getStateParameter(valueKey);
                    throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, abstractParameter == null);
                }
                else {
                    return convertParameterValue(device, channelIndex, valueKey, value.getValue(), true, "VALUES");
                }
            }
        }
    }

    /**
     * Sets the value of the given parameter at the given address (including the device address),
     * that is starts the addressed operation of the channel.
     *
     * @param address
     * @param valueKey
     * @param value
     * @param requestID
     * @param vertx
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     *
     * @return false if the value is kept back until all required values are given, otherwise true
     */
    public static boolean setValue(String address, String valueKey, Object value, int requestID, Vertx vertx)
            throws AccessPointNotFoundException, DeviceNotFoundException {
        String deviantAddress = null;
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        if ("ALL_SMOKE_DETECTORS".equalsIgnoreCase(deviceID)) {
            // smoke detectors all share F00005

            deviantAddress = "F00005";

            // The first new-type smoke detector found ends the search. An old-type one is only
            // kept until a later device replaces it, so among old types the last one in map order
            // wins. If none is found, deviceID stays ALL_SMOKE_DETECTORS and getDevice throws
            // DeviceNotFoundException.
            for (IDevice device : deviceMap.values()) {
                if (DeviceUtil.isDeviceNewSmokeDetector(device)) {
                    deviceID = device.getID();
                    break;
                } else if (DeviceUtil.isDeviceOldSmokeDetector(device)) {
                    deviceID = device.getID();
                }
            }
        }

        IDevice device = getDevice(deviceID, vertx);

        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        // Send OEM message
        if (DEVICE_VALUE_KEY_OEM_CONTAINER.equals(valueKey)) {

            // The OEM container is sent as raw bytes built by ByteArrayUtils.getBytes from the
            // string form of the value. This branch comes before the device address check, so it
            // also works on a device address.
            byte[] oemContainerData = ByteArrayUtils.getBytes(value.toString());

            DeviceRawApplicationFrameCommandDTO commandDTO = new DeviceRawApplicationFrameCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy",
                    requestID, BackendCommandType.DEVICE_OEM_CONTAINER_SEND, oemContainerData);
            vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

            return true;
        }
        else if (channelIndex == DEVICE_CHANNEL_INDEX) {
            throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);

        }
        else if (DeviceUtil.DEVICE_STATE_COMBINED_PARAMETER.equals(valueKey)) {
            // Special handling for combined parameter
            if (value.toString().startsWith("{")) {

                // Each combined part is sent by its own putParameterSet call with the same
                // requestID. These calls bypass checkRequiredValues and the stored values.
                List<String> splittedValues = DeviceUtil.createSeperatedStrings(value.toString());
                for (String combinedParameter : splittedValues) {
                    RpcStruct parameterSet = convertMultiCombinedParameter(device, channelIndex, combinedParameter);
                    putParameterSet(address, "VALUES", parameterSet, requestID, vertx);
                }
            }
            else {
                RpcStruct parameterSet = convertCombinedParameter(device, channelIndex, value);
                putParameterSet(address, "VALUES", parameterSet, requestID, vertx);
            }

            return true;

        }
        else {
            // Translate to parameter
            // Set channel value
            Object newValue = convertParameterValue(device, channelIndex, valueKey, value, false, "VALUES");

            // Throw error for disabled or unknown values
            boolean disabled = isLegacyParameterDisabled(device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getChannelType().name(), valueKey);
            // The value is converted before the disabled check, so a disabled key is still
            // converted first and then rejected.
            if (disabled) {
                throw NotificationUtil.getUnknownParameterValueRpcRemoteException(valueKey, true);
            }

            // The deviant address path skips the stored values and the requirement check, so each
            // value is sent on its own.
            if (deviantAddress == null) {
                // Send message along the line
                DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                                                                                              requestID, BackendCommandType.DEVICE_VALUE_SET, new HashMap<String, Object>());
                commandDTO.putDeviceParameter(valueKey, newValue);

                // Fill missing parameters
                if (storedDeviceChannelValuesCommandDTO != null) {
                    // Stored values are merged only for the same device and channel. A key already
                    // in the new command wins over the stored one.
                    if (storedDeviceChannelValuesCommandDTO.getChannelIndex() == channelIndex && storedDeviceChannelValuesCommandDTO.getDeviceId().equals(deviceID)) {
                        for (String key : storedDeviceChannelValuesCommandDTO.getDeviceParameterKeys()) {
                            if (commandDTO.getDeviceParameter(key) == null) {
                                commandDTO.putDeviceParameter(key, storedDeviceChannelValuesCommandDTO.getDeviceParameter(key));
                            }
                        }
                    }
                }

                // false tells the caller that nothing was sent because required companion values
                // are still missing.
                if (checkRequiredValues(device, channelIndex, valueKey, commandDTO)) {
                    if (checkBlindLevel(address, device, channelIndex, commandDTO.getValues())) {
                        DeviceUtil.setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(), deviantAddress);
                    } else {

                        if (isDeviceNewSmokeDetector(device) && checkIfSmokeDetectorGroupsAreConfigured(address, device, channelIndex, commandDTO.getValues())) {
                            // Exchange command group
                            Object command = commandDTO.getValues().remove("SMOKE_DETECTOR_COMMAND");
                            if (command != null) {
                                commandDTO.getValues().put("SMOKE_DETECTOR_COMMAND_GROUP", command);
                                addGroupParameters(address, commandDTO.getValues());
                            }
                        }

                        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                    }
                } else {
                    return false;
                }
            }
            else {
                // Send message along the line
                DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy",
                        requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, new HashMap<String, Object>(), deviantAddress);
                commandDTO.putDeviceParameter(valueKey, newValue);

                if (checkBlindLevel(address, device, channelIndex, commandDTO.getValues())) {
                    DeviceUtil.setBlindLevel(vertx, device.getAccessPoint().getID(), device, channelIndex, requestID, commandDTO.getValues(), deviantAddress);
                } else {
                    vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                }


            }

            return true;
        }
    }

    /**
     * Splits a multi-record combined value such as "{DDBC=A,DDS=x},{DDBC=B,DDS=y}" into
     * "DDBC=A,DDS=x" and "DDBC=B,DDS=y". The input is expected to start with a brace-enclosed
     * record.
     */
    private static List<String> createSeperatedStrings(String value) {
        List<String> result = new ArrayList<>();

        // A value containing "{DDS=XXX,DDID" is not split. All braces are removed and the rest
        // becomes one part.
        if (value.contains("{DDS=XXX,DDID")) {
            String tmp = value.replace("{", "");
            tmp = tmp.replace("}", "");
            result.add(tmp);

        } else if (!value.contains("{DDBC=") && value.contains("{R=")) {
            String tmp = value.replace("{", "");
            tmp = tmp.replace("}", "");
            result.add(tmp);

        } else {

            // Splitting on "},{" leaves a leading brace on the first part and a trailing one on
            // the last; the next two steps strip them.
            String[] splittedString = value.split("\\},\\{");
            for (int i = 0; i < splittedString.length; i++) {
                if (splittedString[i].startsWith("{")) {
                    splittedString[i] = splittedString[i].substring(1);
                }
                if (splittedString[i].endsWith("}")) {
                    splittedString[i] = splittedString[i].substring(0, splittedString[i].length() - 1);
                }
                // A part that starts with neither DDBC= nor R= is taken as text that contained
                // "},{". It is joined back to the previous part with that separator restored.
                // Example: "{DDBC=A,DDS=a},{b},{DDBC=B}" gives "DDBC=A,DDS=a},{b" and "DDBC=B".
                // The first part must start with DDBC= or R=; otherwise there is no previous part
                // and the list access throws.
                if (!(splittedString[i].startsWith("DDBC=")) &&
                        !(splittedString[i].startsWith("R="))) {

                    String tmp = result.get(result.size() - 1);
                    tmp = tmp + "},{" + splittedString[i];
                    result.remove(result.size() - 1);
                    result.add(tmp);
                } else {
                    result.add(splittedString[i]);
                }
            }
        }
        return result;
    }


    /**
     * Replaces each "KEY=" of the known keys with KEY followed by the sub delimiter. Each ",KEY="
     * also gets the main delimiter in front. This way a comma inside a value such as a display
     * string survives the later split. Keys that are not listed keep their "=" and their leading
     * comma, so they stay inside the previous value.
     */
    private static String replaceDelimiter(Object combinedParameterString) {
        String tmpString = combinedParameterString.toString();


        // Three key sets are recognised. The form with DDS=XXX and DDID is checked first. Next
        // comes the repetition form, which needs R=, IN= and ANS= all present. Everything else is
        // taken as a full display record.
        if (tmpString.contains("DDS=XXX,DDID")) {
            tmpString = tmpString.replace("DDS=", "DDS" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDID=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDID" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDC=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDC" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
        } else if (tmpString.contains("R=") && tmpString.contains("IN=") && tmpString.contains("ANS=")) {
            tmpString = tmpString.replace("R=", "R" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",IN=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "IN" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",ANS=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "ANS" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
        } else {
            tmpString = tmpString.replace("DDBC=", "DDBC" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDTC=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDTC" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDA=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDA" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDS=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDS" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDI=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDI" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDID=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDID" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
            tmpString = tmpString.replace(",DDC=", MULTIPLE_COMBINED_PARAMETER_DELIMITER + "DDC" + MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
        }


        return tmpString;
    }

    /**
     * Removes two characters and maps three others to '{', '}' and an apostrophe in
     * DISPLAY_DATA_STRING values. Braces arriving this way are not split again, because splitting
     * already happened.
     */
    private static String replaceCharForISO(Object value) {
        String tmpString = value.toString();
        tmpString = tmpString.replace("\u00c2", "");
        tmpString = tmpString.replace("\u00c3", "");
        tmpString = tmpString.replace("\u00b2", "{");
        tmpString = tmpString.replace("\u00b3", "}");
        tmpString = tmpString.replace("\u00b5", "'");
        return tmpString;
    }

    /**
     * Turns one record produced by createSeperatedStrings into display or acoustic parameters.
     * Unlike convertCombinedParameter, values are not passed through convertParameterValue and no
     * duration migration is run.
     */
    private static RpcStruct convertMultiCombinedParameter(IDevice device, int channelIndex, Object combinedParameterString) {
        RpcStruct parameterSet = new RpcStruct();
        int maxOutputSelect = 0;

        if (combinedParameterString != null) {

            combinedParameterString = replaceDelimiter(combinedParameterString);
            // Splits on the delimiters inserted by replaceDelimiter, not on commas or "=".
            String[] splittedParameter = (combinedParameterString.toString()).split(MULTIPLE_COMBINED_PARAMETER_DELIMITER);

            for (String valuePair : splittedParameter) {
                String[] pair = valuePair.split(MULTIPLE_COMBINED_PARAMETER_SUB_DELIMITER);
                // A record field that does not give exactly key and value, for example a key with
                // an empty value, is logged and dropped unless it is blank.
                if (pair.length == 2) {
                    String key = null;
                    Object value = null;

                    switch (pair[0]) {
                        case "DDBC":
                            key = "DISPLAY_DATA_BACKGROUND_COLOR";
                            value = pair[1];
                            break;

                        case "DDTC":
                            key = "DISPLAY_DATA_TEXT_COLOR";
                            value = pair[1];
                            break;

                        case "DDI":
                            key = "DISPLAY_DATA_ICON";
                            // DDI, ANS and R are always indexes into the name tables, whatever
                            // replaceEnumValueWithOrdinal says. An index outside a table throws
                            // ArrayIndexOutOfBoundsException, and a non-number throws
                            // NumberFormatException.
                            value = enumStringsTextIcon[Integer.parseInt(pair[1])];
                            break;

                        case "DDA":
                            key = "DISPLAY_DATA_ALIGNMENT";
                            value = pair[1];
                            break;

                        case "DDS":
                            key = "DISPLAY_DATA_STRING";
                            value = DeviceUtil.replaceCharForISO(pair[1]);
                            break;

                        case "DDID":
                            key = "DISPLAY_DATA_ID";
                            value = Integer.parseInt(pair[1]);
                            break;

                        case "DDC":
                            key = "DISPLAY_DATA_COMMIT";
                            value = Boolean.parseBoolean(pair[1]);
                            break;

                        case "ANS":
                            key = "ACOUSTIC_NOTIFICATION_SELECTION";
                            value = enumStringsSignalAcoustic[Integer.parseInt(pair[1])];
                            break;

                        case "IN":
                            key = "INTERVAL";
                            value = Integer.parseInt(pair[1]);
                            break;

                        case "R":
                            key = "REPETITIONS";
                            value = enumStringsRepetitions[Integer.parseInt(pair[1])];
                            break;
                        default:
                            logger.debug("SYSTEM: Unrecognized combined parameter with identifier {} and value {}", pair[0], pair[1]);
                    }

                    if (key != null) {
                        parameterSet.put(key, value);
                    }
                } else if (valuePair.trim().length() != 0) {
                    logger.debug("SYSTEM: Unrecognized combined parameter format {}", valuePair);
                }
            }
        }

        if (maxOutputSelect > 0) {
            // Pass the number of selected outputs
            parameterSet.put("OUTPUT_SELECT_SIZE", Integer.valueOf(maxOutputSelect));
        }

        return parameterSet;
    }

    /**
     * Parses the short form "K=V,K=V" into channel parameters. Example: "S=true,L=50,OT=10" gives
     * STATE=true, LEVEL=0.5 and ON_TIME=10.0 before duration migration. A later key with the same
     * target overwrites an earlier one; for example L and VL both set LEVEL.
     */
    private static RpcStruct convertCombinedParameter(IDevice device, int channelIndex, Object combinedParameterString) {
        RpcStruct parameterSet = new RpcStruct();
        int maxOutputSelect = 0;

        if (combinedParameterString != null) {

            String[] splittedParameter = (combinedParameterString.toString()).split(",");
            for (String valuePair : splittedParameter) {
                // A value cannot contain "=" or ",". A comma splits the pair into separate fields,
                // and an extra "=" gives more than two parts, which is logged instead of applied.
                String[] pair = valuePair.split("=");
                if (pair.length == 2) {
                    String key = null;
                    Object value = null;

                    switch (pair[0]) {
                    case "S":
                        key = "STATE";
                        value = Boolean.valueOf(Boolean.parseBoolean(pair[1]));
                        break;

                    case "L":
                        key = "LEVEL";
                        // Levels are given in percent: L=50 becomes 0.5 and L=100 becomes 1.0. The
                        // same scaling applies to L2, IMTL and SAT.
                        value = Double.valueOf(Double.parseDouble(pair[1]) / 100D);
                        break;

                    case "L2":
                        key = "LEVEL_2";
                        value = Double.valueOf(Double.parseDouble(pair[1]) / 100D);
                        break;

                    case "OT":
                        key = "ON_TIME";
                        value = Double.valueOf(Double.parseDouble(pair[1]));
                        break;

                    case "DU":
                        key = "DURATION_UNIT";
                        value = getValueForEnum(pair);
                        break;

                    case "DV":
                        key = "DURATION_VALUE";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "RTU":
                        key = "RAMP_TIME_UNIT";
                        value = getValueForEnum(pair);
                        break;

                    case "RTV":
                        key = "RAMP_TIME_VALUE";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "RT":
                        key = "RAMP_TIME";
                        value = Double.valueOf(Double.parseDouble(pair[1]));
                        break;

                    case "R":
                        key = "REPETITIONS";
                        value = enumStringsRepetitions[Integer.parseInt(pair[1])];
                        break;

                    case "C":
                        key = "COLOR";
                        value = getValueForEnum(pair);
                        break;

                    case "VL":
                        key = "LEVEL";
                        value = getValueForEnum(pair);
                        break;

                    case "1OT":
                    case "2OT":
                    case "3OT":
                    case "4OT":
                    case "5OT":
                    case "6OT":
                    case "7OT":
                    case "8OT":
                    case "9OT":
                    case "10OT":
                    case "11OT":
                    case "12OT":
                        // The numeric prefix selects the list entry, and the highest number seen
                        // becomes OUTPUT_SELECT_SIZE. Example: "3OT=..." alone yields
                        // OUTPUT_SELECT_SIZE 3 even though entries 1 and 2 are absent.
                        int onTimeNumber = Integer.parseInt(pair[0].replace("OT", ""));
                        maxOutputSelect = Math.max(maxOutputSelect, onTimeNumber);
                        key = GeneralStateParameterFactory.getOnTimeListValueName(onTimeNumber);
                        value = getValueForOnTimeListEnum(pair);
                        break;

                    case "1C":
                    case "2C":
                    case "3C":
                    case "4C":
                    case "5C":
                    case "6C":
                    case "7C":
                    case "8C":
                    case "9C":
                    case "10C":
                    case "11C":
                    case "12C":
                        int colorNumber = Integer.parseInt(pair[0].replace("C", ""));
                        maxOutputSelect = Math.max(maxOutputSelect, colorNumber);
                        key = GeneralStateParameterFactory.getColorListValueName(colorNumber);
                        value = getValueForColorEnum(pair);
                        break;

                    case "1S":
                    case "2S":
                    case "3S":
                    case "4S":
                    case "5S":
                    case "6S":
                    case "7S":
                    case "8S":
                    case "9S":
                    case "10S":
                    case "11S":
                    case "12S":
                        int soundNumber = Integer.parseInt(pair[0].replace("S", ""));
                        maxOutputSelect = Math.max(maxOutputSelect, soundNumber);
                        key = GeneralStateParameterFactory.getSoundFileListValueName(soundNumber);
                        value = getValueForSoundFileEnum(pair);
                        break;

                        // Sound list separated by ';', at most 12 entries
                    case "SL":
                        // "SL=a;;b" gives sound file list entries 1=a and 2=b and
                        // OUTPUT_SELECT_SIZE 2. Empty items are skipped without using up a number,
                        // and items after the twelfth are ignored. These entries go straight into
                        // parameterSet without convertParameterValue.
                        String[] sounds = pair[1].split(";");
                        int soundCounter = 1;
                        String soundKey = null;
                        String soundValue = null;
                        for (int i = 0; i < sounds.length && soundCounter <= 12; i++) {
                            if (sounds[i] != null && !sounds[i].isEmpty()) {
                                maxOutputSelect = Math.max(maxOutputSelect, soundCounter);
                                soundKey = GeneralStateParameterFactory.getSoundFileListValueName(soundCounter);
                                if (replaceEnumValueWithOrdinal) {
                                    soundValue = enumStringsSoundFiles[Integer.parseInt(sounds[i])];
                                }
                                else {
                                    soundValue = sounds[i];
                                }
                                parameterSet.put(soundKey, soundValue);
                                soundCounter++;
                            }
                        }
                        break;

                    case "WPTCL":
                        key = "WEEK_PROGRAM_TARGET_CHANNEL_LOCK";
                        value = getValueForEnum(pair);
                        break;

                    case "WPTCLS":
                        key = "WEEK_PROGRAM_TARGET_CHANNEL_LOCKS";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "CB":
                        key = "COLOR_BEHAVIOUR";
                        value = getValueForEnum(pair);
                        break;

                    case "RTTOU":
                        key = "RAMP_TIME_TO_OFF_UNIT";
                        value = getValueForEnum(pair);
                        break;

                    case "RTTOV":
                        key = "RAMP_TIME_TO_OFF_VALUE";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "IMLB":
                        key = "IDENTIFICATION_MODE_LCD_BACKLIGHT";
                        value = Boolean.valueOf(Boolean.parseBoolean(pair[1]));
                        break;

                    case "IMKV":
                        key = "IDENTIFICATION_MODE_KEY_VISUAL";
                        value = Boolean.valueOf(Boolean.parseBoolean(pair[1]));
                        break;

                    case "IMTL":
                        key = "IDENTIFY_TARGET_LEVEL";
                        value = Double.valueOf(Double.parseDouble(pair[1]) / 100D);
                        break;

                    case "IMDU":
                        key = "IDENTIFY_DURATION";
                        value = Double.valueOf(Double.parseDouble(pair[1]));
                        break;

                    case "SDCG":
                        key = "SMOKE_DETECTOR_COMMAND_GROUP";
                        value = getValueForEnum(pair);
                        break;

                    case "G1":
                    case "G2":
                    case "G3":
                    case "G4":
                    case "G5":
                    case "G6":
                    case "G7":
                    case "G8":
                        // G1 to G8 map to COMMAND_GROUP_1 to COMMAND_GROUP_8 as booleans. Anything
                        // other than "true" (in any case) gives false.
                        int groupNumber = Integer.parseInt(pair[0].replace("G", ""));
                        key = String.format("%s%d", "COMMAND_GROUP_", Integer.valueOf(groupNumber));
                        value = Boolean.valueOf(Boolean.parseBoolean(pair[1]));
                        break;

                    case "TC":
                        key = "COLOR_TEMPERATURE";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "SAT":
                        key = "SATURATION";
                        value = Double.valueOf(Double.parseDouble(pair[1]) / 100D);
                        break;

                    case "H":
                        key = "HUE";
                        value = Integer.valueOf(Integer.parseInt(pair[1]));
                        break;

                    case "E":
                        key = "EFFECT";
                        value = getValueForEnum(pair);
                        break;

                    default:
                        logger.debug("SYSTEM: Unrecognized combined parameter with identifier {} and value {}", pair[0], pair[1]);
                    }

                    if (key != null) {
                        // Converted as incoming VALUES. With replaceEnumValueWithOrdinal set, an
                        // ordinal from getValueForEnum is turned into its enum name here.
                        Object newValue = convertParameterValue(device, channelIndex, key, value, false, "VALUES");

                        parameterSet.put(key, newValue);
                    }
                } else if (valuePair.trim().length() != 0) {
                    logger.debug("SYSTEM: Unrecognized combined parameter format {}", valuePair);
                }
            }
        }

        // Handle duration parameter
        migrateDurations(device, channelIndex, parameterSet);

        // OUTPUT_SELECT_SIZE is added after duration migration, and only when a numbered list key
        // or SL was present.
        if (maxOutputSelect > 0) {
            // Pass the number of selected outputs
            parameterSet.put("OUTPUT_SELECT_SIZE", Integer.valueOf(maxOutputSelect));
        }

        return parameterSet;
    }

    /**
     * With replaceEnumValueWithOrdinal set, the value is an index into the sound file names, and
     * out of range throws. Otherwise the text is passed on unchanged.
     */
    private static Object getValueForSoundFileEnum(String[] keyValuePair) {
        Object value;
        if (replaceEnumValueWithOrdinal) {
            value = enumStringsSoundFiles[Integer.parseInt(keyValuePair[1])];
        } else {
            value = keyValuePair[1];
        }
        return value;
    }

    /**
     * Same rule as for sound files, using the color name table.
     */
    private static Object getValueForColorEnum(String[] keyValuePair) {
        Object value;
        if (replaceEnumValueWithOrdinal) {
            value = enumStringsColors[Integer.parseInt(keyValuePair[1])];
        } else {
            value = keyValuePair[1];
        }
        return value;
    }

    /**
     * Same rule using enumStringsOnTimeList: "0" gives "100MS" and "15" gives "PERMANENTLY_ON".
     */
    private static Object getValueForOnTimeListEnum(String[] keyValuePair) {
        Object value;
        if (replaceEnumValueWithOrdinal) {
            value = enumStringsOnTimeList[Integer.parseInt(keyValuePair[1])];
        } else {
            value = keyValuePair[1];
        }
        return value;
    }

    /**
     * Returns an Integer ordinal or the raw text. For enum parameters, convertParameterValue with
     * out=false later maps the ordinal to its name.
     */
    private static Object getValueForEnum(String[] pair) {
        Object value;
        if (replaceEnumValueWithOrdinal) {
            value = Integer.parseInt(pair[1]);
        } else {
            value = pair[1];
        }
        return value;
    }

    /**
     * Brings durations into the format the channel supports, working in place on parameterSet. A
     * channel with an ON_TIME state parameter gets ON_TIME and RAMP_TIME in seconds, built from
     * unit/value pairs. Any other channel gets unit/value pairs, built from ON_TIME and RAMP_TIME.
     */
    private static void migrateDurations(IDevice device, int channelIndex, RpcStruct parameterSet) {
        // Handle duration
        boolean onTimeFormat = device.getChannel(channelIndex).getStateParameter("ON_TIME") != null;

        // ON_TIME
        if (onTimeFormat) {
            logger.debug("DEV: migrate durations for DEC with old duration format for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(),
                    Integer.valueOf(channelIndex), parameterSet.toString());
            // Unit factors: S or "0" = 1 s, M or "1" = 60 s, H or "2" = 3600 s, 10MS or "3" = 0.01
            // s. A missing or unknown unit counts as seconds.
            double durationUnitFaktor = 1D;
            if (parameterSet.containsKey("DURATION_UNIT")) {
                if ("0".equals(parameterSet.get("DURATION_UNIT")) || "S".equals(parameterSet.get("DURATION_UNIT"))) {
                    // seconds
                    durationUnitFaktor = 1D;
                }
                else if ("1".equals(parameterSet.get("DURATION_UNIT")) || "M".equals(parameterSet.get("DURATION_UNIT"))) {
                    // minutes
                    durationUnitFaktor = 60D;
                }
                else if ("2".equals(parameterSet.get("DURATION_UNIT")) || "H".equals(parameterSet.get("DURATION_UNIT"))) {
                    // hours -> Converter from hours to seconds
                    durationUnitFaktor = 3600D;
                }
                else if ("3".equals(parameterSet.get("DURATION_UNIT")) || "10MS".equals(parameterSet.get("DURATION_UNIT"))) {
                    // 10milliseconds
                    durationUnitFaktor = 0.01D;
                }
            }

            // on Time
            if (parameterSet.containsKey("DURATION_VALUE")) {
                // Example: DURATION_UNIT M with DURATION_VALUE 5 gives ON_TIME 300.0, and both
                // pair keys are removed. DURATION_VALUE must be a Number, otherwise the cast
                // throws.
                double durationValueFaktor = ((Number) parameterSet.get("DURATION_VALUE")).doubleValue();
                double onTime = durationUnitFaktor * durationValueFaktor;
                // Any result of 111600 or more is replaced by 8580000. The same limit applies to
                // RAMP_TIME below.
                if (onTime >= 111600 / 1.0) {
                    onTime = 8580000 / 1.0;
                }
                parameterSet.put("ON_TIME", Double.valueOf(onTime));
                parameterSet.remove("DURATION_UNIT");
                parameterSet.remove("DURATION_VALUE");
            }

            // Ramp time uses the same unit table as the duration.
            double rampUnitFaktor = 1D;
            if (parameterSet.containsKey("RAMP_TIME_UNIT")) {

                if ("0".equals(parameterSet.get("RAMP_TIME_UNIT")) || "S".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    // seconds
                    rampUnitFaktor = 1D;
                }
                else if ("1".equals(parameterSet.get("RAMP_TIME_UNIT")) || "M".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    // minutes
                    rampUnitFaktor = 60D;
                }
                else if ("2".equals(parameterSet.get("RAMP_TIME_UNIT")) || "H".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    // hours -> Converter from hours to seconds
                    rampUnitFaktor = 3600D;
                }
                else if ("3".equals(parameterSet.get("RAMP_TIME_UNIT")) || "10MS".equals(parameterSet.get("RAMP_TIME_UNIT"))) {
                    // 10milliseconds
                    rampUnitFaktor = 0.01D;
                }
            }
            // rampTime
            if (parameterSet.containsKey("RAMP_TIME_VALUE")) {
                double rampValueFaktor = ((Number) parameterSet.get("RAMP_TIME_VALUE")).doubleValue();
                double rampTime = rampUnitFaktor * rampValueFaktor;
                if (rampTime >= 111600 / 1.0) {
                    rampTime = 8580000 / 1.0;
                }
                parameterSet.put("RAMP_TIME", Double.valueOf(rampTime));
                parameterSet.remove("RAMP_TIME_UNIT");
                parameterSet.remove("RAMP_TIME_VALUE");
            }

        }
        else {
            logger.debug(
                    "DEV: migrate durations for DEC with new duration format for device {} and channelIndex {} and paramerterSet {}",
                    device.getDeviceType().getLabel(), Integer.valueOf(channelIndex), parameterSet.toString());
            // ON_TIME - only should use this
            // DURATION UNIT/VALUE
            if (parameterSet.containsKey("ON_TIME")) {
                // ON_TIME is removed first. Values outside the cases below, such as 0 without
                // RAMP_TIME or a negative value, leave no duration at all.
                double onTime = ((Number) parameterSet.get("ON_TIME")).doubleValue();
                parameterSet.remove("ON_TIME");
                // ON_TIME 0 together with RAMP_TIME becomes unit H with 0x3FFF, the same value
                // used below for 31 hours or more.
                if (onTime == 0.0d && parameterSet.containsKey("RAMP_TIME")) {
                    // permanently on
                    parameterSet.put("DURATION_UNIT", "H");
                    parameterSet.put("DURATION_VALUE", Integer.valueOf(0x3FFF));
                }
                // Bands: below 1 s in 10 ms steps (0.5 gives 10MS/50), below 16000 s in seconds
                // (90 gives S/90), below 960000 s in minutes (20000 gives M/333), otherwise hours
                // (1000000 gives H/277). Fractions are truncated by the int casts.
                if (onTime > 0.0d && onTime < 1.0) {
                    parameterSet.put("DURATION_UNIT", "10MS");
                    parameterSet.put("DURATION_VALUE", Integer.valueOf((int) (onTime * 100.0)));
                }
                else if (onTime > 0.0d && onTime < 16000.0) {
                    parameterSet.put("DURATION_UNIT", "S");
                    parameterSet.put("DURATION_VALUE", Integer.valueOf((int) onTime));
                }
                else if (onTime > 0.0d && onTime < 16000.0 * 60.0) {
                    parameterSet.put("DURATION_UNIT", "M");
                    parameterSet.put("DURATION_VALUE", Integer.valueOf((int) (onTime / 60.0)));
                }
                else if (onTime > 0.0d) {
                    parameterSet.put("DURATION_UNIT", "H");
                    parameterSet.put("DURATION_VALUE", Integer.valueOf((int) (onTime / 3600.0)));
                }
            }

            logger.debug("DEV: check if duration unit is present in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(),
                    Integer.valueOf(channelIndex), parameterSet.toString());

            if (parameterSet.containsKey("DURATION_UNIT")) {
                logger.debug("DEV: duration unit is present in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(),
                        Integer.valueOf(channelIndex), parameterSet.toString());

                if ("2".equals(parameterSet.get("DURATION_UNIT")) || "H".equals(parameterSet.get("DURATION_UNIT"))) {
                    logger.debug("DEV: duration unit is H in parameterSet for device {} and channelIndex {} and paramerterSet {}", device.getDeviceType().getLabel(),
                            Integer.valueOf(channelIndex), parameterSet.toString());

                    double durationValueFaktor = ((Number) parameterSet.get("DURATION_VALUE")).doubleValue();
                    // Hour values of 31 or more are replaced by 0x3FFF (16383), so the 277 hours
                    // above become 16383. This also applies to an H pair passed in directly.
                    if (durationValueFaktor >= 31) {
                        logger.debug("DEV: handle duration of 31h as infinity (0x3FFF)");
                        parameterSet.put("DURATION_VALUE", Integer.valueOf(0x3FFF));
                    }
                }
            }

            // RAMP RAMP_TIME
            if (parameterSet.containsKey("RAMP_TIME")) {
                double rampTime = ((Number) parameterSet.get("RAMP_TIME")).doubleValue();
                parameterSet.remove("RAMP_TIME");
                // There is no lower bound here: RAMP_TIME 0 falls into the 10MS band with value 0.
                if (rampTime < 1.0) {
                    parameterSet.put("RAMP_TIME_UNIT", "10MS");
                    parameterSet.put("RAMP_TIME_VALUE", Integer.valueOf((int) (rampTime * 100.0)));
                }
                else if (rampTime < 16000.0) {
                    parameterSet.put("RAMP_TIME_UNIT", "S");
                    parameterSet.put("RAMP_TIME_VALUE", Integer.valueOf((int) rampTime));
                }
                else if (rampTime < 16000.0 * 60.0) {
                    parameterSet.put("RAMP_TIME_UNIT", "M");
                    parameterSet.put("RAMP_TIME_VALUE", Integer.valueOf((int) (rampTime / 60.0)));
                }
                else {
                    parameterSet.put("RAMP_TIME_UNIT", "H");
                    parameterSet.put("RAMP_TIME_VALUE", Integer.valueOf((int) (rampTime / 3600.0)));
                }
            }

            // The same 31 hour rule applies to ramp times in hours.
            if (parameterSet.containsKey("RAMP_TIME_UNIT") && ("2".equals(parameterSet.get("RAMP_TIME_UNIT")) || "H".equals(parameterSet.get("RAMP_TIME_UNIT")))) {
                double durationValueFaktor = ((Number) parameterSet.get("RAMP_TIME_VALUE")).doubleValue();
                if (durationValueFaktor >= 31) {
                    parameterSet.put("RAMP_TIME_VALUE", Integer.valueOf(0x3FFF));
                }
            }
        }
    }

    /**
     * Decides whether a single setValue may be sent now or must wait for companion values. It
     * builds the set of keys that the channel type needs together with valueKey. It then compares
     * only the sizes of that set and of the values collected so far, not their contents. Returns
     * true when the command can go out. Returns false when the merged values are kept in
     * storedDeviceChannelValuesCommandDTO.
     */
    private static boolean checkRequiredValues(final IDevice device, final int channelIndex, final String valueKey,
            final DeviceChannelValuesCommandDTO commandDTO) {

        IChannel channel = device.getChannel(channelIndex);
        ChannelType channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType();
        boolean ret = false;

        // Check required dataset

        Set<String> paramSet = new HashSet<>();

        // These two unit/value pairs are checked for every channel type, before the type-specific
        // chain below, so a unit always waits for its value and a value for its unit.
        if (commandDTO.getValues().containsKey("DURATION_UNIT") || commandDTO.getValues().containsKey("DURATION_VALUE")) {
            // Complete duration
            paramSet.add("DURATION_UNIT");
            paramSet.add("DURATION_VALUE");
        }

        if (commandDTO.getValues().containsKey("RAMP_TIME_UNIT") || commandDTO.getValues().containsKey("RAMP_TIME_VALUE")) {
            // Complete duration
            paramSet.add("RAMP_TIME_UNIT");
            paramSet.add("RAMP_TIME_VALUE");
        }

        if (commandDTO.getValues().containsKey("IDENTIFY_DURATION")) {
            // Complete identification mode
            paramSet.add("IDENTIFY_TARGET_LEVEL");
            paramSet.add("IDENTIFY_DURATION");
        }
        // Only the first matching branch of this else-if chain adds requirements. Once an
        // identification or week program key is present, the channel type is not looked at any
        // more.
        if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT") ||
                commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {
               // Set identification mode
            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_LCD_BACKLIGHT")) {
                paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            }
            if (commandDTO.getValues().containsKey("IDENTIFICATION_MODE_KEY_VISUAL")) {
                paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            }
            // Either identification mode flag needs IDENTIFY_TARGET_LEVEL with it.
            // IDENTIFY_TARGET_LEVEL alone (next branch) waits for both flags.
            paramSet.add("IDENTIFY_TARGET_LEVEL");
        }
        else if (commandDTO.getValues().containsKey("IDENTIFY_TARGET_LEVEL")) {
            paramSet.add("IDENTIFICATION_MODE_KEY_VISUAL");
            paramSet.add("IDENTIFICATION_MODE_LCD_BACKLIGHT");
            paramSet.add("IDENTIFY_TARGET_LEVEL");
        }
        else if (commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCK") ||
                commandDTO.getValues().containsKey("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS")) {
            // The lock and the locks value are always required together.
            paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCK");
            paramSet.add("WEEK_PROGRAM_TARGET_CHANNEL_LOCKS");
        }
        else if (channelType == ChannelType.ALARM_SWITCH_VIRTUAL_RECEIVER) {
            if (commandDTO.getValues().containsKey("DURATION_UNIT") || commandDTO.getValues().containsKey("DURATION_VALUE")
                    || commandDTO.getValues().containsKey("OPTICAL_ALARM_SELECTION") || commandDTO.getValues().containsKey("ACOUSTIC_ALARM_SELECTION")) {
                // Any one of duration, optical or acoustic alarm selection makes all four
                // required. A zone flag is only required when it is given, so a zone flag alone
                // goes out at once.
                paramSet.add("DURATION_UNIT");
                paramSet.add("DURATION_VALUE");
                paramSet.add("OPTICAL_ALARM_SELECTION");
                paramSet.add("ACOUSTIC_ALARM_SELECTION");
            }

            if (commandDTO.getValues().containsKey("ZONE_1_ACTIVE")) {
                paramSet.add("ZONE_1_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_2_ACTIVE")) {
                paramSet.add("ZONE_2_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_3_ACTIVE")) {
                paramSet.add("ZONE_3_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_4_ACTIVE")) {
                paramSet.add("ZONE_4_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_5_ACTIVE")) {
                paramSet.add("ZONE_5_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_6_ACTIVE")) {
                paramSet.add("ZONE_6_ACTIVE");
            }

            if (commandDTO.getValues().containsKey("ZONE_7_ACTIVE")) {
                paramSet.add("ZONE_7_ACTIVE");
            }

        }
        // Special handling for switches
        else if (channelType == ChannelType.SWITCH_VIRTUAL_RECEIVER) {
            // Example: ON_TIME=10 alone gives the set {ON_TIME, STATE} against one value, so it is
            // kept back. A following STATE=true is merged with it, two keys meet two values and
            // both are sent. STATE alone gives {STATE} and goes out at once.
            if (commandDTO.getValues().containsKey("ON_TIME")) {
                // Complete specification
                paramSet.add("ON_TIME");
            }
            paramSet.add("STATE");
        }
        // Special handling for Servos
        else if (channelType == ChannelType.SERVO_VIRTUAL_RECEIVER) {
            if (commandDTO.getValues().containsKey("RAMP_TIME")) {
                // Complete duration
                paramSet.add("RAMP_TIME");
            }
            if (commandDTO.getValues().containsKey("ON_TIME")) {
                // Complete duration
                paramSet.add("ON_TIME");
            }
            // Simply require the level
            paramSet.add("LEVEL");
        }

        // Special handling for Dimmers without color parameter
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") == null) {
            if (commandDTO.getValues().containsKey("RAMP_TIME")) {
                // Complete duration
                paramSet.add("RAMP_TIME");
            }
            if (commandDTO.getValues().containsKey("ON_TIME")) {
                // Complete duration
                paramSet.add("ON_TIME");
            }
            // Simply require the level
            paramSet.add("LEVEL");
        }
        // Special handling for Dimmers with color parameter (w/o output select size)
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") != null && channel.getStateParameter("OUTPUT_SELECT_SIZE") == null) {

            // Either LEVEL or COLOR is enough; only if neither is present are both required.
            boolean mandatoryGiven = false;
            // Simply require the level and color
            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("COLOR")) {
                paramSet.add("COLOR");
                mandatoryGiven = true;
            }

            // Make one mandatory
            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("COLOR");
            }
        }
        // Special handling for extended Dimmers with color parameter (w/ output select size)
        else if (channelType == ChannelType.DIMMER_VIRTUAL_RECEIVER && channel.getStateParameter("COLOR") != null && channel.getStateParameter("OUTPUT_SELECT_SIZE") != null) {

            boolean mandatoryGiven = false;
            // Simply require the level and color
            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("COLOR")) {
                paramSet.add("COLOR");
                mandatoryGiven = true;
            }

            // A list entry with index N requires entries 1 to N of both the color list and the on
            // time list, plus REPETITIONS and OUTPUT_SELECT_SIZE. Example: COLOR_LIST_3 alone
            // requires eight keys. The index is parsed from the key suffix, so a non-numeric
            // suffix throws NumberFormatException.
            for (String key : commandDTO.getValues().keySet()) {

                int index = -1;
                if (key.startsWith("COLOR_LIST_")) {
                    index = Integer.parseInt(key.replace("COLOR_LIST_", ""));
                }
                else if (key.startsWith("ON_TIME_LIST_")) {
                    index = Integer.parseInt(key.replace("ON_TIME_LIST_", ""));
                }

                if (index > 0) {
                    paramSet.add("REPETITIONS");
                    paramSet.add("OUTPUT_SELECT_SIZE");
                    // Add all indexes up to the required one
                    for (int i = index; i > 0; i--) {
                        paramSet.add(GeneralStateParameterFactory.getColorListValueName(i));
                        paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(i));
                    }
                }
            }

            // OUTPUT_SELECT_SIZE or REPETITIONS on its own requires the first entry of each list.
            if (commandDTO.getValues().containsKey("OUTPUT_SELECT_SIZE") || commandDTO.getValues().containsKey("REPETITIONS")) {
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getColorListValueName(1));
                paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(1));

                mandatoryGiven = true;
            }

            // With nothing mandatory given, six keys are required, so the value is kept back until
            // they all arrive.
            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("COLOR");
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getColorListValueName(1));
                paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(1));
            }
        }
        // Special handling for acoustic signal receivers on channel 3 and 4
        else if (channelType == ChannelType.ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER && (channelIndex == 3 || channelIndex == 4)) {
            // Channels 3 and 4 of this type only need LEVEL; channel 2 below handles sound file
            // lists.
            paramSet.add("LEVEL");
        }
        // Special handling for acoustic signal receivers on channel 2
        else if (channelType == ChannelType.ACOUSTIC_SIGNAL_VIRTUAL_RECEIVER && (channelIndex == 2)) {

            boolean mandatoryGiven = false;

            if (commandDTO.getValues().containsKey("LEVEL")) {
                paramSet.add("LEVEL");
                mandatoryGiven = true;
            }
            if (commandDTO.getValues().containsKey("SOUNDFILE")) {
                paramSet.add("SOUNDFILE");
                mandatoryGiven = true;
            }

            for (String key : commandDTO.getValues().keySet()) {
                int index = -1;
                if (key.startsWith("SOUNDFILE_LIST_")) {
                    // Same suffix rule as for the color lists: SOUNDFILE_LIST_N requires entries 1
                    // to N plus REPETITIONS and OUTPUT_SELECT_SIZE.
                    index = Integer.parseInt(key.replace("SOUNDFILE_LIST_", ""));
                }

                if (index > 0) {
                    paramSet.add("REPETITIONS");
                    paramSet.add("OUTPUT_SELECT_SIZE");
                    // Add all indexes up to the required one
                    for (int i = index; i > 0; i--) {
                        paramSet.add(GeneralStateParameterFactory.getSoundFileListValueName(i));
                    }
                }
            }

            if (commandDTO.getValues().containsKey("OUTPUT_SELECT_SIZE") || commandDTO.getValues().containsKey("REPETITIONS")) {
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getSoundFileListValueName(1));

                mandatoryGiven = true;
            }

            if (!mandatoryGiven) {
                paramSet.add("LEVEL");
                paramSet.add("SOUNDFILE");
                paramSet.add("REPETITIONS");
                paramSet.add("OUTPUT_SELECT_SIZE");
                paramSet.add(GeneralStateParameterFactory.getColorListValueName(1));
                paramSet.add(GeneralStateParameterFactory.getOnTimeListValueName(1));
            }

        }
        // Special handling for heatcontrol
        else if (channelType == ChannelType.HEATING_CLIMATECONTROL_TRANSCEIVER) {
            if (commandDTO.getValues().containsKey("SET_POINT_MODE")) {
                // Complete set point
                paramSet.add("SET_POINT_MODE");
            }
            // Simply require the temperature
            paramSet.add("SET_POINT_TEMPERATURE");
        }
        // Special handling for blinds
        else if (channelType == ChannelType.BLIND_VIRTUAL_RECEIVER) {
            if (commandDTO.getValues().containsKey("LEVEL_2")) {
                paramSet.add("LEVEL_2");
            }
            paramSet.add("LEVEL");
        }
        // Special handling for shades
        else if (channelType == ChannelType.SHADING_RECEIVER) {
            if (commandDTO.getValues().containsKey("LEVEL_2")) {
                paramSet.add("LEVEL_2");
                if (!commandDTO.getValues().containsKey("LEVEL")) {
                    // LEVEL is filled when only LEVEL_2 is given, so the two required keys meet
                    // two values. The command is then sent at once with LEVEL 1.01.
                    commandDTO.getValues().put("LEVEL", Double.valueOf(1.01));
                }
            }
            paramSet.add("LEVEL");
        }
        // Special handling for acoustic display signals
        else if (channelType == ChannelType.ACOUSTIC_DISPLAY_RECEIVER) {
            // If any display parameter is given, require all of them and fill in defaults
            if (commandDTO.getValues().containsKey("DISPLAY_DATA_STRING") || commandDTO.getValues().containsKey("DISPLAY_DATA_TEXT_COLOR")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_BACKGROUND_COLOR") || commandDTO.getValues().containsKey("DISPLAY_DATA_ALIGNMENT")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_ICON") || commandDTO.getValues().containsKey("DISPLAY_DATA_COMMIT")
                    || commandDTO.getValues().containsKey("DISPLAY_DATA_ID")) {
                // Any display key makes all seven keys required. The defaults filled in below
                // count as given values, so only DISPLAY_DATA_STRING and DISPLAY_DATA_ID still
                // have to arrive.
                paramSet.add("DISPLAY_DATA_ICON");
                paramSet.add("DISPLAY_DATA_ALIGNMENT");
                paramSet.add("DISPLAY_DATA_BACKGROUND_COLOR");
                paramSet.add("DISPLAY_DATA_TEXT_COLOR");
                paramSet.add("DISPLAY_DATA_STRING");
                paramSet.add("DISPLAY_DATA_COMMIT");
                paramSet.add("DISPLAY_DATA_ID");

                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_TEXT_COLOR")) {
                    commandDTO.getValues().put("DISPLAY_DATA_TEXT_COLOR", EpaperTextColor.BLACK.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_BACKGROUND_COLOR")) {
                    commandDTO.getValues().put("DISPLAY_DATA_BACKGROUND_COLOR", EpaperTextColor.WHITE.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_ICON")) {
                    // No icon
                    commandDTO.getValues().put("DISPLAY_DATA_ICON", TextIcon.NO_ICON.name());
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_ALIGNMENT")) {
                    commandDTO.getValues().put("DISPLAY_DATA_ALIGNMENT", "LEFT");
                }
                if (!commandDTO.getValues().containsKey("DISPLAY_DATA_COMMIT")) {
                    commandDTO.getValues().put("DISPLAY_DATA_COMMIT", Boolean.FALSE);
                }
            }

            // REPETITIONS or INTERVAL also requires ACOUSTIC_NOTIFICATION_SELECTION; no default is
            // filled in for it.
            if (commandDTO.getValues().containsKey("REPETITIONS") || commandDTO.getValues().containsKey("INTERVAL")) {
                paramSet.add("REPETITIONS");
                paramSet.add("INTERVAL");
                paramSet.add("ACOUSTIC_NOTIFICATION_SELECTION");
            }
        }
        else if (channelType == ChannelType.MOTIONDETECTOR_TRANSCEIVER && commandDTO.getValues().containsKey("MOTION_DETECTION_ACTIVE") &&
                channel.getStateParameter("ON_TIME") != null) {
            // Require ON_TIME together with the detection state
            paramSet.add("ON_TIME");
            paramSet.add("MOTION_DETECTION_ACTIVE");
            if (!commandDTO.getValues().containsKey("ON_TIME")) {
                // ON_TIME defaults to 0 when only the detection flag is set, so the command is not
                // held back.
                commandDTO.getValues().put("ON_TIME", Integer.valueOf(0));
            }
        }
        else if (channelType == ChannelType.PRESENCEDETECTOR_TRANSCEIVER && commandDTO.getValues().containsKey("PRESENCE_DETECTION_ACTIVE") &&
                channel.getStateParameter("ON_TIME") != null) {
            // Require ON_TIME together with the detection state
            paramSet.add("ON_TIME");
            paramSet.add("PRESENCE_DETECTION_ACTIVE");
            if (!commandDTO.getValues().containsKey("ON_TIME")) {
                commandDTO.getValues().put("ON_TIME", Integer.valueOf(0));
            }
        }
        else if (channelType == ChannelType.OPTICAL_SIGNAL_RECEIVER && (commandDTO.getValues().containsKey("COLOR") || commandDTO.getValues().containsKey("COLOR_BEHAVIOUR"))) {
            paramSet.add("COLOR_BEHAVIOUR");
            paramSet.add("COLOR");
            if (!commandDTO.getValues().containsKey("COLOR_BEHAVIOUR")) {
                // A missing behaviour or color is filled with DO_NOT_CARE, so either one alone is
                // sent immediately.
                commandDTO.getValues().put("COLOR_BEHAVIOUR", OpticalSignalBehaviour.DO_NOT_CARE.name());
            }
            if (!commandDTO.getValues().containsKey("COLOR")) {
                commandDTO.getValues().put("COLOR", SimpleRGBColor.DO_NOT_CARE.name());
            }
        }
        // Collect the given command group parameters
        else if (channelType == ChannelType.SMOKE_DETECTOR) {
            // Each given COMMAND_GROUP_n also requires SMOKE_DETECTOR_COMMAND_GROUP. Without any
            // group key the value goes out directly.
            boolean hasGroupParameter = false;
            for (String stateParameterIdentifier : commandDTO.getValues().keySet()) {
                if (stateParameterIdentifier.startsWith("COMMAND_GROUP_")) {
                    paramSet.add("SMOKE_DETECTOR_COMMAND_GROUP");
                    paramSet.add(stateParameterIdentifier);
                    hasGroupParameter = true;
                }
            }
            if (!hasGroupParameter) {
                ret = true;
            }
        }

        // For all other cases, save parameter
        else {
            // Channel types without a rule are sent directly. ret stays true whatever the size
            // check below finds, even if the unit/value pairs above put keys into paramSet.
            ret = true;
        }

        // Apply requirement
        if (paramSet.size() > 0 && (!paramSet.contains(valueKey)
                || paramSet.contains(valueKey) && paramSet.size() == commandDTO.getValues().size())) {
            // The command is sent when paramSet is not empty and either valueKey is not a required
            // key or the number of collected values equals the number of required keys. Stored
            // values are cleared only on this path.
            ret = true;
            storedDeviceChannelValuesCommandDTO = null;
        }

        // Keep the values until all required values are given
        if (!ret) {
            // There is a single stored set for the whole class. The next setValue merges it only
            // if device and channel match. Otherwise the stored set is replaced here when that
            // value is kept back too.
            storedDeviceChannelValuesCommandDTO = commandDTO;
        }

        return ret;
    }

    /**
     * True only for blind receiver channels that meet all of these: manufacturer other than 7, not
     * set to shutter mode in metadata, LEVEL or LEVEL_2 present, and neither above 1.001. Level
     * values are cast to Number.
     */
    private static boolean checkBlindLevel(String address, IDevice device, int channelIndex, Map<String, Object> values) {
        // skip devices with manufacturer code 7
        if (device.getDeviceType().getManufacturerCode() == 7) {
            return false;
        }

        // The channel mode is looked up under the address exactly as the caller gave it.
        Object channelMode = MetadataUtil.getMetaData(address, CHANNEL_MODE_DATA_ID);
        if (channelMode != null && CHANNEL_MODE_SHUTTER.equals(channelMode.toString())) {
            return false;
        }

        IChannel channel = device.getChannel(channelIndex);
        if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.BLIND_VIRTUAL_RECEIVER) {
            return false;
        }

        if (!values.containsKey("LEVEL") && !values.containsKey("LEVEL_2")) {
            return false;
        }

        // Levels up to 1.001 pass; 1.01, for example, is sent directly instead.
        if (values.get("LEVEL") != null) {
            double level = ((java.lang.Number) values.get("LEVEL")).doubleValue();
            if (level > 1.001D) {
                return false;
            }
        }

        if (values.get("LEVEL_2") != null) {
            double level2 = ((java.lang.Number) values.get("LEVEL_2")).doubleValue();
            if (level2 > 1.001D) {
                return false;
            }
        }

        return true;
    }

    private static void setBlindLevel(Vertx vertx, String accessPoinId, IDevice device, int channelIndex, int requestID,
            Map<String, Object> values, String deviantAddress) {

        DeviceChannelValuesDeviantAddressCommandDTO commandDTO = new DeviceChannelValuesDeviantAddressCommandDTO(accessPoinId, device.getID(), channelIndex,
                "legacy", requestID, BackendCommandType.DEVICE_VALUE_SET_DEVIANT_ADDRESS, values, deviantAddress);

        // The blind level path always uses the deviant-address command type, with deviantAddress
        // possibly null.
        vertx.eventBus().request("QUEUE_LEGACY_BLIND_LEVEL_CORRECTION", commandDTO.toJson());
    }

    private static boolean checkIfSmokeDetectorGroupsAreConfigured(String address, IDevice device, int channelIndex, Map<String, Object> values) {
        IChannel channel = device.getChannel(channelIndex);
        if (channel == null) {
            return false;
        }

        if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() != ChannelType.SMOKE_DETECTOR) {
            return false;
        }

        // search for any group parameter configured
        for (int i = 1; i < 9; i++) {
            // Any of GROUP_1 to GROUP_8 stored as Boolean.TRUE counts as configured; a string
            // "true" does not.
            if (Boolean.TRUE.equals(MetadataUtil.getMetaData(address, SMOKE_DETECTOR_GROUP_CONFIG_PREFIX + String.valueOf(i)))) {
                return true;
            }
        }

        return false;
    }

    private static void addGroupParameters(String address, Map<String, Object> values) {
        for (int i = 1; i < 9; i++) {
            String groupParameterIdentifier = SMOKE_DETECTOR_GROUP_CONFIG_PREFIX + String.valueOf(i);
            boolean isGroupConfigured = Boolean.TRUE.equals(MetadataUtil.getMetaData(address, groupParameterIdentifier));
            // All eight COMMAND_GROUP_n flags are always set, false for groups that are not
            // configured.
            values.put("COMMAND_GROUP_" + i, Boolean.valueOf(isGroupConfigured));
        }
    }

    /**
     * Returns all links.
     *
     * @return all links.
     */
    public static LinkInfo[] getAllLinks(Integer flags, Vertx vertx, VirtualRemoteControl virtualRemoteControl) {
        List<LinkInfo> allLinks = new ArrayList<LinkInfo>();

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        for (IDevice device : deviceMap.values()) {
            int numberOfChannels = device.getChannelList().size();

            // Go through channels and collect peers
            for (int i = 0; i < numberOfChannels; i++) {
                // Every channel of every device is collected. Duplicates, such as a link seen from
                // both ends, are dropped via LinkInfo.equals.
                List<LinkInfo> links = getLinksOfChannel(device, i, virtualRemoteControl);

                for (LinkInfo linkInfo : links) {
                    if (!allLinks.contains(linkInfo)) {
                        allLinks.add(linkInfo);
                    }
                }
            }
        }

        return allLinks.toArray(new LinkInfo[allLinks.size()]);
    }

    /**
     * Returns information for all links for the given device, or for the given channel address (even for the device address).
     *
     * @param address
     * @param flags
     * @param vertx
     * @param virtualRemoteControl
     * @return information for all links for the given device, or for the given channel address (even for the device address).
     * @throws DeviceNotFoundException
     */
    public static LinkInfo[] getLinks(String address, Integer flags, Vertx vertx, VirtualRemoteControl virtualRemoteControl) throws DeviceNotFoundException {
        // Check for id match first
        if (virtualRemoteControl.isVirtualRemoteControlEnabled() && virtualRemoteControl.isIdMatching(address)) {
            // An address of the virtual remote control is answered by it, before any device
            // lookup.
            return virtualRemoteControl.getLinkInfosForPhysicalDeviceAddress(flags, vertx);
        }

        // Get device and channel
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        List<LinkInfo> links = getLinksOfChannel(device, channelIndex, virtualRemoteControl);

        return links.toArray(new LinkInfo[links.size()]);
    }

    /**
     * @param device
     * @param channelIndex If the device index is provided, the method returns the links of all channels
     * @param virtualRemoteControl
     * @return the links of the given channel
     */
    public static List<LinkInfo> getLinksOfChannel(IDevice device, int channelIndex, VirtualRemoteControl virtualRemoteControl) {
        List<LinkInfo> links = new ArrayList<>();

        // Index -1 (a device address) collects the links of all channels.
        if (channelIndex == -1) {
            for (int i = 0; i < device.getChannelList().size(); i++) {
                IChannel channel = device.getChannel(i);
                fillLinksOfChannel(device, i, links, channel, virtualRemoteControl);
            }
        }
        else {
            IChannel channel = device.getChannel(channelIndex);
            fillLinksOfChannel(device, channelIndex, links, channel, virtualRemoteControl);
        }

        return links;
    }

    private static void fillLinksOfChannel(IDevice device, int channelIndex, List<LinkInfo> links, IChannel channel, VirtualRemoteControl virtualRemoteControl) {
        List<LinkPartner> linkPartners = new ArrayList<LinkPartner>();
        for (LinkPartner linkPartner : channel.getLinkPartners()) {

            // Links marked TO_BE_REMOVED are hidden.
            if (linkPartner.getState() == LinkState.TO_BE_REMOVED) {
                continue;
            }

            // With the virtual remote control on, central links to its reserved channel are
            // hidden; other central links stay.
            if (virtualRemoteControl.isVirtualRemoteControlEnabled() && linkPartner.isCentralDeviceLink()) {
                // Exclude virtual remote control related general peer links
                if (linkPartner.getChannelIndex() != virtualRemoteControl.getReservedChannelIndex()) {
                    linkPartners.add(linkPartner);
                }
            }
            else {
                linkPartners.add(linkPartner);
            }
        }
        for (int i = 0; i < linkPartners.size(); i++) {
            LinkPartner linkPartner = linkPartners.get(i); // Link partner
            LinkInfo linkInfo = new LinkInfo();
            // Name and description are looked up with the sender first and the receiver second,
            // whichever side this channel is on. Channels with another link role produce a
            // LinkInfo without sender or receiver.
            if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.RECEIVER) {
                linkInfo.setReceiver(getChannelAddress(device.getID(), channelIndex));
                linkInfo.setSender(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));

                LinkData data = LinkUtil.getLinkInfo(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex(), device.getID(), channelIndex);
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            }
            else if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() == LinkRole.SENDER) {
                linkInfo.setReceiver(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                linkInfo.setSender(getChannelAddress(device.getID(), channelIndex));

                LinkData data = LinkUtil.getLinkInfo(device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex());
                linkInfo.setName(data.getName());
                linkInfo.setDescription(data.getDescription());
            }
            linkInfo.setFlags(0);

            if (!links.contains(linkInfo)) {
                links.add(linkInfo);
            }
        }
    }

    /**
     * Returns the addresses of all peers directly linked with the given sender or receiver address (device or channel).
     *
     * @param address
     * @param vertx
     * @return addresses of all peers directly linked with the given sender or receiver address (device or channel).
     * @throws DeviceNotFoundException
     */
    public static String[] getLinkPeers(String address, Vertx vertx) throws DeviceNotFoundException {
        // Get device and channel
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        IDevice device = getDevice(deviceID, vertx);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        List<String> linkPeers = new ArrayList<>();

        if (channelIndex == -1) {
            for (int i = 0; i < device.getChannelList().size(); i++) {
                IChannel channel = device.getChannel(i);
                for (LinkPartner linkPartner : channel.getLinkPartners()) {
                    // Central device links are not reported as peers.
                    if (!linkPartner.isCentralDeviceLink()) {
                        linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                    }
                }
            }
        }
        else {
            IChannel channel = device.getChannel(channelIndex);
            for (LinkPartner linkPartner : channel.getLinkPartners()) {
                if (!linkPartner.isCentralDeviceLink()) {
                    linkPeers.add(getChannelAddress(linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex()));
                }
            }
        }

        return linkPeers.toArray(new String[linkPeers.size()]);
    }

    /**
     * Returns short LinkInfo for link with the given IDs.
     *
     * @param sender
     * @param receiver
     * @param vertx
     * @return short LinkInfo for link with the given IDs.
     */
    public static LinkShortInfo getLinkInfo(String sender, String receiver, Vertx vertx) throws DeviceNotFoundException {
        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        LinkShortInfo info = new LinkShortInfo();

        // Passed sender first, as in fillLinksOfChannel.
        LinkData data = LinkUtil.getLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB);
        info.setName(data.getName());
        info.setDescription(data.getDescription());

        return info;
    }

    /**
     * Set description for link with the given IDs.
     *
     * @param sender
     * @param receiver
     * @param name
     * @param description
     * @param vertx
     */
    public static void setLinkInfo(String sender, String receiver, String name, String description, Vertx vertx) throws DeviceNotFoundException {
        String deviceIdA = getDeviceID(sender, vertx);
        int channelIndexA = getChannelIndex(sender);

        String deviceIdB = getDeviceID(receiver, vertx);
        int channelIndexB = getChannelIndex(receiver);

        LinkUtil.setLinkInfo(deviceIdA, channelIndexA, deviceIdB, channelIndexB, name, description);
    }

    /**
     * Returns the metadata value for the given dataID and objectID.
     *
     * @param objectId
     * @param dataId
     * @return the metadata value for the given dataID and objectID.
     */
    public static Object getMetaData(String objectId, String dataId) {
        return MetadataUtil.getMetaData(objectId, dataId);
    }

    /**
     * Sets the metadata value for the given dataID and objectID.
     *
     * @param objectId
     * @param dataId
     * @param value
     */
    public static void setMetaData(String objectId, String dataId, Object value) {
        MetadataUtil.setMetaData(objectId, dataId, value);
    }

    /**
     * Add a link between the given sender and receiver address.
     *
     * @param sender
     * @param receiver
     * @param name
     * @param description
     * @param requestID
     * @param vertx
     *
     * @return Expected number of responses for notification comparision
     *
     * @throws DeviceNotFoundException
     */
    public static int addLink(String sender, String receiver, String name, String description, int requestID, Vertx vertx) throws DeviceNotFoundException {
        int expectedResponses = 1;

        // Get device and channel
        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);

        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        // Get access point
        IDevice physicalDevice = null;
        // The access point comes from the sender unless the sender is CENTRAL_DEVICE, in which
        // case it comes from the receiver. Two central addresses throw DeviceNotFoundException.
        if (!"CENTRAL_DEVICE".equals(senderDeviceID)) {
            physicalDevice = getDevice(senderDeviceID, vertx);
        }
        else if (!"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            physicalDevice = getDevice(receiverDeviceID, vertx);
        }
        if (physicalDevice == null) {
            logger.debug("SYSTEM: At least one device must not be CENTRAL_DEVICE");
            throw new DeviceNotFoundException();
        }

        LinkCommandDTO commandDTO = new LinkCommandDTO(physicalDevice.getAccessPoint().getID(), senderDeviceID, senderChannelIndex, "legacy", requestID,
                BackendCommandType.LINK_CREATE, receiverDeviceID, receiverChannelIndex);
        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

        // Two responses are expected only when both ends are physical devices and both are
        // reachable.
        if (!"CENTRAL_DEVICE".equals(senderDeviceID)
                && !"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            IDevice firstDevice = getDevice(senderDeviceID, vertx);
            IDevice secondDevice = getDevice(receiverDeviceID, vertx);
            if (firstDevice.isReachable() && secondDevice.isReachable()) {
                expectedResponses = 2;
            }
        }


        return expectedResponses;
    }

    /**
     * Removes the link between the given sender and receiver address.
     *
     * @param sender
     * @param receiver
     * @param requestID
     * @param vertx
     * @return Expected number of responses for notification comparision
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     */
    public static int removeLink(String sender, String receiver, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        int expectedResponses = 1;

        // Get device and channel
        String senderDeviceID = getDeviceID(sender, vertx);
        int senderChannelIndex = getChannelIndex(sender);

        String receiverDeviceID = getDeviceID(receiver, vertx);
        int receiverChannelIndex = getChannelIndex(receiver);

        // Get access point
        IDevice physicalDevice = null;
        if (!"CENTRAL_DEVICE".equals(senderDeviceID)) {
            physicalDevice = getDevice(senderDeviceID, vertx);
        }
        else if (!"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            physicalDevice = getDevice(receiverDeviceID, vertx);
        }
        if (physicalDevice == null) {
            logger.debug("SYSTEM: At least one device must not be CENTRAL_DEVICE");
            throw new DeviceNotFoundException();
        }

        // The stored name and description are removed before the remove command is sent, whatever
        // the backend answers.
        LinkUtil.removeLinkInfo(senderDeviceID, senderChannelIndex, receiverDeviceID, receiverChannelIndex);

        LinkCommandDTO commandDTO = new LinkCommandDTO(physicalDevice.getAccessPoint().getID(), senderDeviceID, senderChannelIndex, "legacy", requestID,
                BackendCommandType.LINK_REMOVE, receiverDeviceID, receiverChannelIndex);
        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());


        if (!"CENTRAL_DEVICE".equals(senderDeviceID)
                && !"CENTRAL_DEVICE".equals(receiverDeviceID)) {
            IDevice firstDevice = getDevice(senderDeviceID, vertx);
            IDevice secondDevice = getDevice(receiverDeviceID, vertx);
            if (firstDevice.isReachable() && secondDevice.isReachable()) {
                expectedResponses = 2;
            }
        }

        return expectedResponses;
    }

    /**
     * Add a link between the given receiver address and the CentralDevice.
     *
     * @param address
     * @param requestID
     * @param vertx
     * @return true if the link is created, false if it already exists or the channel has no link role
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     */
    public static boolean createCentralLink(String address, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Get device and channel
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);


        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        IDevice device = deviceMap.get(deviceID);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        IChannel channel = device.getChannel(channelIndex);
        if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
            // Only link in non existent
            LinkPartner linkpartner = channel.getLinkPartner("CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
            // Central links always use channel 63 of CENTRAL_DEVICE. An existing link is not
            // created again, and false is returned.
            if (linkpartner == null) {

                // Add central link
                LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID,
                        BackendCommandType.LINK_CREATE, "CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Delete a link between the given receiver address and the CentralDevice.
     *
     * @param address
     * @param requestID
     * @param vertx
     * @return true if the link is deleted, false if it does not exist or the channel has no link role
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     */
    public static boolean deleteCentralLink(String address, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        // Get device and channel
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        IDevice device = deviceMap.get(deviceID);
        if (device == null || device.getChannelList().size() <= channelIndex) {
            throw new DeviceNotFoundException();
        }

        IChannel channel = device.getChannel(channelIndex);
        if (channel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.NONE) {
            // Only delete link in existent
            LinkPartner linkpartner = channel.getLinkPartner("CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
            if (linkpartner != null) {
                LinkCommandDTO commandDTO = new LinkCommandDTO(device.getAccessPoint().getID(), deviceID, channelIndex, "legacy", requestID,
                        BackendCommandType.LINK_REMOVE, "CENTRAL_DEVICE", CENTRAL_DEVICE_REPORT_VALUE_USAGE_CHANNEL);
                vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Excludes the device addressed by the given device address and removes its metadata.
     * No exclude request is sent to the device if sendExclude is false, or if the device is
     * unreachable and the force flag (0x02) is set.
     *
     * @param address
     * @param flags
     * @param requestID
     * @param vertx
     * @param sendExclude
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     */
    public static void excludeDevice(String address, int flags, int requestID, Vertx vertx, boolean sendExclude)
            throws AccessPointNotFoundException, DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Deleting a device addressed via channel leads to an error RPC response
        if (channelIndex != -1) {
            // Only device addresses can be excluded; a channel address throws.
            throw NotificationUtil.getDeviceExpectedException();
        }

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        IDevice device = deviceMap.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        // Remove saved metadata
        MetadataUtil.removeAllMetaData(getDeviceLegacyAddress(deviceID));

        // Exclude device
        DeviceExclusionCommandDTO commandDTO = new DeviceExclusionCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID,
                BackendCommandType.DEVICE_EXCLUDE, true);

        if (!sendExclude) {
            commandDTO.setSendRequest(false);
        }
        // Force delete device
        else if (!device.isReachable() && ((flags & DELETE_FLAG_FORCE) != 0)) {
            // With the force flag, the request to the device is dropped only if the device is
            // unreachable. A reachable device is always asked.
            commandDTO.setSendRequest(false);
        }

        // Metadata was already removed above, so it is gone even if the exclusion does not
        // complete.
        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());

    }

    /**
     * Returns true if at least one update for a given device address is available to be installed.
     *
     * @param device
     * @param vertx
     * @return true if at least one update for a given device address is available to be installed.
     * @throws DeviceNotFoundException
     */
    public static boolean isUpdateInstallable(String device, Vertx vertx) throws DeviceNotFoundException {
        String deviceID = getDeviceID(device, vertx);

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        ShareableHMIPDevice dev = deviceMap.get(deviceID);
        if (dev == null) {
            throw new DeviceNotFoundException();
        }

        // Installable if the background state is READY_FOR_UPDATE, or the live server state offers
        // new firmware or is delivering an image.
        boolean installable = dev.getUpdateState() == HMIPDeviceFirmwareUpdateState.READY_FOR_UPDATE;
        installable |= dev.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.NEW_FIRMWARE_AVAILABLE;
        installable |= dev.getLiveServerUpdateState() == HMIPDeviceFirmwareLiveUpdateState.DELIVER_FIRMWARE_IMAGE;

        return installable;
    }

    /**
     * Updates the firmware of the device with the given address.
     *
     * @param deviceAddress
     * @param requestID
     * @param vertx
     * @throws AccessPointNotFoundException
     * @throws DeviceNotFoundException
     */
    public static void installUpdate(String deviceAddress, int requestID, Vertx vertx) throws AccessPointNotFoundException, DeviceNotFoundException {
        String deviceID = getDeviceID(deviceAddress, vertx);

        LocalMap<String, ShareableHMIPDevice> deviceMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        IDevice device = deviceMap.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException();
        }

        ICommandDTO command = new DeviceUpdateCommandDTO(device.getAccessPoint().getID(), deviceID, "legacy", requestID, BackendCommandType.DEVICE_DO_UPDATE);
        vertx.eventBus().request("backend.command.hmip", command.toJson());
    }

    // Helper methods

    public static String getChannelAddress(String deviceID, int channelIndex) {
        // Example with prefix "AB": ID "AB1234" and index 3 give "1234:3".
        return getDeviceLegacyAddress(deviceID) + ADDRESS_SEPERATOR + channelIndex;
    }

    /**
     * Removes the configured address prefix if it exists.
     *
     * @param id
     * @return id without configured address prefix
     */
    public static String getDeviceLegacyAddress(String id) {
        // Drops as many leading characters as the prefix is long, without comparing them to the
        // prefix. IDs not longer than the prefix, and CENTRAL_DEVICE, are returned unchanged.
        if (id.length() > addressPrefix.length() && !"CENTRAL_DEVICE".equals(id)) {
            return id.substring(addressPrefix.length());
        }
        else {
            return id;
        }
    }

    public static boolean isDevice(String address) {
        return !address.contains(ADDRESS_SEPERATOR);
    }


    /**
     * Accepts a device or channel address and returns the full device ID. Legacy addresses lack
     * the prefix, so when there is no exact key the ID is found by suffix match.
     */
    public static String getDeviceID(String address, Vertx vertx) throws DeviceNotFoundException {
        String sgtinSuffix = address;
        if (!isDevice(address)) {
            sgtinSuffix = address.split(ADDRESS_SEPERATOR)[0];
        }
        // Special handling for central device fake adress
        if ("CENTRAL_DEVICE".equals(sgtinSuffix)) {
            // CENTRAL_DEVICE and ALL_SMOKE_DETECTORS are returned as they are and never looked up.
            return sgtinSuffix;
        }
        // Special handling for all smoke detectors F00005
        if ("ALL_SMOKE_DETECTORS".equals(sgtinSuffix)) {
            return sgtinSuffix;
        }
        LocalMap<String, IDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        if (devices.get(sgtinSuffix) != null) {
            return sgtinSuffix;
        }
        // The first key in map iteration order that ends with the address wins; there is no check
        // for several matches.
        for (String sgtin : devices.keySet()) {
            if (sgtin.endsWith(sgtinSuffix)) {
                return sgtin;
            }
        }
        throw new DeviceNotFoundException();
    }



    /**
     *
     * @param address
     * @return channel index of the given address. If the address is a device address -1 is returned.
     */
    public static int getChannelIndex(String address) {
        if (isDevice(address)) {
            return -1;
        }
        else {
            // "ABC:3" gives 3 and "ABC" gives -1. Only the field after the first separator is
            // used, and a non-numeric index throws NumberFormatException.
            return Integer.parseInt(address.split(ADDRESS_SEPERATOR)[1]);
        }
    }

    private static String getDataType(LogicalType logicalType) {
        switch (logicalType) {
        case BOOLEAN:
            return "BOOL";
        case ENUM:
            return "ENUM";
        case FLOAT:
            return "FLOAT";
        case INTEGER:
            return "INTEGER";
        // LONG is reported as STRING. convertParameterValue turns Long values into strings and
        // back to match.
        case LONG:
        case STRING:
            return "STRING";
        case ACTION:
            return "ACTION";
        default:
            break;
        }

        return logicalType.name();
    }

    private static boolean isBackupChannelEnabled() {
        // A missing property means disabled.
        return Boolean.parseBoolean(legacyParameters.getProperty(BACKUP_CHANNEL_ENABLED, Boolean.FALSE.toString()));
    }

    /**
     *
     * @param parameterName
     * @return false if the backup channel is disabled and the given parameter belongs to it, otherwise true
     */
    public static boolean isBackupChannelParameterOrEnabled(String parameterName) {
        // Zone and alarm mode parameters are hidden while the backup channel is disabled.
        boolean result = true;
        if (!isBackupChannelEnabled()) {
            switch (parameterName) {
            case "ZONE_1_ACTIVE":
            case "ZONE_2_ACTIVE":
            case "ZONE_3_ACTIVE":
            case "ZONE_4_ACTIVE":
            case "ZONE_5_ACTIVE":
            case "ZONE_6_ACTIVE":
            case "ZONE_7_ACTIVE":
            case "ZONE_1_ALARM":
            case "ZONE_2_ALARM":
            case "ZONE_3_ALARM":
            case "ZONE_4_ALARM":
            case "ZONE_5_ALARM":
            case "ZONE_6_ALARM":
            case "ZONE_7_ALARM":
                result = false;
                break;
            case "ALARM_MODE_TYPE":
            case "ALARM_MODE_ZONE_1":
            case "ALARM_MODE_ZONE_2":
            case "ALARM_MODE_ZONE_3":
            case "ALARM_MODE_ZONE_4":
            case "ALARM_MODE_ZONE_5":
            case "ALARM_MODE_ZONE_6":
            case "ALARM_MODE_ZONE_7":
                result = false;
                break;
            default:
                break;
            }
        }
        return result;
    }

    public static void addDesriptionOfParameter(ParamsetDescription paramsetDescription, AbstractParameter parameter, String typeName) {

        // Disabled parameters and hidden backup channel parameters are left out entirely.
        boolean disabled = isLegacyParameterDisabled(typeName, parameter.getName());
        if (disabled || !isBackupChannelParameterOrEnabled(parameter.getName())) {
            return;
        }

        // Create parameter and fill known values
        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        parameterDescription.setIdentifier(parameter.getName());
        parameterDescription.setDataType(DeviceUtil.getDataType(parameter.getLogicalType()));
        parameterDescription.setOperations(parameter.getIoOperations().getValue());
        // Flags: UNREACH 25, ERROR_CODE and service message parameters 9, list-related parameters
        // 2, all others 1.
        if (parameter.getName().equals("UNREACH")) {
            parameterDescription.setFlags(25);
        }
        else if (parameter.getName().equals("ERROR_CODE") || ServiceMessage.isServiceMessageParameter(parameter.getName())) {
            parameterDescription.setFlags(9);
        }
        else if (parameter.getName().equals("REPETITIONS") || parameter.getName().equals("OUTPUT_SELECT_SIZE") ||
                parameter.getName().startsWith("COLOR_LIST_")
                || parameter.getName().startsWith("ON_TIME_LIST_")
                || parameter.getName().startsWith("SOUNDFILE_LIST_")) {
            parameterDescription.setFlags(2);
        }
        else {
            parameterDescription.setFlags(1);
        }
        parameterDescription.setDefaultValue(parameter.getDefaultValue());

        Object minValue = parameter.getMinValue();
        Object max = parameter.getMaxValue();

        parameterDescription.setMinimumValue(minValue);
        parameterDescription.setMaximumValue(max);

        // Enumeration values
        if (LogicalType.ENUM.equals(parameter.getLogicalType()) && parameter.getTypeConverter() instanceof StringEnumToInteger) {
            // Enum value lists come from the StringEnumToInteger converter; other enum parameters
            // get no value list.
            StringEnumToInteger converter = (StringEnumToInteger) parameter.getTypeConverter();
            parameterDescription.setValueList(converter.getEnumString());
        }
        else if (LogicalType.LONG.equals(parameter.getLogicalType())) {
            // LONG limits and default are sent as strings to match the STRING data type, so they
            // must not be null here.
            parameterDescription.setDefaultValue(parameterDescription.getDefaultValue().toString());
            parameterDescription.setMinimumValue(parameterDescription.getMinimumValue().toString());
            parameterDescription.setMaximumValue(parameterDescription.getMaximumValue().toString());
        }

        // Legacy properties are applied last and may set tab order, unit and control.
        DeviceUtil.fillLegacyParameter(parameter.getName(), parameterDescription, typeName);

        // Add to global set
        paramsetDescription.setParameterDesciption(parameter.getName(), parameterDescription);
    }

    /**
     * Picks the parameter by paramset type. VALUES uses the state parameter, MASTER the
     * configuration parameter, SERVICE the device's service description, and anything else a link
     * configuration by channel position. An unknown parameter or a null device passes the value
     * through.
     */
    public static Object convertParameterValue(IDevice device, int channelIndex, String parameterName, Object value, boolean out, String parameterSetType) {
        if (device == null) {
            return value;
        }

        // Get conversion map for parameter
        AbstractParameter parameter;
        if (parameterSetType.equals("VALUES")) {
            parameter = device.getChannel(channelIndex).getStateParameter(parameterName);
        }
        else if (parameterSetType.equals("MASTER")) {
            parameter = device.getChannel(channelIndex).getConfigurationParameter(parameterName);
        }
        else if (parameterSetType.equals("SERVICE")) {

            parameter = device.getDeviceDescription().getServiceDescription().getParameter(parameterName);
        }
        else {
            parameter = ((ChannelDescription) device.getDeviceDescription().getChannelDescriptionList().get(channelIndex)).getChannelTypeDescription().getLinkConfigurationDescription().getParameter(parameterName);
        }

        if (parameter == null) {
            return value;
        }

        // Do conversions
        if (replaceEnumValueWithOrdinal || LogicalType.LONG.equals(parameter.getLogicalType())) {
            // Values are converted only in ordinal mode or for LONG parameters. Through this
            // method, the string encoding handling of the other overload is reached only in those
            // cases.
            return convertParameterValue(parameter, value, out);
        }

        return value;
    }

    /**
     * out=true converts a value for the client; out=false converts a value coming from the client.
     */
    public static Object convertParameterValue(AbstractParameter parameter, Object value, boolean out) {

        if (replaceEnumValueWithOrdinal && parameter.getLogicalType() == LogicalType.ENUM && parameter.getTypeConverter() instanceof StringEnumToInteger) {

            String[] values = ((StringEnumToInteger) parameter.getTypeConverter()).getEnumString();

            // Get ordinal for string value
            if (out && value instanceof String) {
                // Example with names {"A","B","C"}: "B" goes out as 1, and 1 comes in as "B". An
                // unknown name, or an ordinal of 3 or more, passes through unchanged and is only
                // logged.
                Integer ordinal = Integer.valueOf(0);
                for (String enumValue : values) {
                    if (enumValue.equals(value)) {
                        return ordinal;
                    }
                    ordinal++;
                }
            }

            // Get string value for ordinal
            else if (!out && value instanceof Number) {
                Number numberValue = (Number) value;
                if (numberValue.intValue() < values.length) {
                    return values[numberValue.intValue()];
                }
                else {
                    logger.debug("DEV: invalid parameter value {} = {} (out of range)", parameter.getName(), value);
                }

            }
            else if (out || !(value instanceof String)) {
                logger.debug("DEV: invalid call of convert parameter value {} = {}", parameter.getName(), value);
            }
        }


        // The conversion depends on the value's type, not on the direction. A Long becomes its
        // decimal string, and a String is parsed as Long, throwing NumberFormatException if it is
        // not numeric.
        if (LogicalType.LONG.equals(parameter.getLogicalType())) {
            if (value instanceof Long) {
                value = Long.toString( (Long) value );
            }
            else if (value instanceof String) {
                value = Long.valueOf( (String) value );
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("convertParameterValue() - LogicalType is LONG but value is not of type Long / String or null");
                }
            }
        }

        if ( LogicalType.STRING.equals( parameter.getLogicalType() ) &&
             (   parameter.getTypeConverter() instanceof UnicodeStringToInteger ||
                 parameter.getTypeConverter() instanceof UnicodeStringWgdStateToInteger
                 )
           ) {

            String legacyEncoding = ServiceProperties.get("Legacy.Encoding");

            // Values of these unicode string parameters are cast to String.
            String vaueAsString = (String) value;

            // Special handling $$$$.. string
            if ( !out && SPECIAL_VALUE_EMPTY_STRING.equals(vaueAsString) ) {
                // An incoming SPECIAL_VALUE_EMPTY_STRING becomes an empty string. Outgoing empty
                // strings are not mapped back to it.
                return "";
            }

            String newValue = vaueAsString;
            byte[] stringValue;
            if ( legacyEncoding != null && !legacyEncoding.isEmpty()) {

                try {
                    stringValue = ((String) value).getBytes(legacyEncoding);
                }
                catch (UnsupportedEncodingException uee) {
                    // An unknown encoding name falls back to the platform default charset.
                    stringValue = ((String) value).getBytes();
                }

                // If this is enabled, we try to patch incorrect characters (e.g. special characters in UTF-8 coded as hex for ISO-8859-1 encoding)
                if ( Boolean.TRUE.equals( ServiceProperties.getBool("Legacy.Encoding.Workaround.Enable", Boolean.TRUE) ) ) {
                    if (!out) {
                        // Incoming ISO-8859-1 bytes are reinterpreted as UTF-8
                        if (legacyEncoding.equals("ISO-8859-1")) {
                            // Only incoming values are changed, and only when Legacy.Encoding is
                            // ISO-8859-1 and the workaround is enabled, which is the default.
                            // Their ISO-8859-1 bytes are decoded again as UTF-8. Every other path
                            // keeps the value and uses the bytes only for logging.
                            newValue = new String(stringValue, StandardCharsets.UTF_8);
                        }
                        else {
                            newValue = vaueAsString;
                        }
                    }
                    else {
                        newValue = vaueAsString;
                    }
                }

            }
            else {
                stringValue = ((String) value).getBytes();
            }

            logger.debug("WGD: convertParameterValue() " + out + " --- " + value + " --- " + newValue + " --- " + ByteArrayUtils.getHexString(stringValue));
            value = newValue;
        }

        return value;
    }

    /**
     * Link values are reported as given, without conversion.
     */
    private static void addValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        UndefinedValue undefinedValue = new UndefinedValue();

        // If no value is set the default value will be used
        Object value = values.get(parameter.getName());
        if (value == null) {
            undefinedValue.setUndefined(true);
            undefinedValue.setValue(parameter.getDefaultValue());
        }
        else {
            undefinedValue.setUndefined(false);
            undefinedValue.setValue(value);
        }

        // Add value to response
        response.put(parameter.getName(), undefinedValue);
    }

    /**
     * VALUES entries and their defaults are converted for output.
     */
    private static void addConvertedValueAsUndefinedValueToResponse(RpcStruct values, RpcStruct response, AbstractParameter parameter) {
        UndefinedValue undefinedValue = new UndefinedValue();

        // If no value is set the default value will be used
        Object value = values.get(parameter.getName());
        if (value == null) {
            undefinedValue.setUndefined(true);
            undefinedValue.setValue(convertParameterValue(parameter, parameter.getDefaultValue(), true));
        }
        else {
            undefinedValue.setUndefined(false);
            undefinedValue.setValue(convertParameterValue(parameter, value, true));
        }

        // Add value to response
        response.put(parameter.getName(), undefinedValue);
    }

    private static String getChannelType(IChannel channel) {
        String channelType = channel.getChannelDescription().getChannelTypeDescription().getChannelType().name();
        // A property named after the channel type replaces the reported type.
        if (legacyParameters.containsKey(channelType)) {
            channelType = legacyParameters.getProperty(channelType, channelType);
        }
        return channelType;
    }

    private static void fillLegacyParameter(String parameterName, ParameterDescription parameterDescription, String typeName) {
        String tabOrderValue = legacyParameters.getProperty(String.format("%s.%s.TabOrder", typeName, parameterName));
        if (tabOrderValue != null) {
            parameterDescription.setTabOrder(Integer.parseInt(tabOrderValue));
        }
        String unitValue = legacyParameters.getProperty(String.format("%s.%s.Unit", typeName, parameterName));
        if (unitValue != null) {
            parameterDescription.setUnit(unitValue);
        }
        String controlValue = legacyParameters.getProperty(String.format("%s.%s.Control", typeName, parameterName));
        if (controlValue != null) {
            parameterDescription.setControl(controlValue);
        }
    }

    /**
     * Applies to every later address translation; addresses already handed out keep the old form.
     */
    public synchronized static void setAddressPrefix(String prefix) {
        addressPrefix = prefix;
    }

    public synchronized static void setLegacyParameters(Properties legacyParameters) {
        DeviceUtil.legacyParameters = legacyParameters;
    }

    /**
     * Switches enum values between names and ordinals for every conversion in this class.
     */
    public synchronized static void setReplaceEnumValueWithOrdinal(boolean replaceEnumValueWithOrdinal) {
        DeviceUtil.replaceEnumValueWithOrdinal = replaceEnumValueWithOrdinal;
    }

    /**
     * Accepts a legacy address suffix as well as a full ID, and never returns null.
     */
    public static IDevice getDevice(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        String devID = getDeviceID(deviceID, vertx);
        IDevice dev = vertx.sharedData().<String, IDevice>getLocalMap("devicemanagement.hmip.devices").get(devID);

        if (dev == null) {
            throw new DeviceNotFoundException();
        }

        return dev;
    }

    public static boolean isDeviceNonPermanentListener(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);
        return dev.getListenerMode().isNonPermanentListener();
    }


    public static boolean isDeviceKeyPad(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice device = getDevice(deviceID, vertx);
        return device.getDeviceType().getDeviceDescription().getType().equals("WKP");
    }

    public static boolean isDeviceSmokeDetector(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);
        return isDeviceOldSmokeDetector(dev) || isDeviceNewSmokeDetector(dev);
    }

    /**
     * Old and new smoke detectors are told apart by the description type "SD" or "SWSD-2".
     */
    private static boolean isDeviceOldSmokeDetector(IDevice device) {
        return device.getDeviceType().getDeviceDescription().getType().equals("SD");
    }

    private static boolean isDeviceNewSmokeDetector(IDevice device) {
        return device.getDeviceType().getDeviceDescription().getType().equals("SWSD-2");
    }

    private static boolean isDeviceNewSmokeDetector(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice dev = getDevice(deviceID, vertx);
        return isDeviceNewSmokeDetector(dev);
    }

    private static boolean isDeviceRGBWController(String deviceID, Vertx vertx) throws DeviceNotFoundException {
        IDevice device = getDevice(deviceID, vertx);
        return device.getDeviceType().getDeviceDescription().getType().equals("RGBW");
    }

    /**
     * Adds the virtual MULTICAST_ROUTER_MODULE_ENABLED value to a channel 0 configuration that
     * contains ROUTER_MODULE_ENABLED, derived from the router values. Mode 0x01 wraps it like the
     * other values.
     */
    public static void addVirtualConfigurationParameter(String address, RpcStruct convertedValues, int internalMode, Vertx vertx) throws DeviceNotFoundException {
        // Get device
        String deviceID = getDeviceID(address, vertx);
        int channelIndex = getChannelIndex(address);

        // Check device
        IDevice device = getDevice(deviceID, vertx);
        if (device == null) {
            return;
        }

        // Only checks for configuration of maintanance channel
        if (channelIndex != 0) {
            return;
        }
        if (convertedValues.containsKey("ROUTER_MODULE_ENABLED")) {
            // Backbone routers get no virtual multicast routing parameter
            if (!DeviceAddressingUtil.isBackboneRouter(device.getDeviceType().getId(), device.getDeviceType().getManufacturerCode())) {
                boolean multicastRoutingEnabledValue = MulticastFilterUtil.isMulticastFilterEnabled(convertedValues);
                if (internalMode == 0x01) {
                    UndefinedValue undefinedValue = new UndefinedValue();
                    undefinedValue.setUndefined(false);
                    undefinedValue.setValue(multicastRoutingEnabledValue);

                    convertedValues.put("MULTICAST_ROUTER_MODULE_ENABLED", undefinedValue);
                }
                else {
                    convertedValues.put("MULTICAST_ROUTER_MODULE_ENABLED", Boolean.valueOf(multicastRoutingEnabledValue));
                }
            }
        }
    }


    private static void replaceMulticastRouterEnabledParameter(HashMap<String, Object> values) {
        {
            // Only Boolean.TRUE enables; a string "true" counts as false.
            boolean multicastRoutingEnabled = Boolean.TRUE.equals(values.get("MULTICAST_ROUTER_MODULE_ENABLED"));
            values.remove("MULTICAST_ROUTER_MODULE_ENABLED");

            Map<String, Object> additionalParameters = MulticastFilterUtil.getMulticastFilterParameterValues(multicastRoutingEnabled);
            values.putAll(additionalParameters);
        }
    }

    private static void saveSmokeDetectorGroupsInMetadataIfNeeded(String address, HashMap<String, Object> values) {
        for (String parameterIdentifier : values.keySet()) {
            // Keys starting with GROUP_ are stored under the given address, the same address
            // checkIfSmokeDetectorGroupsAreConfigured reads later.
            if (parameterIdentifier.startsWith(SMOKE_DETECTOR_GROUP_CONFIG_PREFIX)) {
                MetadataUtil.setMetaData(address, parameterIdentifier, values.get(parameterIdentifier));
            }
        }
    }

    public static boolean isLegacyParameterDisabled(String channelTypeName, String parmeterName) {
        String disabled = legacyParameters.getProperty(String.format("%s.%s.Disabled", channelTypeName, parmeterName));
        try {
            return ((disabled != null) && Boolean.parseBoolean(disabled));
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("isLegacyParameterDisabled(): Error parsing value to boolean", e);
            }
        }

        return false;
    }

    /**
     * Migrates the blind channelMode metadata to the channel operation mode of the given device.
     *
     * @param deviceId
     * @param vertx
     * @throws DeviceNotFoundException
     */
    public static void migrateConfiguration(String deviceId, Vertx vertx) throws DeviceNotFoundException {
        // Acts only on device types 406 and 344 with firmware 1.6.0 (67072) or later; other
        // devices are left unchanged.
        IDevice device = getDevice(deviceId, vertx);
        // Only migrate device types 406 and 344
        if (device.getDeviceType().getId() != 406 && device.getDeviceType().getId() != 344) {
            return;
        }
        // Ignore fw < 1.6
        if (device.getFirmwareVersion() < 65536 + (6 * 256)) {
            return;
        }

        for (IChannel channel : device.getChannelList()) {
            HashMap<String, Object> values = new HashMap<>();
            if (channel.getChannelDescription().getChannelTypeDescription().getChannelType() == ChannelType.BLIND_TRANSMITTER) {
                // Translate legacy address for meta data

                // only set default operation mode
                String address = getDeviceLegacyAddress(device.getID()) + ADDRESS_SEPERATOR + channel.getChannelDescription().getIndex();
                // Metadata is read under the legacy channel address, built from the channel
                // description index.
                Object channelMode = MetadataUtil.getMetaData(address, CHANNEL_MODE_DATA_ID);
                if (channelMode != null) {
                    if (CHANNEL_MODE_BLIND.equals(channelMode.toString())) {
                        // Only "blind" sends a command, setting CHANNEL_OPERATION_MODE to BLIND;
                        // "shutter" or no metadata sends nothing.
                        values.put("CHANNEL_OPERATION_MODE", blindChannelOperationModeStrings[1]);
                        DeviceChannelValuesCommandDTO commandDTO = new DeviceChannelValuesCommandDTO(device.getAccessPoint().getID(), device.getID(), channel.getChannelDescription().getIndex(),
                                "legacy", -1, BackendCommandType.DEVICE_CONFIG_SET, values);
                        vertx.eventBus().request("backend.command.hmip", commandDTO.toJson());
                    }
                }
            }
        }
    }

    /**
     * Removes the access point's own descriptions only when all of these hold: the migration gate
     * is on, migration happened at runtime, and Adapter.Local.Device.Enabled is present and true.
     */
    public static void handleVRCMigrationGate(Vertx vertx, VirtualRemoteControl virtualRemoteControl, List<DeviceDescription> devices) {

        // Remove the Adapter.Local.Device from the list to be send to the server
        if (virtualRemoteControl.isMigrationGateEnabled() && virtualRemoteControl.isMigrationPerformedDuringRuntime()
                && ServiceProperties.has("Adapter.Local.Device.Enabled") && ServiceProperties.getBool("Adapter.Local.Device.Enabled", false)) {

            if (logger.isDebugEnabled()) {
                logger.debug("Keep back Adapter.Local.Device descriptions.");
            }

            try {

                IAccessPoint ap = AccessPointUtil.getFirstMasterAccessPoint(vertx);
                String apAddr = DeviceUtil.getDeviceLegacyAddress(ap.getID());

                List<DeviceDescription> toBeRemoved = new LinkedList<>();

                for (DeviceDescription deviceDescription : devices) {
                    // Matches by address prefix, so the access point device and all its channels
                    // are removed.
                    if (deviceDescription.getAddress().startsWith(apAddr)) {
                        toBeRemoved.add(deviceDescription);
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("Removing description for %s", deviceDescription.getAddress()));
                        }
                    }
                }

                devices.removeAll(toBeRemoved);

            } catch (AccessPointNotFoundException apnfe) {
                // Without an access point the list is left unchanged.
                logger.warn("handleVRCMigrationGate(): Caught AccessPointNotFoundException");
            }
        }

    }

}
