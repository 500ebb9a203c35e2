/*
 * Logging facade with SLF4J-style levels from trace to error. Each level takes a plain message, a
 * {} format with arguments, or a message with a throwable. The isXEnabled checks let callers skip
 * building costly arguments when a level is off.
 */
package de.eq3.cbcs.util;

/**
 * Logger handed out by {@link EQ3LoggerFactory}; messages use SLF4J's {} placeholders.
 */
public interface IEQ3Logger {

	void trace(String message);

	void trace(String format, Object... arguments);

	void trace(String message, Throwable throwable);

	void debug(String message);

	void debug(String format, Object... arguments);

	void debug(String message, Throwable throwable);

	void info(String message);

	void info(String format, Object... arguments);

	void info(String message, Throwable throwable);

	void warn(String message);

	void warn(String format, Object... arguments);

	void warn(String message, Throwable throwable);

	void error(String message);

	void error(String format, Object... arguments);

	void error(String message, Throwable throwable);

	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();
}
