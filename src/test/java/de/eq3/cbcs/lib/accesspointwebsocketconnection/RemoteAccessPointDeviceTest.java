package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A remote access point (the stand-in) joins the server as the start joins it: it gets a radio address, a pairing
 * through it is not reported as included, and the local radio module stays the default interface.
 */
class RemoteAccessPointDeviceTest {

	private static final String ACCESS_POINT_ID = "3014F711A0000A9D2C3B4A04";
	private static final String DEVICE_ID = "3014F711A0001F58A9A3B4C5";
	private static final String DEVICE_ADDRESS = "1F58A9";

	/**
	 * A remote access point extends the local system: with one joined (its SGTIN comes first in the access point map),
	 * BidCos-RPC's default interface and install mode stay the local radio module's, whose HmIP-PS pairs and switches.
	 */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void remoteAccessPointJoinsBesideTheLocalRadioModule(@TempDir Path folder) throws Exception {
		int webSocketPort = freePort();
		try (RunningServer server = new RunningServer(folder, "AccessPoint.WebSocket.Port=" + webSocketPort);
				AccessPointStandInProcess standIn = new AccessPointStandInProcess("--port", Integer.toString(webSocketPort),
						"--sgtin", ACCESS_POINT_ID)) {
			standIn.awaitLine("CONNECTED", 30);
			assertNotNull(awaitAccessPoint(server.vertx).getAddress(), "the joining access point gets a radio address");
			Object[] interfaces = (Object[]) call(server.legacyPort, "listBidcosInterfaces").getResult();
			assertEquals(1, interfaces.length);
			// The only interface is the local module's access point, not the remote one that has
			// joined.
			assertEquals(RunningServer.ACCESS_POINT_ID, ((Map<?, ?>) interfaces[0]).get("ADDRESS"), "the default interface");

			// pairing through the access point: its connection has no link partners, the inclusion is aborted
			server.command(new AccessPointCommandDTO(ACCESS_POINT_ID, "test", 1, BackendCommandType.INCLUSION_ALL).toJson());
			server.awaitNotification(n -> "ACCESS_POINT_INCLUSION_MODE_ACTIVE".equals(RunningServer.type(n)), 20);
			// The spaces are there only for reading and are removed before sending; the frame
			// carries DEVICE_ADDRESS and DEVICE_ID.
			standIn.command("send 010600F00001" + DEVICE_ADDRESS + "01" + DEVICE_ID
					+ "00010107010204 0C00 1122334455667788 99AABBCCDDEEFF00".replace(" ", ""));
			// The prefix matches both included and rejected notifications, so the test sees which
			// of the two came.
			JsonObject outcome = server.awaitNotification(n -> RunningServer.type(n).startsWith("DEVICE_INCLU"), 20);
			assertEquals("DEVICE_INCLUSION_REJECTED", RunningServer.type(outcome), "an aborted inclusion is not included");
			assertNull(server.devices().get(DEVICE_ID));

			// the install mode goes to the local radio module, whose HmIP-PS pairs and switches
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
			// Checked exceptions are wrapped, so callers and lambdas need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
