package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.AccessPointDisconnectCommand;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointCompoundManagementHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointConnectionWatchdog;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointFrameHandler;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles.AccessPointProtocolHandler;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.HMIPTRXWriterWorker;
import de.eq3.cbcs.server.core.vertx.dto.command.HmipCommandDTOFactory;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.shareddata.LocalMap;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The websocket server with its connection verticles, deployed as the start does, and the remote access point
 * stand-in connecting to it.
 */
class AccessPointWebsocketServerTest {

	/**
	 * These fields are shared by every test, so each test uses a different SGTIN to keep its
	 * entries in the shared maps apart.
	 */
	private static VertxManager manager;
	private static Vertx vertx;
	private static int port;

	@BeforeAll
	static void deploy() throws Exception {
		// A socket on port 0 receives a free port number and is closed straight away, so the
		// websocket server can then bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties settings = new Properties();
		settings.setProperty("AccessPoint.WebSocket.Port", Integer.toString(port));
		// The port setting is initialised before anything is staged or deployed.
		ServiceProperties.init(settings);

		manager = new VertxManager();
		vertx = manager.getVertxInstance();
		manager.stage(AccessPointWebsocketServer.class.getName());
		manager.stage(AccessPointConnectionHandler.class.getName());
		manager.stage(AccessPointFrameHandler.class.getName());
		manager.stage(AccessPointProtocolHandler.class.getName());
		manager.stage(AccessPointCompoundManagementHandler.class.getName());
		manager.stage(AccessPointConnectionWatchdog.class.getName());
		manager.stage(HMIPTRXWriterWorker.class.getName(), 1, true);

		AccessPointConnector.backendReady(vertx);
		// A failed deployment stops the setup at this assertion, before the connector is opened.
		assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, manager.performDeployments());
		AccessPointConnector.open(vertx);
		awaitListening();
	}

	private static void awaitListening() throws InterruptedException {
		// There are up to 100 connection attempts, 100 ms apart, so about 10 s. The first
		// successful connect returns at once, and any exception leads to a wait and a retry.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the websocket server does not listen on " + port);
	}

	@AfterAll
	static void shutdown() {
		// The manager's shutdown ends the deployments and the Vert.x instance that all tests used.
		manager.shutdown();
	}

	private static LocalMap<String, AccessPointCompoundInformation> compounds() {
		// The map is keyed by access point SGTIN and holds compound information that includes the
		// active SGTIN and the last incoming timestamp.
		return vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
	}

	private static AccessPointCompoundInformation awaitActive(String sgtin) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			AccessPointCompoundInformation compound = compounds().get(sgtin);
			// The entry counts only when the compound exists and its active SGTIN is this access
			// point; the check runs 100 times at 50 ms, so about 5 s.
			if (compound != null && sgtin.equals(compound.getActiveAccessPointSGTIN())) {
				return compound;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("access point " + sgtin + " has no active connection");
	}

	private static ShareableHMIPAccessPoint awaitAccessPoint(String sgtin) throws InterruptedException {
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// The wait is bounded at about 5 s; the assertion after it reports a missing access point
		// with a message instead of returning null.
		for (int i = 0; i < 100 && accessPoints.get(sgtin) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(accessPoints.get(sgtin), "access point " + sgtin + " in devicemanagement.hmip.accesspoints");
		return accessPoints.get(sgtin);
	}

	@Test
	void writerWorkersDisconnectClosesTheConnection() throws Exception {
		String sgtin = "3014F711A0000A9D2C3B4A01";
		try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(port), "--sgtin", sgtin)) {
			standIn.awaitLine("CONNECTED", 30);
			assertTrue(awaitAccessPoint(sgtin).isConnected());

			// the writer worker's disconnect (of a black listing) closes the connection
			vertx.eventBus().request("rf.out.hmip", new WriterWorkerCommandDTO(sgtin, 2,
					HmipCommandDTOFactory.createDTO(new AccessPointDisconnectCommand())).toJson());
			standIn.awaitLine("CLOSED", 10);
		}
	}

	/**
	 * The watchdog asks whether an idle access point of protocol version 4 is still included before it checks its
	 * connection: a joined one is checked, one the server does not know (any more) is not.
	 */
	@Test
	void idleConnectionOfProtocolVersion4IsCheckedWhileTheAccessPointIsIncluded() throws Exception {
		String sgtin = "3014F711A0000A9D2C3B4A05";
		try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(port), "--sgtin", sgtin,
				"--protocol-version", "4")) {
			standIn.awaitLine("CONNECTED", 30);
			AccessPointCompoundInformation compound = awaitActive(sgtin);
			ShareableHMIPAccessPoint accessPoint = awaitAccessPoint(sgtin);
			LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
			// Reflection on the private checkConnectionIdleTimeout lets the test run one watchdog
			// round whenever it wants.
			Method watchdogRound = AccessPointConnectionWatchdog.class.getDeclaredMethod("checkConnectionIdleTimeout");
			watchdogRound.setAccessible(true);
			// The running watchdog instance is found by going through every deployment, skipping
			// ids that have no deployment, and taking the first verticle of that class;
			// orElseThrow fails when none is deployed.
			Object watchdog = vertx.deploymentIDs().stream().map(id -> ((VertxInternal) vertx).getDeployment(id))
					.filter(deployment -> deployment != null).flatMap(deployment -> deployment.getVerticles().stream())
					.filter(verticle -> verticle instanceof AccessPointConnectionWatchdog).findFirst().orElseThrow();

			// Removing the access point makes it unknown to the server, and moving the last
			// incoming time 9 minutes back makes the connection look idle to the round.
			accessPoints.remove(sgtin);
			compound.setLastIncomingTimestamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(9));
			watchdogRound.invoke(watchdog);
			// awaitLine throws AssertionError when no CHECK line comes within 2 s, and this is
			// exactly what the test expects here.
			assertThrows(AssertionError.class, () -> standIn.awaitLine("CHECK", 2), "no check for an access point not included");

			// The same access point object is put back, so the next round sees it as included
			// again.
			accessPoints.put(sgtin, accessPoint);
			watchdogRound.invoke(watchdog);
			standIn.awaitLine("CHECK", 10);
			// the answer shows the connection alive: it is not closed as inactive
			long idleSince = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
			// The timestamp was set 9 minutes back, so once it reaches the one-minute mark a new
			// incoming frame has been recorded; the wait runs 100 times at 50 ms.
			for (int i = 0; i < 100 && compound.getLastIncomingTimestamp() < idleSince; i++) {
				Thread.sleep(50);
			}
			assertTrue(compound.getLastIncomingTimestamp() >= idleSince, "the answer to the check arrived");
		}
	}

	@Test
	void connectionWithoutSgtinIsRefused() throws Exception {
		try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(port), "--no-sgtin")) {
			assertEquals("REFUSED 400", standIn.awaitLine("REFUSED", 30));
		}
	}

	@Test
	void blackListedAccessPointIsDisconnected() throws Exception {
		String sgtin = "3014F711A0000A9D2C3B4A02";
		LocalMap<String, ShareableAccessPointBlackListItem> blackList = vertx.sharedData().getLocalMap("shared.map.accesspointid.blacklist");
		blackList.put(sgtin, new ShareableAccessPointBlackListItem(sgtin, System.currentTimeMillis(), 0,
				ShareableAccessPointBlackListItem.BlackListReason.MIGRATION));
		try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(port), "--sgtin", sgtin)) {
			standIn.awaitLine("CLOSED", 30);
			// The connection is closed without a compound ever being created for this SGTIN.
			assertNull(compounds().get(sgtin), "no compound for a black listed access point");
		} finally {
			// The entry is removed in the finally block, so the other tests on this shared server
			// never see it.
			blackList.remove(sgtin);
		}
	}
}
