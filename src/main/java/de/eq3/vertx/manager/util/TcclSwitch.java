package de.eq3.vertx.manager.util;

/**
 * Runs an action with this library's class loader as the thread's context class loader (OSGi containers).
 */
public class TcclSwitch {

	private TcclSwitch() {
	}

	public static void executeWithSwitchedClassloader(final Runnable action) {
		final Thread thread = Thread.currentThread();
		final ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(TcclSwitch.class.getClassLoader());
		try {
			action.run();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
