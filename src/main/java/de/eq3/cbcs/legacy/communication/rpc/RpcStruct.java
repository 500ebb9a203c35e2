package de.eq3.cbcs.legacy.communication.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * An XML-RPC struct: member names and their values.
 */
public class RpcStruct extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public RpcStruct() {
		super();
	}

	public RpcStruct(Map<String, ?> values) {
		super(values);
	}
}
