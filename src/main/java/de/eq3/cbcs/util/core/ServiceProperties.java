/*
 * Holds the service configuration in one static Properties object shared by the whole process,
 * read and written through static accessors. One init overload must run first: the field starts as
 * null, so accessors called earlier throw NullPointerException. Loading from a file records the
 * file's directory as Config.Dir unless the file sets it, then merges the files named in
 * Config.Include. Keys may be MessageFormat patterns filled with one or two numbers or strings, so
 * one template serves numbered entries.
 */
package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class ServiceProperties {
	/**
	 * Null until an init overload runs; isInitialized tests exactly this.
	 */
	private static Properties configProperties = null;
	
	private ServiceProperties() {}

	/**
	 * Initializes the properties object
	 * @param propertyLocation path to the properties file
	 * @throws IOException
	 */
	public static synchronized void init(String propertyLocation) throws IOException {
		// A fresh object replaces any earlier configuration instead of merging into it. The path
		// is made absolute so that getParent below yields a directory even for a bare name such as
		// service.properties.
		configProperties = new Properties();
		File propertyFile = new File(propertyLocation);
		propertyFile = new File(propertyFile.getAbsolutePath());
		try (FileInputStream propertyStream = new FileInputStream(propertyFile)) {
			configProperties.load(propertyStream);
		}
	    // An explicit Config.Dir in the file wins; otherwise includes are resolved next to the
	    // main file.
	    if (!configProperties.containsKey("Config.Dir")) {
	        configProperties.put("Config.Dir", propertyFile.getParent());
	    }
	    loadAdditionalConfigFiles();
	}

	/**
	 * Initializes the properties object - just an empty, new properties object
	 */
	public static synchronized void init() {
		configProperties = new Properties();
	}
	
	/**
	 * Initializes the properties object with a given {@link Properties} object 
	 * @param properties	Settings
	 */
	public static synchronized void init(Properties properties) {
		// The given object is stored as is, so later changes through either reference are shared.
		configProperties = properties;
	}
	
	/**
	 * Load additional config files defined
	 * in:  Config.Include=file1;file2 ...
	 */
	public static synchronized void loadAdditionalConfigFiles() {
	    // Each semicolon-separated name is prefixed with Config.Dir and loaded over the current
	    // values, so later files override earlier keys. For example,
	    // Config.Include=a.properties;;b.properties reads a and then b, since empty tokens are
	    // skipped. A file that cannot be read is skipped silently. Include lists inside included
	    // files are not followed, because the list was read before loading.
	    if (configProperties.containsKey("Config.Include")) {
	        String include = configProperties.getProperty("Config.Include");
	        StringTokenizer tok = new StringTokenizer(include, ";");
	        String configDir = configProperties.getProperty("Config.Dir");
	        while (tok.hasMoreElements()) {
	            String includeFilename = (String) tok.nextElement();
	            String includeFileWithPath = configDir + File.separator + includeFilename;
	            try (FileInputStream includeStream = new FileInputStream(includeFileWithPath)) {
					configProperties.load(includeStream);
				} catch (IOException ioexc) {
					// in case of failure
				}
	        }
	    }
	}
	/**
	 * Is the properties object already initialized?
	 * 
	 * @return <b>true</b> if property object is initialized, otherwise <b>false</b>.
	 */
	public static synchronized boolean isInitialized() {
		return configProperties != null;
	}
	/**
	 * Checks if a given service parameter is defined in the configuration.
	 * 
	 * @param property		Service parameter name
	 * @return <b>true</b> if the parameter is defined, otherwise <b>false</b>.
	 */
	public static synchronized boolean has(String property) {
		return configProperties.containsKey(property);
	}

	public static synchronized boolean has(String property, int no) {
		// MessageFormat replaces {0} with the number, for example Adapter.{0}.Name with 2 gives
		// Adapter.2.Name. Numbers are formatted for the default locale, so 1000 becomes 1,000
		// under English grouping.
		String key = MessageFormat.format(property, no);
		return configProperties.containsKey(key);
	}

	public static synchronized boolean has(String property, String no) {
		String key = MessageFormat.format(property, no);
		return configProperties.containsKey(key);
	}

	public static synchronized boolean has(String property, String no, int no2) {
		String key = MessageFormat.format(property, no, no2);
		return configProperties.containsKey(key);
	}

	/**
	 * The default comes back only when the key is absent; a key present with an empty value
	 * returns the empty string.
	 */
	public static synchronized String get(String property, String defaultsTo) {
		return configProperties.getProperty(property, defaultsTo);
	}

	/**
	 * A missing key reads as the empty string, never null.
	 */
	public static synchronized String get(String property) {
		final String value = configProperties.getProperty(property);
		return (value != null ? value : "");
	}

	public static synchronized String get(String property, int no, String defaultsTo) {
		return configProperties.getProperty(MessageFormat.format(property, no), defaultsTo);
	}

	/**
	 * Unlike the one-argument get, a missing formatted key returns null.
	 */
	public static synchronized String get(String property, int no) {
		return configProperties.getProperty(MessageFormat.format(property, no));
	}

	public static synchronized String get(String property, String no, int no2) {
		return configProperties.getProperty(MessageFormat.format(property, no, no2));
	}

	public static synchronized Boolean getBool(String property, Boolean defaultValue) {
		// A value starting with true or false in any case goes to Boolean.valueOf, which gives
		// true only for exactly true ignoring case. So trueish gives false rather than the
		// default, while yes or an absent key gives defaultValue.
		if (configProperties.getProperty(property) != null) {
			if (configProperties.getProperty(property).toLowerCase().startsWith("false")
			| configProperties.getProperty(property).toLowerCase().startsWith("true")) {
				return Boolean.valueOf(configProperties.getProperty(property));
			}
			else { return defaultValue; }			
		} else {
			return defaultValue;
		}		
	}

	public static synchronized Boolean getBool(String property) {
		return getBool(property, Boolean.FALSE);
	}

	public static synchronized Boolean getBool(String property, int no) {
		String enrichedProperty = MessageFormat.format(property, no);
		return getBool(enrichedProperty, Boolean.FALSE);
	}

	public static synchronized Boolean getBool(String property, int no, Boolean defaultValue) {
		String enrichedProperty = MessageFormat.format(property, no);
		return getBool(enrichedProperty, defaultValue);
	}

	/**
	 * A present but non-numeric value throws NumberFormatException instead of falling back to the
	 * default.
	 */
	public static int getInt(String property, int defaultValue) {
		if ( configProperties.getProperty(property) != null ) {
		return Integer.parseInt(configProperties.getProperty(property));
		}
		return defaultValue;
	}

	/**
	 * There is no default: a missing key makes Integer.parseInt(null) throw NumberFormatException.
	 */
	public static int getInt(String property, String no) {
		return Integer.parseInt(configProperties.getProperty(MessageFormat.format(property, no)));
	}

	public static int getInt(String property, int no, int defaultValue) {
		if ( configProperties.getProperty(MessageFormat.format(property, no)) != null ) {
		return Integer.parseInt(configProperties.getProperty(MessageFormat.format(property, no)));
		}
		return defaultValue;
	}

    public static synchronized int getInt(String property, String no, int no2) {
        return Integer.parseInt(configProperties.getProperty(MessageFormat.format(property, no, no2)));
    }

    public static synchronized void addOrReplaceConfig(String property, String value) {
    	configProperties.remove(property);
    	configProperties.put(property, value);
    }

    public static synchronized void addOrReplaceConfig(String property, int value) {
    	configProperties.remove(property);
    	// The number is stored as decimal text, so get and getInt read it back like a value loaded
    	// from a file.
    	configProperties.put(property, String.valueOf(value));
    }
}
