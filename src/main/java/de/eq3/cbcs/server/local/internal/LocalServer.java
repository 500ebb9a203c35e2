/*
 * Boots the local server on Vert.x. main loads the settings, then start creates a VertxManager,
 * loads the device types, stages the verticles through stage and calls performDeployments.
 * Event-bus consumers and an HTTP server are set up around that deployment. startMeasurement opens
 * the BidCos callback endpoint before deploying, but its client registration runs only at the end
 * of start. joinKeyServer relays key server traffic into the inclusion handling. A shutdown hook
 * later shuts the manager down with the JVM.
 */
package de.eq3.cbcs.server.local.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.BasicAPIHttpVertxHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ExtendedLegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.RpcMethodDispatcher;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointCompoundManagementHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionWatchdog;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointFrameHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointProtocolHandler;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.AccessPointConnector;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.AccessPointWebsocketServer;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.internal.HMIPTRXWriterWorker;
import de.eq3.cbcs.server.core.internal.InclusionHandling;
import de.eq3.cbcs.server.core.live_otau.DeviceLiveUpdateSubsystem;
import de.eq3.cbcs.server.core.otau.DeviceBackgroundUpdateSubsystem;
import de.eq3.cbcs.server.core.otau.util.FirmwareLoaderFileSystem;
import de.eq3.cbcs.server.core.transaction.TransactionManagementVerticle;
import de.eq3.cbcs.server.core.verticles.RFDAccessPointDisconnectedHandler;
import de.eq3.cbcs.server.core.verticles.RFDAccessPointResetHandler;
import de.eq3.cbcs.server.core.vertx.AccessPointCleanupSubsystem;
import de.eq3.cbcs.server.core.vertx.BackendCommandHandler;
import de.eq3.cbcs.server.core.vertx.CyclicSmokeDetectorAwakening;
import de.eq3.cbcs.server.core.vertx.DisplayUpdateStatusHandler;
import de.eq3.cbcs.server.core.vertx.IncomingHMIPFrameHandler;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.server.core.vertx.StatemanagementResponseHandler;
import de.eq3.cbcs.server.core.vertx.TransactionSubsystemHandler;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.local.base.internal.LocalServerBaseVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.server.local.base.internal.LocalServerVertxConfigurations;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell;
import de.eq3.ccu.bidcos.dispatcher.BidCosRpcDispatcher;
import de.eq3.ccu.server.internal.CcuServices;
import de.eq3.ccu.server.internal.measurement.BidCosMeasurementListener;
import de.eq3.lib.datalogging.rrd.RrdDatalogging;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.vertx.manager.management.VertxDeploymentException;
import de.eq3.vertx.manager.management.VertxManager;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;

import java.awt.EventQueue;

/**
 * Starts the local HomeMatic IP server: reads the settings file named by the first argument and deploys the
 * server's verticles by contract.
 */
public class LocalServer {

	/**
	 * A single static logger, used by start and by the listen callback in startMeasurement.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServer.class);

	public static void main(String[] args) throws Exception {
		// Without a settings path, the usage goes to stderr and System.exit(1) ends the JVM before
		// args[0] is read and before any hook exists.
		if (args.length < 1) {
			System.err.println("Usage: LocalServer <settings file>");
			System.exit(1);
		}
		// Must come before start, because start, stage and startMeasurement all read their values
		// through ServiceProperties.
		ServiceProperties.init(args[0]);
		VertxManager vertxManager = start();
		// The hook is added only after start returns, so a VertxDeploymentException thrown from
		// start leaves main without a shutdown hook.
		Runtime.getRuntime().addShutdownHook(new Thread(vertxManager::shutdown));
		// the command shell (a Swing window) on the server's own Vert.x, when the settings ask for it
		if (ServiceProperties.getBool("Eventbus.Command.Shell.Enabled", false)) {
			// invokeLater runs the shell's initialize on the AWT event dispatch thread and hands
			// it the same Vertx instance the verticles use.
			EventQueue.invokeLater(() -> new EventBusCommandShell().initialize(vertxManager.getVertxInstance()));
		}
	}

	/**
	 * Stages the server's verticles on a new {@link VertxManager} and deploys them; the settings must be read.
	 */
	public static VertxManager start() throws VertxDeploymentException {
		VertxManager vertxManager = new VertxManager(VertxManager.DEPLOY_BY_CONTRACT);
		logger.info("SYSTEM: starting the local HomeMatic IP server");
		// The device types are loaded and counted on the manager's Vertx before anything is
		// staged.
		int deviceTypes = ShareableDeviceTypeList.loadDeviceTypes(vertxManager.getVertxInstance(), null);
		logger.info("SYSTEM: {} device types loaded", deviceTypes);
		// Staging happens on this manager before performDeployments; the Lan routing group depends
		// on a property read inside stage.
		stage(vertxManager, new LocalServerVertxConfigurations());
		AccessPointConnector.backendReady(vertxManager.getVertxInstance());
		// the measurement's callbacks listen before the deployments call the saved callbacks again
		Future<Runnable> measurementRegistration = startMeasurement(vertxManager.getVertxInstance());
		// A VertxDeploymentException thrown here leaves start. By then the measurement consumer
		// and HTTP server have already been set up.
		vertxManager.performDeployments();
		// The key server consumers are registered after the deployments and before the connector
		// is opened.
		joinKeyServer(vertxManager.getVertxInstance());
		AccessPointConnector.open(vertxManager.getVertxInstance());
		CcuServices.start(vertxManager.getVertxInstance());
		// If the HTTP server could not listen, the future fails and the client registration is
		// skipped. If it is already listening, the Runnable runs at once; otherwise it runs when
		// listen succeeds.
		measurementRegistration.onSuccess(Runnable::run);
		return vertxManager;
	}

