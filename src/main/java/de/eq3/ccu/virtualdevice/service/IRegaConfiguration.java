package de.eq3.ccu.virtualdevice.service;

/**
 * Settings of the connection to ReGa.
 */
public interface IRegaConfiguration {

	/**
	 * @return true if ReGa runs on another host (for debugging): its callbacks to 127.0.0.1 go to {@link #getRegaIp()}
	 */
	boolean isDebug();

	/**
	 * The ReGa host; callbacks use it only when isDebug is true.
	 */
	String getRegaIp();

	/**
	 * @return the file that keeps the callback URLs and interface ids ReGa registered with
	 */
	String getHandlerFilePath();
}
