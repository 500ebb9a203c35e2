package de.eq3.vertx.manager.util;

/**
 * Names the logger that records the IP addresses of connecting clients, apart from the other logs.
 */
public final class IPLogging {

	private IPLogging() {
	}
}
