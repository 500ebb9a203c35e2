package de.eq3.lib.util;

import de.eq3.cbcs.util.logging.slf4j.EQ3Slf4jLogger;

/**
 * Logger of the CCU services: the server's SLF4J logger under the name these classes use.
 */
public class Eq3Logger extends EQ3Slf4jLogger {

	public Eq3Logger(final Class<?> clazz) {
		super(clazz);
	}
}
