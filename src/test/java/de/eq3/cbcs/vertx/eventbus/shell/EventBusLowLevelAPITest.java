/*
 * Starts a local server against a radio module process and drives EventBusLowLevelAPI's commands
 * end to end. Each command carries a fresh request id. A consumer on the notification address
 * decodes every answer into a queue, and awaitAnswer picks out the answer with that id. The steps
 * must run in order, because every later request uses the access point id found by the first one.
 * The server is shut down in finally, so a failed assertion does not leave it running.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.server.local.internal.LocalServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.BackendNotificationLogWriter;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.vertx.manager.management.VertxManager;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command shell's low level API on the running server: its commands, called as the shell calls them, reach the
 * BackendCommandHandler on "backend.command.hmip" and their answers come back on "backend.notification.hmip".
 */
class EventBusLowLevelAPITest {

	/** the stand-in's simulated switch actuator, not included */
	private static final String DEVICE_SGTIN = "3014F711A0001F58A9A3B4C5";

	/**
	 * Filled on the Vert.x consumer's thread and drained by the test thread, so a blocking queue
	 * hands the notifications across. awaitAnswer takes out and drops any notification that
	 * carries a different request id.
	 */
	private final BlockingQueue<INotificationDTO> notifications = new LinkedBlockingQueue<>();

	@Test
	void commandsReachTheBackendCommandHandlerAndAreAnswered(@TempDir Path folder) throws Exception {
		try (RadioModuleStandInProcess radio = new RadioModuleStandInProcess()) {
			Path settings = folder.resolve("hmipserver.properties");
			try (Writer writer = Files.newBufferedWriter(settings)) {
				// Persistence goes into the temp folder and the adapter points at the radio
				// process's port. The two other listening ports come from freePort, so they do not
				// collide with ports already in use.
				writer.write("Persistence.Home=" + folder.resolve("persistence") + "\n");
				writer.write("KeyServer.Mode=LOCAL\n");
				writer.write("Adapter.1.Type=HMIP_CCU2\n");
				writer.write("Adapter.1.Port=" + radio.serverPort() + "\n");
				writer.write("Adapter.1.Address=2A1B3C\n");
				writer.write("Legacy.Port=" + freePort() + "\n");
				writer.write("AccessPoint.WebSocket.Port=" + freePort() + "\n");
			}
			// Initialised before LocalServer.start, so the server is started with this file's
			// settings.
			ServiceProperties.init(settings.toString());

			VertxManager vertxManager = LocalServer.start();
			try {
				Vertx vertx = vertxManager.getVertxInstance();
				// Waits up to 100 × 100 ms = 10 s for connector.open in the shared local map. If
				// it never appears, the loop just ends and the commands are sent anyway, so the
				// timeout shows up as a failing awaitAnswer.
				for (int i = 0; i < 100 && !vertx.sharedData().getLocalMap("deployment.conditions").keySet().contains("connector.open"); i++) {
					Thread.sleep(100);
				}
				// decoded as the shell decodes them
				vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> {
					// Decoded twice: first into a BaseNotificationDTO only to learn its type, then
					// into the DTO that type yields. This is why the casts below to
					// AccessPointListNotificationDTO and AccessPointDevicesNotificationDTO hold.
					INotificationDTO notification = new BaseNotificationDTO();
					notification.init(message.body());
					notification = notification.getNotificationType().getNotificationDTO();
					notification.init(message.body());
					notifications.add(notification);
				});
				EventBusLowLevelAPI api = new EventBusLowLevelAPI(vertx);

				// lap: the stand-in's radio module is the access point
				int requestId = EventBusLowLevelAPI.nextRequestID();
				api.getAllAccessPoints(requestId);
				INotificationDTO answer = awaitAnswer(requestId, BackendNotificationType.RESPONSE_ACCESSPOINT_LIST);
				assertEquals(1, ((AccessPointListNotificationDTO) answer).getAccessPointDTOs().size());
				String accessPointId = ((AccessPointListNotificationDTO) answer).getAccessPointDTOs().get(0).getAccessPointId();
				assertEquals(24, accessPointId.length());
				assertTrue(new BackendNotificationLogWriter(true).getText(answer).contains("id:" + accessPointId));

				// ldev: no device included yet
				requestId = EventBusLowLevelAPI.nextRequestID();
				api.getAllDevices(accessPointId, requestId);
				answer = awaitAnswer(requestId, BackendNotificationType.RESPONSE_DEVICE_LIST);
				assertTrue(((AccessPointDevicesNotificationDTO) answer).getDeviceDTOs().isEmpty());

				// incall and stop: the access point's inclusion mode is switched
				requestId = EventBusLowLevelAPI.nextRequestID();
				api.enableInclusionModeAllDevices(accessPointId, requestId);
				awaitAnswer(requestId, BackendNotificationType.RESPONSE_ACK);
				requestId = EventBusLowLevelAPI.nextRequestID();
				api.stopInclusionMode(accessPointId, requestId);
				awaitAnswer(requestId, BackendNotificationType.RESPONSE_ACK);

				// valget: a device that is not included, an access point that is not known
				requestId = EventBusLowLevelAPI.nextRequestID();
				// DEVICE_SGTIN was never included, so the known access point answers
				// UNKNOWN_DEVICE. The made-up access point id below answers UNKNOWN_ACCESS_POINT.
				api.getValue(accessPointId, DEVICE_SGTIN, 1, requestId);
				awaitAnswer(requestId, BackendNotificationType.UNKNOWN_DEVICE);
				requestId = EventBusLowLevelAPI.nextRequestID();
				api.getValue("3014F711A000000000000000", DEVICE_SGTIN, 1, requestId);
				awaitAnswer(requestId, BackendNotificationType.UNKNOWN_ACCESS_POINT);
			} finally {
				vertxManager.shutdown();
			}
		}
	}

	/**
	 * Polls in 100 ms steps for up to 10 s. The first notification with the id must have the
	 * expected type, otherwise the test fails at once instead of waiting on. If nothing matches in
	 * time, an AssertionError names the request and the type.
	 */
	private INotificationDTO awaitAnswer(int requestId, BackendNotificationType expectedType) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (System.nanoTime() < end) {
			INotificationDTO notification = notifications.poll(100, TimeUnit.MILLISECONDS);
			if (notification != null && notification.getRequestId() == requestId) {
				assertEquals(expectedType, notification.getNotificationType());
				return notification;
			}
		}
		throw new AssertionError("no answer to request " + requestId + " (expected " + expectedType + ")");
	}

	/**
	 * Binding port 0 lets the OS pick a free port; the socket is then closed, so the port is only
	 * likely to stay free until the server binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
