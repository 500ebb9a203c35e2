package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Errors while opening the local radio module, sent as access point error notification.
 */
public enum AccessPointErrorType {
	LOCAL_ADAPTER_INITIALIZATION_ERROR, LOCAL_ADAPTER_NO_SUCH_PORT, LOCAL_ADAPTER_PORT_IN_USE
}
