/*
 * Forwards each IEQ3Logger call unchanged to the SLF4J method of the same level. Formatting, level
 * filtering and output are left to whichever SLF4J binding is on the classpath.
 */
package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.IEQ3Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IEQ3Logger} on an SLF4J logger.
 */
public class EQ3Slf4jLogger implements IEQ3Logger {

	/**
	 * One SLF4J logger per instance, fixed at construction.
	 */
	private final Logger logger;

	public EQ3Slf4jLogger(final Class<?> clazz) {
		// The logger is named after the given class's fully qualified name, so configuration by
		// package applies to it.
		logger = LoggerFactory.getLogger(clazz);
	}

	@Override
	public void trace(final String message) {
		logger.trace(message);
	}

	@Override
	public void trace(final String format, final Object... arguments) {
		// The varargs array is passed to SLF4J as it is; SLF4J fills the {} placeholders and
		// treats a trailing Throwable with no placeholder left as the exception.
		logger.trace(format, arguments);
	}

	@Override
	public void trace(final String message, final Throwable throwable) {
		logger.trace(message, throwable);
	}

	@Override
	public void debug(final String message) {
		logger.debug(message);
	}

	@Override
	public void debug(final String format, final Object... arguments) {
		logger.debug(format, arguments);
	}

	@Override
	public void debug(final String message, final Throwable throwable) {
		logger.debug(message, throwable);
	}

	@Override
	public void info(final String message) {
		logger.info(message);
	}

	@Override
	public void info(final String format, final Object... arguments) {
		logger.info(format, arguments);
	}

	@Override
	public void info(final String message, final Throwable throwable) {
		logger.info(message, throwable);
	}

	@Override
	public void warn(final String message) {
		logger.warn(message);
	}

	@Override
	public void warn(final String format, final Object... arguments) {
		logger.warn(format, arguments);
	}

	@Override
	public void warn(final String message, final Throwable throwable) {
		logger.warn(message, throwable);
	}

	@Override
	public void error(final String message) {
		logger.error(message);
	}

	@Override
	public void error(final String format, final Object... arguments) {
		logger.error(format, arguments);
	}

	@Override
	public void error(final String message, final Throwable throwable) {
		logger.error(message, throwable);
	}

	@Override
	public boolean isTraceEnabled() {
		// Callers can test this before building costly arguments; a disabled call is dropped by
		// SLF4J anyway.
		return logger.isTraceEnabled();
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}
}
