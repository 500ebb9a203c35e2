package de.eq3.ccu.server.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.lib.groupadministration.GroupAdministrationService;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A HomeMatic heating group of the BidCos-RF interface stand-in's two HM-CC-RT-DN thermostats, made over the group
 * administration's HTTP API of the started server and served to the CCU logic layer stand-in (ReGa) as a virtual
 * device.
 */
class BidCosGroupsTest {

	private static final String THERMOSTAT_1 = "NEQ1234501";
	private static final String THERMOSTAT_2 = "NEQ1234502";

	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private int httpPort;
	private int regaPort;

	@Test
	void aHeatingGroupOfTheInterfacesThermostatsIsServedToRegaAndSwitchesItsMembers(@TempDir Path folder) throws Exception {
		int interfacePort;
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			interfacePort = a.getLocalPort();
			httpPort = b.getLocalPort();
			regaPort = c.getLocalPort();
		}
		Path interfaces = Files.createDirectories(folder.resolve("bidcos"));
		Files.writeString(interfaces.resolve("InterfacesList.xml"),
				"<interfaces><ipc><name>BidCos-RF</name><url>xmlrpc://127.0.0.1:" + interfacePort + "</url></ipc></interfaces>");
		Path interfaceLog = folder.resolve("interface.log");
		Path regaLog = folder.resolve("rega.log");
		Process bidCos = standIn(interfaceLog, "stubs/bidcos/BidCosInterfaceStandIn.java", String.valueOf(interfacePort));
		Process rega = null;
		try {
			await(() -> Files.readString(interfaceLog).contains("LISTENING"), 60);
			try (RunningServer server = new RunningServer(folder, "Ccu.Http.Port=" + httpPort, "Ccu.Rega.Port=" + regaPort,
					"Ccu.BidCos.ConfigPath=" + interfaces)) {
				rega = standIn(regaLog, "stubs/ccu/CcuLogicLayerStandIn.java", "0", "http://127.0.0.1:" + regaPort, "VirtualDevices");
				await(() -> Files.readString(regaLog).contains("REGISTERED"), 60);
				await(() -> Files.readString(interfaceLog).contains("CALL init"), 20);

				String page = new JsonObject(post("create", "")).getString("content");
				assertTrue(page.contains("HomeMatic.heating"), page);
				JsonObject suitable = new JsonObject(post("suitableGroupMembers", "{\"groupTypeId\":\"HomeMatic.heating\"}"));
				String assignable = suitable.getJsonArray("assignableGroupMembers").encode();
				assertTrue(assignable.contains(THERMOSTAT_1) && assignable.contains(THERMOSTAT_2), assignable);
				String group = save("Wohnzimmer", THERMOSTAT_1, THERMOSTAT_2);
				String channel = group + ":1";
				String regaUrl = Files.readString(regaLog).split("LISTENING ")[1].split("\\s")[0];
				await(() -> get(regaUrl + "/devices").contains(channel), 10);

				// ReGa sets the group's temperature: both thermostats take it
				assertFalse(regaCall("setValue", channel, "SET_TEMPERATURE", "<double>22.5</double>").contains("fault"));
				await(() -> Files.readString(interfaceLog).contains("EVENT " + THERMOSTAT_1 + ":4 SET_TEMPERATURE 22.5")
						&& Files.readString(interfaceLog).contains("EVENT " + THERMOSTAT_2 + ":4 SET_TEMPERATURE 22.5"), 10);
				String unknown = regaCall("setValue", channel, "NO_SUCH_VALUE", "<double>1.0</double>");
				assertTrue(unknown.contains("<int>-5</int>") || unknown.contains("<i4>-5</i4>"), unknown);

				// a thermostat measures the room: the group's value and ReGa's event follow
				try (OutputStream console = bidCos.getOutputStream()) {
					console.write(("actual " + THERMOSTAT_2 + " 18.5\n").getBytes(StandardCharsets.UTF_8));
				}
				await(() -> regaCall("getValue", channel, "ACTUAL_TEMPERATURE").contains("18.5"), 10);
				await(() -> get(regaUrl).contains("CALL event [VirtualDevices, " + channel + ", ACTUAL_TEMPERATURE, 18.5]"), 10);

				// a thermostat of the first group is refused for a second one
				String second = save("Bad", THERMOSTAT_1);
				assertEquals("[]", new JsonArray(post("assignedGroupMembers", "{\"groupSN\":\"" + second + "\"}")).encode());
				suitable = new JsonObject(post("suitableGroupMembers", "{\"groupTypeId\":\"HomeMatic.heating\"}"));
				assertTrue(suitable.getJsonArray("assignableGroupMembers").isEmpty(), suitable.encode());

				// the groups leave the shared group administration as they came
				for (String serialNumber : new String[] { group, second }) {
					assertTrue(new JsonObject(post("delete", "{\"groupId\":" + Integer.parseInt(serialNumber.substring(3)) + "}")).getBoolean("isValid"));
				}
			}
		} finally {
			bidCos.destroyForcibly();
			if (rega != null) {
				rega.destroyForcibly();
			}
		}
	}

	/** Saves a new HomeMatic heating group with the members; @return its serial number */
	private String save(String name, String... members) throws Exception {
		JsonObject save = new JsonObject().put("groupId", 0).put("groupName", name).put("groupDeviceName", name)
				.put("groupTypeId", "HomeMatic.heating").put("isNewGroup", true).put("forbidSingleOperation", false)
				.put("assignedDevicesIds", new JsonArray(List.of((Object[]) members)).encode());
		JsonObject saved = new JsonObject(post("save", save.encode()));
		assertTrue(saved.getBoolean("isValid"), saved.encode());
		return GroupAdministrationService.getGroupSerialNumber(Integer.parseInt(saved.getString("content")));
	}

	private static Process standIn(Path log, String file, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), file));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	private static void await(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		while (!condition.call()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("not within " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}

	private String post(String command, String body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/group/" + command + "?sid=session"))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build());
	}

	private String get(String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).GET().build());
	}

	/** Calls the virtual devices' XML-RPC interface as ReGa does: the address and key, then the XML-RPC values. */
	private String regaCall(String method, String address, String key, String... values) throws Exception {
		StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
		call.append("<param><value><string>").append(address).append("</string></value></param>");
		call.append("<param><value><string>").append(key).append("</string></value></param>");
		for (String value : values) {
			call.append("<param><value>").append(value).append("</value></param>");
		}
		call.append("</params></methodCall>");
		return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + regaPort + "/"))
				.POST(HttpRequest.BodyPublishers.ofString(call.toString())).build());
	}

	private String send(HttpRequest request) throws Exception {
		return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
	}
}
