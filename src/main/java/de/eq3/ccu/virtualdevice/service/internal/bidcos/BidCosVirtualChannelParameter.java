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
    private final Object min;
    private final Object max;
    private final Object defaultValue;
    private final String unit;
    private final int tabOrder;
    private String control;
    private List<String> valueList = new ArrayList<>();
    private final List<BidCosParameterMapping> parameterMappings = new ArrayList<>();

    public BidCosVirtualChannelParameter(String name, String type, int operations, Object min, Object max, Object defaultValue, String unit, int tabOrder) {
        this.name = name;
        this.type = type;
        this.operations = operations;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
        this.unit = unit;
        this.tabOrder = tabOrder;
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

    public void setControl(String control) {
        this.control = control;
    }

    /**
     * @return the value names of an ENUM parameter
     */
    public List<String> getValueList() {
        return valueList;
    }

    public void setValueList(List<String> valueList) {
        this.valueList = new ArrayList<>(valueList);
    }

    public List<BidCosParameterMapping> getParameterMappings() {
        return parameterMappings;
    }

    public void addParameterMapping(BidCosParameterMapping parameterMapping) {
        parameterMappings.add(parameterMapping);
    }
}
