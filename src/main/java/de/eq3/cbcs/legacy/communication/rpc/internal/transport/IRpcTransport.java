package de.eq3.cbcs.legacy.communication.rpc.internal.transport;

import de.eq3.cbcs.legacy.communication.rpc.RpcIOException;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.IRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcRequest;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;

/**
 * Carries a request to the remote side and brings its response back.
 */
public interface IRpcTransport {

	RpcResponse sendRequest(IRequestResponseProcessor processor, RpcRequest request, String encoding) throws RpcIOException;
}
