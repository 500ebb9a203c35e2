/*
 * Checks that the device descriptions shipped with the server load into Vert.x shared data and
 * carry the expected channels, parameters and bit layouts. One Vertx instance is created before
 * all tests, filled through ShareableDeviceTypeList.loadDeviceTypes, and closed after all of them.
 * The deviceType helper reads from the local map that the tests expect loading to fill, so every
 * test depends on that setup having run first. The last test does not use the shared map; it reads
 * the configuration parameter table straight from ConfigurationParameterFactory.
 */
package de.eq3.cbcs.devicedescription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.channelspecification.ConfigurationParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceDescriptionsTest {

    private static Vertx vertx;

    @BeforeAll
    static void loadShippedDescriptions() throws Exception {
        // The init call is guarded so that properties already set up in the same JVM are kept;
        // only a fresh run gets an empty Properties.
        if (!ServiceProperties.isInitialized()) {
            ServiceProperties.init(new Properties());
        }
        vertx = Vertx.vertx();
        // Asserting inside @BeforeAll makes every test in the class fail when loading returns less
        // than 6.
        assertTrue(ShareableDeviceTypeList.loadDeviceTypes(vertx, null) >= 6);
    }

    @AfterAll
    static void closeVertx() {
        vertx.close();
    }

    /**
     * Looks up the list under key (1, id) and returns its entry for version 0x010000. The failure
     * message shows the id in hex, so 0x0107 prints as "107".
     */
    private static DeviceType deviceType(int id) {
        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
            .getLocalMap("devicemanagement.hmip.devicetypes");
        ShareableDeviceTypeList list = deviceTypes.get(new DeviceTypeMapKey(1, id));
        assertNotNull(list, "no device type " + Integer.toHexString(id));
        return list.getDeviceTypeByVersion(0x010000);
    }

    @Test
    void switchActuatorHasItsChannelsAndParameters() throws Exception {
        // The checks below address channels by index, so any reordering of the shipped
        // description's channels breaks them even if every channel is still present.
        DeviceType ps = deviceType(0x0107);
        assertEquals("HmIP-PS", ps.getLabel());
        List<ChannelDescription> channels = ps.getDeviceDescription().getChannelDescriptionList();
        assertEquals(5, channels.size());
        assertEquals(ChannelType.MAINTENANCE, channels.get(0).getChannelTypeDescription().getChannelType());
        assertEquals(ChannelType.SWITCH_TRANSMITTER, channels.get(1).getChannelTypeDescription().getChannelType());

        ChannelTypeDescription receiver = channels.get(2).getChannelTypeDescription();
        assertEquals(ChannelType.SWITCH_VIRTUAL_RECEIVER, receiver.getChannelType());
        assertEquals(LinkRole.RECEIVER, receiver.getLinkRole());
        assertTrue(receiver.getLinkTypes().contains(LinkType.SWITCH));

        StateParameter state = receiver.getStateDescription().getParameter("STATE");
        assertEquals(LogicalType.BOOLEAN, state.getLogicalType());
        assertEquals(2, state.getDirectExecutionCode());
        assertNotNull(receiver.getStateDescription().getParameter("ON_TIME"));
        assertNotNull(receiver.getConfigurationDescription().getParameter("LOGIC_COMBINATION"));

        // The list number is asserted as well as the name, so moving the parameter to another list
        // also fails the test.
        ConfigurationParameter onTimeBase = receiver.getLinkConfigurationDescription().getParameter("SHORT_ON_TIME_BASE");
        assertEquals(3, onTimeBase.getListNumber());
        assertNotNull(receiver.getLinkConfigurationDescription().getParameter("SHORT_ON_TIME_FACTOR"));
        assertNotNull(channels.get(0).getChannelTypeDescription().getStateDescription().getParameter("UNREACH"));
    }

    @Test
    void groupDeviceTypesAreThere() {
        // Each id must resolve (deviceType asserts non-null) and have more than one channel. For
        // 0x0129, channel 6 is read below, so that device type needs at least seven channels.
        for (int id : new int[] {0x0129, 0x010D, 0x011E, 0x0105, 0x0115}) {
            assertTrue(deviceType(id).getDeviceDescription().getChannelDescriptionList().size() > 1);
        }
        ChannelTypeDescription remoteReceiver = deviceType(0x0129).getDeviceDescription().getChannelDescriptionList()
            .get(6).getChannelTypeDescription();
        assertNotNull(remoteReceiver.getLinkConfigurationDescription().getParameter("LONG_CONTROL_MODE_RC"));
    }

    @Test
    void configurationParametersKeepToTheirOwnBits() throws Exception {
        // A key with a second argument, such as "maintenance", names a separate entry from the
        // one-argument key, so both ALARM_MODE_TYPE entries are checked. For the WP_OPTIONS pair,
        // a short register at 0x12 would require the long one at 0x92.
        Map<ParameterMapKey, ConfigurationParameter> parameters = ConfigurationParameterFactory.getConfigurationParameterList();
        // the alarm mode type has two values: one bit, beside the zone 1 flag in the next bit
        assertEquals(1, parameters.get(new ParameterMapKey("ALARM_MODE_TYPE")).getLengthBit());
        assertEquals(1, parameters.get(new ParameterMapKey("ALARM_MODE_TYPE", "maintenance")).getLengthBit());
        // a long press's register is the short press's with the high bit
        assertEquals(parameters.get(new ParameterMapKey("SHORT_WP_OPTIONS")).getIndexByte() | 0x80,
            parameters.get(new ParameterMapKey("LONG_WP_OPTIONS")).getIndexByte());
        // the highest temperature fall value fits its field
        ConfigurationParameter fall = parameters.get(new ParameterMapKey("TEMPERATUREFALL_VALUE"));
        // 2.5 is converted to bytes, shifted into its field, shifted back out and converted back.
        // Any bit the field cannot hold would change the result away from 2.5.
        assertEquals(2.5, fall.getTypeConverter().convertPhysicalToLogical(
            fall.shiftPhysicalToLogical(fall.shiftLogicalToPhysical(fall.getTypeConverter().convertLogicalToPhysical(2.5)))));
    }
}