	/**
	 * The answers of the key server worker ("keyserver.in.hmip") go to the inclusion handling; the key server requests
	 * for a router (the connection data of a coprocessor, see AdapterTask) go to the key server worker as well.
	 */
	private static void joinKeyServer(Vertx vertx) {
		// Each router request body is resent with request to the HMIP key server queue. The reply
		// to that request is not handled here, and the incoming message is not answered.
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER,
				message -> vertx.eventBus().request(EventBusObjectIdentifier.QUEUE_KEYSERVER_REQUEST_HMIP, message.body()));
		// Each response body is loaded into a new DTO through init, then handed with the Vertx
		// instance to InclusionHandling.
		vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_KEYSERVER_RESPONSE_HMIP, message -> {
			InclusionKeyServerResponseDTO response = new InclusionKeyServerResponseDTO();
			response.init(message.body());
			InclusionHandling.handleKeyServerResponse(response, vertx);
		});
	}

	/**
	 * Logs the measured values of the BidCos interfaces that InterfacesList.xml (in the settings' folder) names:
	 * the dispatcher serves their callbacks on "Measurement.Callback.Port" and registers there by init, the
	 * listener hands the values to the measurement service, which keeps them under "Measurement.Home".
	 *
	 * @return once the callbacks listen: the registration by init
	 */
	private static Future<Runnable> startMeasurement(Vertx vertx) {
		// The dispatcher and the RpcMethodDispatcher both get this encoding, which falls back to
		// UTF-8 when Legacy.Encoding is unset.
		String encoding = ServiceProperties.get("Legacy.Encoding", "UTF-8");
		BidCosRpcDispatcher dispatcher = new BidCosRpcDispatcher(ServiceProperties.get("Config.Dir"), encoding);
		// With the default, the relative path data/measurement gives data/measurement/rrd for the
		// RRD logging and data/measurement/diagrams for the diagrams.
		File measurementHome = new File(ServiceProperties.get("Measurement.Home", "data/measurement"));
		MeasurementService measurementService = new MeasurementService(
				new RrdDatalogging(new File(measurementHome, "rrd").getPath()), new File(measurementHome, "diagrams").getPath());
		// The listener is not kept in a variable; it is only constructed with the measurement
		// service and the dispatcher.
		new BidCosMeasurementListener(measurementService, dispatcher);

		// The address here must equal the one given to BasicAPIHttpVertxHandler below. The HTTP
		// handler is built with that address, and the methods served are those that
		// annotatedMethods finds on BidCosRpcDispatcher.
		vertx.eventBus().consumer("measurement.bidcos.callback", new RpcMethodDispatcher(vertx, dispatcher,
				RpcMethodDispatcher.annotatedMethods(BidCosRpcDispatcher.class), encoding));
		return vertx.createHttpServer().requestHandler(new BasicAPIHttpVertxHandler(vertx, "measurement.bidcos.callback"))
				.listen(ServiceProperties.getInt("Measurement.Callback.Port", 0)).map(server -> {
					logger.info("SYSTEM: measurement receives BidCos events on port {}", server.actualPort());
					// The registration is returned as a Runnable rather than run here, so that
					// start can run it after the deployments, the connector and CcuServices.
					return () -> dispatcher.registerClients("http://127.0.0.1:" + server.actualPort());
				});
	}

	/**
	 * Called from start before performDeployments, on the manager that start created. Within each
	 * group, the verticles are staged in the order written.
	 */
	private static void stage(VertxManager vertxManager, LocalServerVertxConfigurations configurations) {
		// persistence and the local radio module
		vertxManager.stage(LocalServerBaseVerticleIdentifier.WORKER_LOCAL_PERSISTENCE, 1,
				configurations.getPersistenceConfig(), true);
		vertxManager.stage(LocalServerBaseVerticleIdentifier.VERTICLE_PERSISTENT_DATA_LOADER_LOCAL);
		vertxManager.stage(LocalServerBaseVerticleIdentifier.VERTICLE_ADAPTER_INITIALIZATION);
		vertxManager.stage(HMIPTRXWriterWorker.class.getName(), 1, true);

		// server core: transactions, commands, incoming frames, keys
		vertxManager.stage(TransactionManagementVerticle.class.getName());
		vertxManager.stage(BackendCommandHandler.class.getName());
		vertxManager.stage(IncomingHMIPFrameHandler.class.getName());
		vertxManager.stage(TransactionSubsystemHandler.class.getName());
		vertxManager.stage(KeyServerWorker.class.getName(), 1, true);
		vertxManager.stage(StatemanagementResponseHandler.class.getName());
		vertxManager.stage(DisplayUpdateStatusHandler.class.getName());
		vertxManager.stage(CyclicSmokeDetectorAwakening.class.getName());
		vertxManager.stage(AccessPointCleanupSubsystem.class.getName());
		vertxManager.stage(RFDAccessPointDisconnectedHandler.class.getName());
		vertxManager.stage(RFDAccessPointResetHandler.class.getName());

		// firmware updates
		vertxManager.stage(FirmwareLoaderFileSystem.class.getName(), 1, configurations.getFirmwareUpdateLoaderConfig(), true);
		vertxManager.stage(DeviceBackgroundUpdateSubsystem.class.getName(), 1, configurations.getFirmwareSubsystemConfig(), false);
		vertxManager.stage(DeviceLiveUpdateSubsystem.class.getName());
		vertxManager.stage(LocalServerBaseVerticleIdentifier.VERTICLE_FIRMWARE_UPDATE_INITIALIZATION);

		// BidCos-RPC towards the CCU
		JsonObject legacyConfig = configurations.getLegacyConfig();
		vertxManager.stage(LocalServerVerticleIdentifier.WORKER_LEGACY_API, 1, legacyConfig, true);
		vertxManager.stage(ExtendedLegacyNotificationHandler.class.getName(), 1, legacyConfig, true);
		vertxManager.stage(LocalServerVerticleIdentifier.WORKER_LEGACY_BACKEND_NOTIFICATION, 1, legacyConfig, true);
		vertxManager.stage(LocalServerVerticleIdentifier.WORKER_LEGACY_BLIND_LEVEL_CORRECTION, 1, legacyConfig, true);
		vertxManager.stage(LocalServerVerticleIdentifier.VERTICLE_LEGACY_INITIALIZATION);

		// remote access points over the websocket
		vertxManager.stage(AccessPointWebsocketServer.class.getName());
		vertxManager.stage(AccessPointConnectionHandler.class.getName());
		vertxManager.stage(AccessPointFrameHandler.class.getName());
		vertxManager.stage(AccessPointProtocolHandler.class.getName());
		vertxManager.stage(AccessPointCompoundManagementHandler.class.getName());
		vertxManager.stage(AccessPointConnectionWatchdog.class.getName());

		// LAN backbone routing
		if (ServiceProperties.getBool("Lan.Routing.Enabled", false)) {
			vertxManager.stage(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTING, 1, true);
			vertxManager.stage(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTE_MANAGEMENT, 1, true);
			vertxManager.stage(LocalServerRemoteVerticleIdentifier.VERTICLE_ROUTING_NOTIFICATION_HANDLER);
		}
	}
}
