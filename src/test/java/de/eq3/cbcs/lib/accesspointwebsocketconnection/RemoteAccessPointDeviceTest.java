package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.local.internal.LocalServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.vertx.manager.management.VertxManager;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote access point (the stand-in) joins the server as the start joins it: it gets a radio address, a pairing
 * through it is not reported as included, a setValue over BidCos-RPC for a device behind it reaches the stand-in as a
 * frame and the device's status completes the call, and after a restart BidCos-RPC still answers.
 */
class RemoteAccessPointDeviceTest {

	private static final String ACCESS_POINT_ID = "3014F711A0000A9D2C3B4A04";
	private static final String DEVICE_ID = "3014F711A0001F58A9A3B4C5";
	private static final String DEVICE_ADDRESS = "1F58A9";

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void deviceBehindRemoteAccessPointIsSwitchedAndKnownAfterRestart(@TempDir Path folder) throws Exception {
		int webSocketPort = freePort();
		int legacyPort = freePort();
		Path keys = folder.resolve("device.keys");
		Files.writeString(keys, DEVICE_ID + "=00112233445566778899AABBCCDDEEFF\n");
		try (RadioModuleStandInProcess radio = new RadioModuleStandInProcess()) {
			Path settings = folder.resolve("hmipserver.properties");
			Files.writeString(settings, "Persistence.Home=" + folder.resolve("persistence") + "\nKeyServer.Mode=LOCAL\n"
					+ "KeyServer.Local.KeyFile=" + keys + "\nNetwork.Key=00112233445566778899AABBCCDDEEFF\n"
					+ "Adapter.1.Type=HMIP_CCU2\nAdapter.1.Port=" + radio.serverPort() + "\nAdapter.1.Address=2A1B3C\n"
					+ "Legacy.Port=" + legacyPort + "\nAccessPoint.WebSocket.Port=" + webSocketPort + "\n");
			ServiceProperties.init(settings.toString());

			VertxManager server = LocalServer.start();
			try (AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(webSocketPort),
					"--sgtin", ACCESS_POINT_ID)) {
				Vertx vertx = server.getVertxInstance();
				BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
				vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
				standIn.awaitLine("CONNECTED", 30);
				ShareableHMIPAccessPoint accessPoint = awaitAccessPoint(vertx);
				assertNotNull(accessPoint.getAddress(), "the joining access point gets a radio address");

				// pairing through the access point: its connection has no link partners, the inclusion is aborted
				vertx.eventBus().send("backend.command.hmip",
						new AccessPointCommandDTO(ACCESS_POINT_ID, "test", 1, BackendCommandType.INCLUSION_ALL).toJson());
				awaitNotification(notifications, "ACCESS_POINT_INCLUSION_MODE_ACTIVE");
				standIn.command("send 010600F00001" + DEVICE_ADDRESS + "01" + DEVICE_ID
						+ "00010107010204 0C00 1122334455667788 99AABBCCDDEEFF00".replace(" ", ""));
				awaitNotification(notifications, "DEVICE_INCLUSION_REJECTED");
				assertNull(vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").get(DEVICE_ID));

				addIncludedDevice(vertx, accessPoint);
				CompletableFuture<RpcResponse> setValue = CompletableFuture.supplyAsync(() -> call(legacyPort, "setValue",
						"<string>" + DEVICE_ID + ":3</string>", "<string>STATE</string>", "<boolean>1</boolean>"));
				String command = standIn.awaitLine("TX", 20).substring(3);
				assertEquals(DEVICE_ADDRESS + accessPoint.getAddress(), command.substring(6, 18), "destination and source");
				// the device's status (level 200 on channel 3) answers the command's application sequence
				String sequence = command.substring(36, 38);
				standIn.command("send 000640" + accessPoint.getAddress() + DEVICE_ADDRESS + "000000010000000005" + sequence
						+ "203E0203C8");
				RpcResponse response = setValue.get(30, TimeUnit.SECONDS);
				assertTrue(response.isSuccess(), () -> String.valueOf(response.getErrorCause()));
			} finally {
				server.shutdown();
			}

			ServiceProperties.init(settings.toString());
			VertxManager restarted = LocalServer.start();
			try {
				RpcResponse description = call(legacyPort, "getDeviceDescription", "<string>" + DEVICE_ID + "</string>");
				assertTrue(description.isSuccess(), () -> String.valueOf(description.getErrorCause()));
			} finally {
				restarted.shutdown();
			}
		}
	}

