/*
 * Registers one target parameter and one next-hop address parameter per static route in
 * configuration list 10, which it shares with the filter factory. Routes occupy consecutive 6-byte
 * blocks starting right after the filter table, and each field is a 24-bit integer from 0 to
 * 0xFFFFFF.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The static routes of a router (configuration list 10, after the filter table): up to {@value #ROUTE_COUNT}
 * pairs of target address and address of the next hop, 3 bytes each, 0 for an empty entry.
 */
public class RouterStaticRouteConfigurationParameterFactory extends AbstractParameterFactory {

    private static final int ROUTE_COUNT = 8;
    private static final int ADDRESS_LENGTH = RouterFilterConfigurationParameterFactory.ADDRESS_LENGTH;
    /**
     * 0x02 + 8 × 3 = 26, the first byte past the last filter address; changing the filter
     * constants moves every route.
     */
    private static final int FIRST_ROUTE_INDEX = RouterFilterConfigurationParameterFactory.FIRST_FILTER_INDEX
        + RouterFilterConfigurationParameterFactory.FILTER_COUNT * ADDRESS_LENGTH;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        for (int route = 1; route <= ROUTE_COUNT; route++) {
            // Each route takes two addresses: route 1 starts at 26, and route 8 at 26 + 7 × 6 =
            // 68.
            int index = FIRST_ROUTE_INDEX + (route - 1) * 2 * ADDRESS_LENGTH;
            String target = getParameterName(route, "ROUTER_STATIC_ROUTE_TARGET");
            String via = getParameterName(route, "ROUTER_STATIC_ROUTE_VIA");
            configurationParameterList.put(new ParameterMapKey(target), BitFieldParameters.integer(target,
                RouterFilterConfigurationParameterFactory.ROUTER_LIST, index, 0, ADDRESS_LENGTH * 8, 0, 0, 0xFFFFFF));
            // The next-hop field follows its target, for example bytes 29 to 31 for route 1.
            configurationParameterList.put(new ParameterMapKey(via), BitFieldParameters.integer(via,
                RouterFilterConfigurationParameterFactory.ROUTER_LIST, index + ADDRESS_LENGTH, 0, ADDRESS_LENGTH * 8, 0,
                0, 0xFFFFFF));
        }
    }
}
