/*
 * Marks a parameter as a status value so it fits the status list of a channel definition; it adds
 * no state of its own.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.List;

/**
 * A status (VALUES) parameter of a virtual BidCos channel.
 */
public class BidCosVirtualChannelStatusParameter extends BidCosVirtualChannelParameter {

    public BidCosVirtualChannelStatusParameter(String name, String type, int operations, Object min, Object max, Object defaultValue, String unit,
            int tabOrder, String control, List<String> valueList, List<BidCosParameterMapping> parameterMappings) {
        // Passes every argument on unchanged, so the same copying and null rules apply.
        super(name, type, operations, min, max, defaultValue, unit, tabOrder, control, valueList, parameterMappings);
    }
}
