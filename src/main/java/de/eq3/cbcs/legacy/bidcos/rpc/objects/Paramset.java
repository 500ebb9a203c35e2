/*
 * Wraps a paramset as an RpcStruct, a HashMap from parameter identifier to value.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.objects;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;
import java.util.Set;

/**
 * A paramset: parameter identifiers and their values.
 */
public class Paramset extends RpcStruct {

	private static final long serialVersionUID = 1L;

	public Paramset(Map<String, Object> values) {
		super(values);
	}

	/**
	 * keySet is a live view of the map, so removing an identifier from it removes that parameter.
	 */
	public Set<String> getParameterIdentifier() {
		return keySet();
	}

	public Object getParameterValue(String identifier) {
		return get(identifier);
	}
}
