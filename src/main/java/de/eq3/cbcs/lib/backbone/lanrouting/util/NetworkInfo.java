/*
 * Plain holder pairing a network interface's IPv4 address string with its name; both fields stay
 * null until their setters run.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

/**
 * IPv4 address and name of a network interface.
 */
public class NetworkInfo {

	String ip;
	String networkInterfaceName;

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public String getNetworkInterfaceName() {
		return networkInterfaceName;
	}

	public void setNetworkInterfaceName(String networkInterfaceName) {
		this.networkInterfaceName = networkInterfaceName;
	}
}
