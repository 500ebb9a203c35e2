package de.eq3.cbcs.devicedescription.channelspecification.serviceparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.VersionStringToInteger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The service parameters of the device info report (service type REPORT_DEVICE_INFO, 0x01), which every device
 * answers: firmware version (3 bytes) and device type (2 bytes) at the start of the report's data.
 */
public class DeviceInfoParameterFactory extends AbstractParameterFactory {

    /** The list number of these parameters: the value of the REPORT_DEVICE_INFO service type. */
    private static final int REPORT_DEVICE_INFO = 0x01;

    private static final List<ParameterMapKey> DEFAULT_KEYS = Arrays.asList(
        new ParameterMapKey("DEVICE_INFO_FIRMWARE_VERSION"),
        new ParameterMapKey("DEVICE_INFO_DEVICE_TYPE"));

    public static List<ParameterMapKey> getDefaultDeviceInfoParameterKeys() {
        return DEFAULT_KEYS;
    }

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> parameterList)
        throws NoSuchTypeConverterException {

        parameterList.put(new ParameterMapKey("DEVICE_INFO_FIRMWARE_VERSION"),
            new ConfigurationParameter("DEVICE_INFO_FIRMWARE_VERSION", LogicalType.STRING, PhysicalType.INTEGER,
                getReadIOOperations(), new VersionStringToInteger(), REPORT_DEVICE_INFO, 0, 0, 3, 0, "0.0.0", "",
                ""));
        parameterList.put(new ParameterMapKey("DEVICE_INFO_DEVICE_TYPE"),
            new ConfigurationParameter("DEVICE_INFO_DEVICE_TYPE", LogicalType.INTEGER, PhysicalType.INTEGER,
                getReadIOOperations(), null, REPORT_DEVICE_INFO, 3, 0, 2, 0, 0, 0, 0xFFFF));
    }
}
