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

	public void setParameterDesciption(String identifier, ParameterDescription description) {
		put(identifier, description);
	}
}
