/*
 * Sets the client-side contract of one RPC format: writing a request to a stream and reading the
 * matching response back.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.format;

import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes requests and reads responses of one RPC format (client side).
 */
public interface IRequestResponseProcessor {

	/**
	 * The encoding names the character encoding of the written request.
	 */
	void serializeRequest(RpcRequest request, OutputStream out, String encoding) throws IOException;

	/**
	 * The request is passed in so that an implementation can shape the result, for example into
	 * the called method's return type.
	 */
	RpcResponse parseResponse(RpcRequest request, InputStream in, String encoding) throws IOException;
}
