package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;

/**
 * The description of a paramset: each parameter identifier with its {@link ParameterDescription}.
 */
public class ParamsetDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public ParamsetDescription(Map<String, Object> values) {
		super(values);
	}

	/**
	 * @return the description of the parameter, or null for a parameter the paramset does not have
	 */
	@SuppressWarnings("unchecked")
	public ParameterDescription getParameterDescription(String identifier) {
		Object description = get(identifier);
		if (description == null || description instanceof ParameterDescription) {
			return (ParameterDescription) description;
		}
		return new ParameterDescription((Map<String, Object>) description);
	}

	public void setParameterDesciption(String identifier, ParameterDescription description) {
		put(identifier, description);
	}
}
