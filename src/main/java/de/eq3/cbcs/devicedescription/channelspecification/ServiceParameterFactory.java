/*
 * Builds the shared map of service parameters lazily on the first request and hands that same map
 * to every later caller.
 */
package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.channelspecification.serviceparameter.DeviceInfoParameterFactory;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.HashMap;

/**
 * All known service parameters (values that devices report in service frames), by key.
 */
public class ServiceParameterFactory {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ServiceParameterFactory.class);

    private static HashMap<ParameterMapKey, ConfigurationParameter> serviceParameterList;

    /**
     * Synchronized so that concurrent first calls fill the map only once. The map is assigned
     * before DeviceInfoParameterFactory fills it. If filling throws, the error is logged and the
     * map filled so far is kept and returned from then on, without another attempt.
     */
    public static synchronized HashMap<ParameterMapKey, ConfigurationParameter> getServiceParameterList() {
        if (serviceParameterList == null) {
            serviceParameterList = new HashMap<>();
            try {
                DeviceInfoParameterFactory.fillParameterList(serviceParameterList);
            } catch (NoSuchTypeConverterException e) {
                logger.error("SYSTEM: could not create the service parameters", e);
            }
        }
        // Returns the shared instance itself, so changes a caller makes are seen by every later
        // caller.
        return serviceParameterList;
    }
}
