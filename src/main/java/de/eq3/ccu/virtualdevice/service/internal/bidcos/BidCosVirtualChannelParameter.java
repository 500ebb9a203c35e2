/*
 * Holds the description fields of one parameter as given, with its value names and the places on
 * member device types it maps to; the status parameter subclass reuses every field.
 */
package de.eq3.ccu.virtualdevice.service.internal.bidcos;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration parameter of a virtual BidCos channel as its paramset description shows it, with the
 * parameters of the member types it maps to.
 */
public class BidCosVirtualChannelParameter {

    private final String name;
    private final String type;
    private final int operations;
    /**
     * Min, max and default are untyped so they can hold whatever type the parameter's type names;
     * the constructor does not check them against that type or against each other.
     */
    private final Object min;
    private final Object max;
    private final Object defaultValue;
    private final String unit;
    private final int tabOrder;
    private final String control;
    private final List<String> valueList;
    private final List<BidCosParameterMapping> parameterMappings;

    public BidCosVirtualChannelParameter(String name, String type, int operations, Object min, Object max, Object defaultValue, String unit, int tabOrder,
            String control, List<String> valueList, List<BidCosParameterMapping> parameterMappings) {
        this.name = name;
        this.type = type;
        this.operations = operations;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.unit = unit;
        this.tabOrder = tabOrder;
        this.control = control;
        // The value list and the mappings are copied with new lists, so neither argument may be
        // null; an empty list fits a parameter that has no value names or maps nowhere.
        this.valueList = new ArrayList<>(valueList);
        this.parameterMappings = new ArrayList<>(parameterMappings);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getOperations() {
        return operations;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getUnit() {
        return unit;
    }

    public int getTabOrder() {
        return tabOrder;
    }

    public String getControl() {
        return control;
    }

    /**
     * @return the value names of an ENUM parameter
     */
    public List<String> getValueList() {
        return valueList;
    }

    /**
     * Each mapping names a member device type, a channel on it and the parameter's name there, and
     * one parameter can map to several of them.
     */
    public List<BidCosParameterMapping> getParameterMappings() {
        return parameterMappings;
    }
}
