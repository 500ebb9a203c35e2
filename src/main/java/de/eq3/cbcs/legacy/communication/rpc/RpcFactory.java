package de.eq3.cbcs.legacy.communication.rpc;

import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcClient;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.IRpcTransport;
import de.eq3.cbcs.legacy.communication.rpc.internal.transport.http.HttpTransport;

/**
 * Creates RPC clients: proxies of an interface whose calls go to a remote server.
 */
public final class RpcFactory {

	private RpcFactory() {
	}

	/**
	 * @return a proxy of the interface that calls the server at the URL over HTTP
	 */
	public static <T> T httpClient(RpcType type, Class<T> api, String url, String encoding) {
		return client(type, new HttpTransport(url), encoding).proxy(api);
	}

	/**
	 * @return a client with the given transport, for calls without an interface (system.listMethods)
	 */
	public static RpcClient client(RpcType type, IRpcTransport transport, String encoding) {
		switch (type) {
		case XmlRpc:
			return new RpcClient(transport, new XmlRpcProcessor(), encoding);
		default:
			throw new IllegalArgumentException("Unsupported RPC type " + type);
		}
	}
}
