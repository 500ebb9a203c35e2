package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

public class ParamsetDescription extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public ParamsetDescription(java.util.Map<String, Object> values) {
		super(values);
	}
}
