package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.AbstractParameterFactory;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;

import java.util.HashMap;

/**
 * The filter table of a router (configuration list 10, after ROUTER_OPTIONS): the addresses of up to
 * {@value #FILTER_COUNT} devices whose frames the router forwards, 3 bytes each, 0 for an empty entry.
 */
public class RouterFilterConfigurationParameterFactory extends AbstractParameterFactory {

    static final int ROUTER_LIST = 10;
    static final int FILTER_COUNT = 8;
    static final int FIRST_FILTER_INDEX = 0x02;
    static final int ADDRESS_LENGTH = 3;

    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
        throws NoSuchTypeConverterException {

        for (int filter = 1; filter <= FILTER_COUNT; filter++) {
            String name = getParameterName(filter, "ROUTER_FILTER_ADDRESS");
            configurationParameterList.put(new ParameterMapKey(name), BitFieldParameters.integer(name, ROUTER_LIST,
                FIRST_FILTER_INDEX + (filter - 1) * ADDRESS_LENGTH, 0, ADDRESS_LENGTH * 8, 0, 0, 0xFFFFFF));
        }
    }
}
