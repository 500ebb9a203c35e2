package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.management.VertxDeploymentException;
import de.eq3.vertx.manager.management.VertxManager;

/**
 * Starts the local HomeMatic IP server: reads the settings file named by the first argument and deploys the
 * server's verticles by contract.
 */
public class LocalServer {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServer.class);

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: LocalServer <settings file>");
			System.exit(1);
		}
		ServiceProperties.init(args[0]);
		VertxManager vertxManager = start();
		Runtime.getRuntime().addShutdownHook(new Thread(vertxManager::shutdown));
	}

	/**
	 * Stages the server's verticles on a new {@link VertxManager} and deploys them; the settings must be read.
	 */
	public static VertxManager start() throws VertxDeploymentException, FatalDeploymentException {
		VertxManager vertxManager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT);
		logger.info("SYSTEM: starting the local HomeMatic IP server");
		int deviceTypes = ShareableDeviceTypeList.loadDeviceTypes(vertxManager.getVertxInstance(), null);
		logger.info("SYSTEM: {} device types loaded", deviceTypes);
		stage(vertxManager, new LocalServerVertxConfigurations());
		vertxManager.performDeployments();
		return vertxManager;
	}

	private static void stage(VertxManager vertxManager, LocalServerVertxConfigurations configurations) {
		vertxManager.stage(LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE, 1,
				configurations.getPersistenceConfig(), true);
		vertxManager.stage(LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		vertxManager.stage(LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION);
	}
}
