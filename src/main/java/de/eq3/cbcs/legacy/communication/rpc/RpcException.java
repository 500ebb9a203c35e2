package de.eq3.cbcs.legacy.communication.rpc;

/**
 * Base of all errors of the RPC layer.
 */
public class RpcException extends RuntimeException {

	/**
	 * Unchecked, so RPC errors pass through methods without a throws clause.
	 */
	private static final long serialVersionUID = 1L;

	public RpcException(String message) {
		super(message);
	}

	public RpcException(Throwable cause) {
		super(cause);
	}

	public RpcException(String message, Throwable cause) {
		super(message, cause);
	}
}
