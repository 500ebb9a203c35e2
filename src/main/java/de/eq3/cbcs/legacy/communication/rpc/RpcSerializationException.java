package de.eq3.cbcs.legacy.communication.rpc;

/**
 * A value could not be written or read in the RPC format.
 */
public class RpcSerializationException extends RpcException {

	private static final long serialVersionUID = 1L;

	public RpcSerializationException(String message) {
		super(message);
	}

	public RpcSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
