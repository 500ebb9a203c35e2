/*
 * Holds the outcome of an RPC call and can only be built through the two factories. A success
 * carries the result, error code 0 and no cause; a failure carries a code and a cause and a null
 * result. isSuccess is what tells the two apart, because a successful call can also have a null
 * result.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

/**
 * The answer to an RPC call: a result or an error (a fault with its code).
 */
public final class RpcResponse {

	private final boolean success;
	private final Object result;
	private final int errorCode;
	private final Throwable errorCause;

	private RpcResponse(boolean success, Object result, int errorCode, Throwable errorCause) {
		this.success = success;
		this.result = result;
		this.errorCode = errorCode;
		this.errorCause = errorCause;
	}

	public static RpcResponse success(Object result) {
		return new RpcResponse(true, result, 0, null);
	}

	public static RpcResponse failure(int errorCode, Throwable errorCause) {
		return new RpcResponse(false, null, errorCode, errorCause);
	}

	public boolean isSuccess() {
		return this.success;
	}

	public Object getResult() {
		return this.result;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public Throwable getErrorCause() {
		return this.errorCause;
	}
}
