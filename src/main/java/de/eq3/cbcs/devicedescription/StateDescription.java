/*
 * Looks up a channel's state parameters by name.
 */
package de.eq3.cbcs.devicedescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state parameters of a channel, by name.
 */
public class StateDescription {

    private final Map<String, StateParameter> parameters;

    public StateDescription(Map<String, StateParameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Keys by name into a HashMap, so a duplicate name keeps the last parameter and input order is
     * lost; the map constructor instead keeps the map as given.
     */
    public StateDescription(Collection<StateParameter> parameters) {
        this.parameters = new HashMap<>();
        for (StateParameter parameter : parameters) {
            this.parameters.put(parameter.getName(), parameter);
        }
    }

    public StateParameter getParameter(String name) {
        return parameters.get(name);
    }

    public Collection<StateParameter> getParameters() {
        return parameters.values();
    }
}
