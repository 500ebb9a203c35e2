package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.IMarker;

import java.io.File;

import org.apache.log4j.LogManager;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Static factory for loggers and markers, with reconfiguration through a log4j XML file.
 */
public class Slf4jLoggerFactory {
	/**
	 * Implementation of IEQ3Logger
	 * 
	 * @param clazz
	 *            class the logger is created for
	 * @return logger for the given class
	 */
	public static IEQ3Logger getLogger(final Class<?> clazz) {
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
	 * Resets the log4j configuration and loads it from the given XML file, if the file is readable.
	 * 
	 * @param loggerConfigurationFilePath
	 *            path of the log4j XML configuration file
	 */
	public static void reconfigureLogger(final String loggerConfigurationFilePath) {
		try {
			final File f = new File(loggerConfigurationFilePath);
			// A missing or unreadable file leaves the current configuration untouched.
			if (f.canRead()) {
				// Reset first so the XML file replaces the existing appenders instead of adding to
				// them.
				LogManager.resetConfiguration();
				DOMConfigurator.configure(f.getAbsolutePath());
			}
		} catch (final Exception e) {
			// Any failure, such as a null path, is only reported on stderr and never reaches the
			// caller.
			System.err.println("Error reading log4 properties from file");
		}
	}
}
