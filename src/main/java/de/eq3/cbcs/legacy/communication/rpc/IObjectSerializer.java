package de.eq3.cbcs.legacy.communication.rpc;

import java.io.IOException;

/**
 * Writes a single value in an RPC format.
 */
public interface IObjectSerializer {

	void serialize(Object toSerialize) throws IOException, RpcSerializationException, RpcException;
}
