package de.eq3.cbcs.legacy.communication.rpc;

/**
 * The wire formats of the RPC layer.
 */
public enum RpcType {
	XmlRpc
}
