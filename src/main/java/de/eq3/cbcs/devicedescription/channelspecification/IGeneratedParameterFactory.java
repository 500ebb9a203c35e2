package de.eq3.cbcs.devicedescription.channelspecification;

import de.eq3.cbcs.devicedescription.AbstractParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A factory that generates parameters for a channel type definition's {@code generated_parameter} element, from the
 * element's factory parameters.
 *
 * @param <T> the kind of parameter generated
 */
public interface IGeneratedParameterFactory<T extends AbstractParameter> {

    HashMap<ParameterMapKey, T> getParameterMap(Map<String, Object> params);

    List<ParameterMapKey> getParameterMapKeys(Map<String, Object> params);
}
