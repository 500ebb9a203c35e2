package de.eq3.cbcs.legacy.communication.rpc;

/**
 * The remote side could not be reached or the transfer failed.
 */
public class RpcIOException extends RpcException {

	private static final long serialVersionUID = 1L;

	public RpcIOException(Throwable cause) {
		super(cause);
	}
}
