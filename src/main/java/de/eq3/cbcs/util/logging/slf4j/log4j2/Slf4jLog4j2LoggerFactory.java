package de.eq3.cbcs.util.logging.slf4j.log4j2;

import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.IMarker;
import de.eq3.cbcs.util.logging.slf4j.EQ3Slf4jLogger;
import de.eq3.cbcs.util.logging.slf4j.EQ3Slf4jMarker;

import java.io.File;

/**
 * Provides interface for loggers based on slf4j loggers based on log4j2
 */
public class Slf4jLog4j2LoggerFactory {
	/**
	 * Implementation of IEQ3Logger
	 * 
	 * @param clazz
	 *            class the logger is created for
	 * @return logger for the given class
	 */
	public static IEQ3Logger getLogger(final Class<?> clazz) {
		// Same logger and marker types as Slf4jLoggerFactory; only reconfigureLogger differs.
		return new EQ3Slf4jLogger(clazz);
	}

	/**
	 * Implementation of IMarker
	 * 
	 * @param name
	 *            name of the marker
	 * @return marker with the given name
	 */
	public static IMarker getMarker(final String name) {
		return new EQ3Slf4jMarker(name);
	}

	/**
	 * Reconfiguration is not implemented; only reports this if the file is readable.
	 * 
	 * @param loggerConfigurationFilePath
	 *            path of the logger configuration file
	 */
	public static void reconfigureLogger(final String loggerConfigurationFilePath) {
		try {
			final File f = new File(loggerConfigurationFilePath);
			// The file is only checked for readability and never parsed, so the active
			// configuration never changes.
			if (f.canRead()) {
				System.err.println("Slf4jLog4j2LoggerFactory::reconfigureLogger() - Method not implemented");
			}
		} catch (final Exception e) {
			// A null path makes new File throw, which ends up here.
			System.err.println("Error reading log4 properties from file");
		}
	}
}
