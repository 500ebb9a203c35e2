package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The configuration parameters of a channel (or the service parameters of a device), by name.
 */
public class ConfigurationDescription {

    private final Map<String, ConfigurationParameter> parameters;

    public ConfigurationDescription(Map<String, ConfigurationParameter> parameters) {
        this.parameters = parameters;
    }

    public ConfigurationParameter getParameter(String name) {
        return parameters.get(name);
    }

    public Collection<ConfigurationParameter> getParameters() {
        return parameters.values();
    }

    /**
     * @return the parameters grouped by their list number, in ascending list order
     */
    public SortedMap<Integer, HashMap<String, ConfigurationParameter>> getParameterLists() {
        SortedMap<Integer, HashMap<String, ConfigurationParameter>> lists = new TreeMap<>();
        for (ConfigurationParameter parameter : parameters.values()) {
            lists.computeIfAbsent(parameter.getListNumber(), list -> new HashMap<>()).put(parameter.getName(), parameter);
        }
        return lists;
    }
}
