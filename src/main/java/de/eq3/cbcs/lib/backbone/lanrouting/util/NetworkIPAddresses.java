/*
 * Lists the host's network interfaces that are up and not loopback and pairs each with its first
 * IPv4 address, so each interface yields at most one NetworkInfo. Interfaces with only IPv6
 * addresses, or with no addresses, are left out. With verbose set, progress is printed to standard
 * output. A SocketException from the interface lookup is printed to standard error and turns into
 * a null return, so callers see either null or a possibly empty list.
 */
package de.eq3.cbcs.lib.backbone.lanrouting.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class NetworkIPAddresses {
	public static List<NetworkInfo> getNetworkInformation(boolean verbose) {
		try {
			List<NetworkInfo> networkInfo = new ArrayList<>();
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			if (verbose) {
				// Collections.list drains the enumeration, so the interfaces are fetched again
				// before the real loop.
				int noOfInterfaces = Collections.list(ifaces).size();
				System.out.println("Network: found " + noOfInterfaces + " network interfaces");
				ifaces = NetworkInterface.getNetworkInterfaces();
			}

			while (ifaces.hasMoreElements()) {
				NetworkInterface ni = ifaces.nextElement();
				if (verbose) {
					System.out.println("Network: checking " + ni.getName());
				}
				if (ni.isUp() && !ni.isLoopback()) {
					if (verbose) {
						System.out.println("Network: " + ni.getName() + " is up and not loopback");
					}
					// Created before the address loop but added to the result only when an IPv4
					// address is found.
					NetworkInfo netInfo = new NetworkInfo();

					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					if (addrs.hasMoreElements()) {

						if (verbose) {
							// Counting consumes addrs, so a fresh enumeration is taken on the next
							// line.
							int noOfAddresses = Collections.list(addrs).size();
							System.out.println("Network: has " + noOfAddresses + " addresses");
							addrs = ni.getInetAddresses();
						}
						boolean hasIpV4 = false;
						while (addrs.hasMoreElements()) {
							InetAddress ia = addrs.nextElement();
							// Any address that is not IPv6 is taken as the interface's IPv4
							// address.
							if (ia instanceof Inet6Address) {
								if (verbose) {
									System.out.println("Network: " + ia.getHostAddress() + " is IPv6 address, skipped");
								}
								continue;
							}
							// ia instanceof Inet4Address
							hasIpV4 = true;
							netInfo.setIP(ia.getHostAddress());
							netInfo.setNetworkInterfaceName(ni.getName());
							networkInfo.add(netInfo);
							if (verbose) {
								System.out.println("Network: added " + netInfo.networkInterfaceName + " to return result");
							}
							// Stops at the first IPv4 address, so an interface with several
							// contributes only one entry.
							break;
						} // while
						if (hasIpV4) {
							List<InterfaceAddress> ifaddresses = ni.getInterfaceAddresses();
							for (Iterator<InterfaceAddress> iterator = ifaddresses.iterator(); iterator.hasNext();) {
								InterfaceAddress interfaceAddress = iterator.next();
								int bitsSet = interfaceAddress.getNetworkPrefixLength();
								if (bitsSet >= 0) {
									String subnetMaskReadable = "";
									int tmp = bitsSet; // remaining prefix bits
									for (int i = 0; i < 4; i++) {
										if (tmp >= 8) {
											subnetMaskReadable += "255";
										} else if (tmp > 0) {
											subnetMaskReadable += (int) Math.pow(2, (8 - tmp));
										} else {
											subnetMaskReadable += 0;
										}
										if (i < 3) {
											subnetMaskReadable += ".";
										}
										tmp -= 8;
									}
								}
							}
						}

					}
				}
			}
			return networkInfo;
		} catch (SocketException e) {
			e.printStackTrace(System.err);
			return null;
		}

	}
}
