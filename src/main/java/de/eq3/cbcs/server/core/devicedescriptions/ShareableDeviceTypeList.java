package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.IDeviceDescription;
import de.eq3.cbcs.devicedescription.channelspecification.ChannelTypeReader;
import de.eq3.cbcs.devicedescription.devicespecification.DeviceDescriptionReader;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;

/**
 * The device types (one per firmware range) of one manufacturer code and device type id, as kept in the shared
 * LocalMap {@value #DEVICE_TYPES_MAP} keyed by {@link DeviceTypeMapKey}.
 */
public class ShareableDeviceTypeList extends ArrayList<DeviceType> implements Shareable {

    /** The name of the shared map of all known device types. */
    public static final String DEVICE_TYPES_MAP = "devicemanagement.hmip.devicetypes";

    private static final long serialVersionUID = 1L;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableDeviceTypeList.class);

    /**
     * @param version the firmware version of a device
     * @return the device type whose firmware range holds the version, or null
     */
    public DeviceType getDeviceTypeByVersion(int version) {
        return DeviceType.findDeviceTypeByVersion(this, version);
    }

    /**
     * Reads all shipped channel type and device descriptions (and those in the given folder, if any) and puts their
     * device types into the shared map {@value #DEVICE_TYPES_MAP}.
     *
     * @param vertx the Vert.x instance whose shared map is filled
     * @param descriptionPath a folder with additional channel_type_*.xml and device_*.xml files, or null
     * @return the number of device types put into the map
     * @throws FatalDeploymentException if two channel type definitions have the same type and version
     */
    public static int loadDeviceTypes(Vertx vertx, String descriptionPath) throws FatalDeploymentException {
        new ChannelTypeReader(descriptionPath).loadChannelTypeDefinitions();
        List<IDeviceDescription> descriptions = new DeviceDescriptionReader(descriptionPath).loadChannelTypeDefinitions();

        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap = vertx.sharedData()
            .getLocalMap(DEVICE_TYPES_MAP);
        int count = 0;
        for (IDeviceDescription description : descriptions) {
            for (DeviceType deviceType : description.getDeviceTypeList()) {
                DeviceTypeMapKey key = new DeviceTypeMapKey(deviceType.getManufacturerCode(), deviceType.getId());
                ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(key);
                if (deviceTypes == null) {
                    deviceTypes = new ShareableDeviceTypeList();
                    deviceTypesMap.put(key, deviceTypes);
                }
                if (!deviceTypes.contains(deviceType)) {
                    deviceTypes.add(deviceType);
                    count++;
                }
            }
        }
        logger.info("SYSTEM: {} device types of {} device descriptions loaded", count, descriptions.size());
        return count;
    }
}
