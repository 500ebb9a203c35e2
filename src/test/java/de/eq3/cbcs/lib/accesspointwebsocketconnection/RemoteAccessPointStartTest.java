package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.backbone.lanrouting.BackboneWorkerTest;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.task.eventbus.SendBackendNotificationTask;
import de.eq3.cbcs.server.core.task.protocol.GenericSendFrameTask;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;
import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.server.local.internal.LocalServer;
import de.eq3.cbcs.transaction.hmip.HmipTransaction;
import de.eq3.cbcs.transaction.hmip.HmipTransactionPriority;
import de.eq3.cbcs.transaction.task.TaskExecutionMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as the start joins it, with LAN routing in the test's own network namespace (as BackboneWorkerTest) and a remote access point (the
 * stand-in) on the websocket: the routing verticles are deployed, the access point joins the server and a frame that
 * a transaction sends to it reaches the stand-in.
 */
class RemoteAccessPointStartTest {

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void startJoinsLanRoutingAndRemoteAccessPoints(@TempDir Path folder) throws Exception {
		int webSocketPort;
		try (ServerSocket free = new ServerSocket(0)) {
			webSocketPort = free.getLocalPort();
		}
		int lanRoutingPort;
		try (DatagramSocket free = new DatagramSocket(0)) {
			lanRoutingPort = free.getLocalPort();
		}
		try (RadioModuleStandInProcess radio = new RadioModuleStandInProcess()) {
			Path settings = folder.resolve("hmipserver.properties");
			try (Writer writer = Files.newBufferedWriter(settings)) {
				writer.write("Persistence.Home=" + folder.resolve("persistence") + "\n");
				writer.write("KeyServer.Mode=LOCAL\n");
				writer.write("Adapter.1.Type=HMIP_CCU2\n");
				writer.write("Adapter.1.Port=" + radio.serverPort() + "\n");
				writer.write("Adapter.1.Address=2A1B3C\n");
				writer.write("Legacy.Port=0\n");
				writer.write("AccessPoint.WebSocket.Port=" + webSocketPort + "\n");
				writer.write("Lan.Routing.Enabled=true\n");
				writer.write("Lan.Routing.Port=" + lanRoutingPort + "\n");
				writer.write("Lan.Routing.Interface=" + BackboneWorkerTest.backboneInterface() + "\n");
			}
			ServiceProperties.init(settings.toString());

			VertxManager vertxManager = LocalServer.start();
			try {
				assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, vertxManager.getState());
				Vertx vertx = vertxManager.getVertxInstance();
				Set<String> deployed = vertx.deploymentIDs().stream()
						.map(id -> ((VertxInternal) vertx).getDeployment(id))
						.filter(deployment -> deployment != null)
						.map(deployment -> deployment.verticleIdentifier())
						.collect(Collectors.toSet());
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTING), deployed.toString());
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTE_MANAGEMENT));
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.VERTICLE_ROUTING_NOTIFICATION_HANDLER));

				BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
				vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));

				String sgtin = "3014F711A0000A9D2C3B4A03";
				try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(webSocketPort),
						"--sgtin", sgtin)) {
					standIn.awaitLine("CONNECTED", 30);
					LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
					for (int i = 0; i < 100 && accessPoints.get(sgtin) == null; i++) {
						Thread.sleep(50);
					}
					assertNotNull(accessPoints.get(sgtin), "the remote access point joined the server");
					assertTrue(accessPoints.get(sgtin).isConnected());

					IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.createLevelCommand(ByteArrayUtils.getBytes("0A1B2C"),
							ByteArrayUtils.getBytes("0D0E0F"), false, (byte) 1, (byte) 2, false, (byte) 3, (byte) 0x50);
					TransactionManagement.queueTransaction(vertx, new HmipTransaction(sgtin, HmipTransactionPriority.AS_SOON_AS_POSSIBLE, "test")
							.withTask(new GenericSendFrameTask(new SendFrameCommand(frame, ListenerMode.PERMANENT_LISTENER, false)))
							.withRequestId(7)
							.withTask(new SendBackendNotificationTask(TaskExecutionMode.Mandatory)));
					assertEquals("TX " + ByteArrayUtils.getHexString(ByteArrayUtils.getUsedData(frame.getRawFrameData())),
							standIn.awaitLine("TX", 10));
					assertEquals("RESPONSE_ACK", awaitResponse(notifications, 7));
				}
			} finally {
				vertxManager.shutdown();
			}
		}
	}

	/**
	 * @return the type of the notification that answers the request
	 */
	private static String awaitResponse(BlockingQueue<JsonObject> notifications, int requestId) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (System.nanoTime() < end) {
			JsonObject notification = notifications.poll(100, TimeUnit.MILLISECONDS);
			if (notification != null) {
				BaseNotificationDTO dto = new BaseNotificationDTO();
				dto.init(notification);
				if (dto.getRequestId() == requestId) {
					return dto.getNotificationType().name();
				}
			}
		}
		throw new AssertionError("no answer to request " + requestId);
	}
}
