package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ServicePropertyHelper {

	private ServicePropertyHelper() {
	}

	/**
	 * Reads a setting from the service properties or, where it is not set there, from the properties file
	 * that the setting {@code fileProperty} names.
	 *
	 * @return the value, or {@code defaultsTo} where neither holds it
	 * @throws IOException
	 *             the named file cannot be read
	 */
	public static String get(final String property, final String fileProperty, final String defaultsTo)
			throws IOException {
		final String value = ServiceProperties.get(property);
		if (!value.isEmpty()) {
			return value;
		}
		final String fileName = ServiceProperties.get(fileProperty);
		if (fileName.isEmpty()) {
			return defaultsTo;
		}
		final Properties properties = new Properties();
		try (FileInputStream stream = new FileInputStream(fileName)) {
			properties.load(stream);
		}
		return properties.getProperty(property, defaultsTo);
	}
}
