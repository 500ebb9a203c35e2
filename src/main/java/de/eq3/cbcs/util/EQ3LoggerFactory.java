/*
 * Resolves a logging back-end class by name at run time and forwards logger, marker and
 * reconfiguration requests to its static methods through reflection, so callers depend only on
 * IEQ3Logger and IMarker. The back-end class sits in one shared static field: the first of
 * getLogger, getMarker or reconfigureLogger to run loads the default class unless
 * setLoggingFactory chose one, and later calls reuse it. checkConfigurationFileForChanges blocks
 * its thread and calls reconfigureLogger whenever the watched file is modified.
 */
package de.eq3.cbcs.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class EQ3LoggerFactory {

	/**
	 * Class name loaded when no back-end was chosen through setLoggingFactory before the first
	 * lookup.
	 */
	public static final String DEFAULT_LOGGING_FACTORY = "de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory";

	/**
	 * Monitor for the lazy load; the second null check inside the synchronized block stops two
	 * threads that both saw null from each loading the class.
	 */
	private static Integer LockObject = new Integer(1);
	/**
	 * Back-end class whose static getLogger, getMarker and reconfigureLogger methods are invoked;
	 * null until first use or setLoggingFactory.
	 */
	private static Class<?> loggingFactory = null;

	/**
	 * The method is static on the back-end, so the receiver passed to invoke is ignored. Any
	 * failure, whether class not found, no such method, an exception from the back-end or a result
	 * that is not an IEQ3Logger, is wrapped in a RuntimeException.
	 */
	public static IEQ3Logger getLogger(final Class<?> clazz) {
		Method getLoggerMethod = null;
		IEQ3Logger logger = null;
		try {
			if (loggingFactory == null) {
				synchronized (LockObject) {
					if (loggingFactory == null) {
						// The caller's class loader is used here, whereas getMarker and
						// reconfigureLogger use this class's own loader.
						loggingFactory = clazz.getClassLoader().loadClass(DEFAULT_LOGGING_FACTORY);
					}
				}
			}
			getLoggerMethod = loggingFactory.getDeclaredMethod("getLogger", Class.class);
			logger = (IEQ3Logger) getLoggerMethod.invoke(loggingFactory, clazz);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		return logger;
	}

	public static IMarker getMarker(final String name) {
		Method getMarkerMethod = null;
		IMarker marker = null;
		try {
			if (loggingFactory == null) {
				synchronized (LockObject) {
					if (loggingFactory == null) {
						loggingFactory = EQ3LoggerFactory.class.getClassLoader().loadClass(DEFAULT_LOGGING_FACTORY);
					}
				}
			}
			getMarkerMethod = loggingFactory.getDeclaredMethod("getMarker", String.class);
			marker = (IMarker) getMarkerMethod.invoke(loggingFactory, name);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		return marker;
	}

	private EQ3LoggerFactory() {
	}

	/**
	 * A ClassNotFoundException leaves the previous back-end in place, because the field is
	 * assigned only after loading succeeds. Loggers already handed out are not affected.
	 */
	public static void setLoggingFactory(final String className) throws ClassNotFoundException {
		loggingFactory = EQ3LoggerFactory.class.getClassLoader().loadClass(className);
	}

	public static void reconfigureLogger(final String loggerConfigurationFilePath) {
		try {
			if (loggingFactory == null) {
				synchronized (LockObject) {
					if (loggingFactory == null) {
						loggingFactory = EQ3LoggerFactory.class.getClassLoader().loadClass(DEFAULT_LOGGING_FACTORY);
					}
				}
			}
			final Method method = loggingFactory.getDeclaredMethod("reconfigureLogger", String.class);
			method.invoke(loggingFactory, loggerConfigurationFilePath);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Blocks and reconfigures the logger each time the configuration file is modified.
	public static void checkConfigurationFileForChanges(final String loggerConfigurationFilePath) throws IOException {
		// A null path or a missing file returns at once without watching anything.
		if (loggerConfigurationFilePath == null) {
			return;
		}
		if (!new File(loggerConfigurationFilePath).exists()) {
			return;
		}
		final WatchService watchService = FileSystems.getDefault().newWatchService();
		// A WatchService registers directories, not files, so the parent directory is watched and
		// events are filtered by file name below.
		final Path path = Paths.get(loggerConfigurationFilePath).toAbsolutePath().getParent();
		final String logFileName = Paths.get(loggerConfigurationFilePath).getFileName().toString();
		path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
		boolean valid;
		do {
			WatchKey watchKey;
			try {
				// take() blocks until events arrive. An interrupt ends the method normally.
				watchKey = watchService.take();
			} catch (final InterruptedException ex) {
				return;
			}
			for (final WatchEvent<?> event : watchKey.pollEvents()) {
				final WatchEvent.Kind<?> kind = event.kind();
				@SuppressWarnings("unchecked")
				final WatchEvent<Path> ev = (WatchEvent<Path>) event;
				final Path fileName = ev.context();
				System.out.println(kind.name() + ": " + fileName);
				// Only ENTRY_MODIFY was registered, so apart from modify events only OVERFLOW can
				// arrive. Lost events are skipped and not treated as a change.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					continue;
				} else if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					continue;
				} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					continue;
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					// The context is relative to the watched directory, so the bare name is
					// compared: watching conf/log.xml reacts to a modify of log.xml but not of
					// conf/app.properties.
					if (logFileName.equals(fileName.toString())) {
						reconfigureLogger(loggerConfigurationFilePath);
					}
				}
			}
			// reset re-arms the key and returns false once the directory can no longer be watched,
			// for example after it is deleted, which ends the loop.
			valid = watchKey.reset();
		} while (valid);
	}

	/**
	 * Alternative back-end class name that callers can pass to setLoggingFactory; nothing in this
	 * class reads it.
	 */
	public static String TINYLOG_LOGGING_FACTORY = "de.eq3.cbcs.util.logging.tinylog.TinyLogLoggerFactory";

}
