package de.eq3.cbcs.legacy.communication.rpc;

import java.util.Map;

/**
 * An error reported by the other side of an RPC call (an XML-RPC fault).
 */
public class RpcRemoteException extends RpcException {

	private static final long serialVersionUID = 1L;

	private final RpcStruct failureDescription = new RpcStruct();

	/**
	 * @param code
	 *            the fault code as text, as the callers name it
	 */
	public RpcRemoteException(String message, String code, int faultCode) {
		super(message);
		this.failureDescription.put("faultCode", faultCode);
		this.failureDescription.put("faultString", message);
	}

	public int getFaultCode() {
		return (Integer) this.failureDescription.get("faultCode");
	}

	/**
	 * @return the fault struct with faultCode and faultString
	 */
	public Map<String, Object> getFailureDescription() {
		return this.failureDescription;
	}
}