	/**
	 * A remote access point extends the local system: with one joined (its SGTIN comes first in the access point map),
	 * BidCos-RPC's default interface and install mode stay the local radio module's, whose HmIP-PS pairs and switches.
	 */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void localRadioModuleStaysTheDefaultInterface(@TempDir Path folder) throws Exception {
		int webSocketPort = freePort();
		try (RunningServer server = new RunningServer(folder, "AccessPoint.WebSocket.Port=" + webSocketPort);
				AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(webSocketPort),
						"--sgtin", ACCESS_POINT_ID)) {
			standIn.awaitLine("CONNECTED", 30);
			awaitAccessPoint(server.vertx);
			Object[] interfaces = (Object[]) call(server.legacyPort, "listBidcosInterfaces").getResult();
			assertEquals(1, interfaces.length);
			assertEquals(RunningServer.ACCESS_POINT_ID, ((Map<?, ?>) interfaces[0]).get("ADDRESS"), "the default interface");

			assertTrue(call(server.legacyPort, "setInstallMode", "<boolean>1</boolean>", "<i4>60</i4>", "<string></string>").isSuccess());
			server.radio.command("include");
			server.awaitNotification(n -> "DEVICE_INCLUDED".equals(RunningServer.type(n)), 30);
			RpcResponse setValue = call(server.legacyPort, "setValue", "<string>" + DEVICE_ID + ":3</string>",
					"<string>STATE</string>", "<boolean>1</boolean>");
			assertTrue(setValue.isSuccess(), () -> String.valueOf(setValue.getErrorCause()));
			server.radio.awaitLine("DEVICE channel 3 level 200", 10);
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	private static ShareableHMIPAccessPoint awaitAccessPoint(Vertx vertx) throws InterruptedException {
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		for (int i = 0; i < 100 && accessPoints.get(ACCESS_POINT_ID) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(accessPoints.get(ACCESS_POINT_ID), "the remote access point joined the server");
		return accessPoints.get(ACCESS_POINT_ID);
	}

	/** The HmIP-PS behind the access point, included and persisted as a pairing would leave it. */
	private static void addIncludedDevice(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
		DeviceType switchActuator = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, 0x0107)).getDeviceTypeByVersion(0x010204);
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, (HMIPDeviceDescription) switchActuator.getDeviceDescription(),
				DEVICE_ADDRESS, switchActuator);
		device.setInclusionState(InclusionState.INCLUDED);
		device.setAccessPoint(accessPoint);
		accessPoint.addDevice(device);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE_ID, device);
		vertx.eventBus().request("persistence.hmip",
				new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE, DEVICE_ID).toJson());
	}

	private static void awaitNotification(BlockingQueue<JsonObject> notifications, String type) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
		while (System.nanoTime() < end) {
			JsonObject notification = notifications.poll(100, TimeUnit.MILLISECONDS);
			if (notification != null) {
				BaseNotificationDTO dto = new BaseNotificationDTO();
				dto.init(notification);
				assertTrue(!"DEVICE_INCLUDED".equals(dto.getNotificationType().name()), "an aborted inclusion is not included");
				if (type.equals(dto.getNotificationType().name())) {
					return;
				}
			}
		}
		throw new AssertionError("no " + type + " notification");
	}

	/** Calls the BidCos-RPC method with the given XML-RPC values. */
	private static RpcResponse call(int port, String method, String... params) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
		for (String param : params) {
			xml.append("<param><value>").append(param).append("</value></param>");
		}
		xml.append("</params></methodCall>");
		try {
			HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/RPC2"))
					.POST(HttpRequest.BodyPublishers.ofString(xml.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
			return new XmlRpcParser(new ByteArrayInputStream(response.body()), null).parseMethodResponse();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
