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

	private int interfacePort;
	private int httpPort;
	private int regaPort;
	private Path interfaces;

	@Test
	void aHeatingGroupOfTheInterfacesThermostatsIsServedToRegaAndSwitchesItsMembers(@TempDir Path folder) throws Exception {
		Path interfaceLog = folder.resolve("interface.log");
		Path regaLog = folder.resolve("rega.log");
		Process bidCos = startInterface(folder, interfaceLog);
		Process rega = null;
		try {
			try (RunningServer server = startServer(folder)) {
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

	/**
	 * The groups (a BidCos and an HmIP heating group) survive a restart with their members' values, and the two
	 * thermostats of the BidCos group are linked while both are members.
	 */
	@Test
	void theGroupsKeepTheirDevicesAndMembersValuesOverARestartAndTheThermostatsAreLinkedWhileMembers(@TempDir Path folder) throws Exception {
		Path interfaceLog = folder.resolve("interface.log");
		Path regaLog = folder.resolve("rega.log");
		Process bidCos = startInterface(folder, interfaceLog);
		Process rega = null;
		try {
			String group;
			String hmipGroup;
			try (RunningServer server = startServer(folder)) {
				rega = standIn(regaLog, "stubs/ccu/CcuLogicLayerStandIn.java", "0", "http://127.0.0.1:" + regaPort, "VirtualDevices");
				await(() -> Files.readString(regaLog).contains("REGISTERED"), 60);
				server.includeDevice();
				hmipGroup = save(0, "hmip.heating.group", "Bad", RunningServer.DEVICE_ID + ":1");
				group = save(0, "HomeMatic.heating", "Wohnzimmer", THERMOSTAT_1, THERMOSTAT_2);
				String links = interfaceCall("getLinks", "<string>" + THERMOSTAT_1 + "</string>", "<int>0</int>");
				assertTrue(links.contains(THERMOSTAT_1 + ":4</value></member><member><name>RECEIVER</name><value>" + THERMOSTAT_2 + ":4")
						&& links.contains(THERMOSTAT_2 + ":4</value></member><member><name>RECEIVER</name><value>" + THERMOSTAT_1 + ":4"), links);
				assertFalse(regaCall("putParamset", group + ":1", "MASTER",
						"<struct><member><name>TEMPERATURE_COMFORT</name><value><double>22.0</double></value></member></struct>").contains("fault"));
				await(() -> Files.readString(interfaceLog).contains("CALL putParamset [" + THERMOSTAT_2 + ":0, MASTER, {TEMPERATURE_COMFORT=22.0"), 10);
			}
			try (RunningServer server = startServer(folder)) {
				// ReGa's device list is brought up to date again: the groups stay and show their members' values at once
				await(() -> Files.readString(regaLog).split("CALL listDevices").length > 2, 30);
				String regaUrl = Files.readString(regaLog).split("LISTENING ")[1].split("\\s")[0];
				assertFalse(get(regaUrl).contains("deleteDevices"), get(regaUrl));
				assertTrue(get(regaUrl + "/devices").contains(group + ":1") && get(regaUrl + "/devices").contains(hmipGroup + ":4"));
				String master = regaCall("getParamset", group + ":1", "MASTER");
				assertTrue(master.contains("<name>TEMPERATURE_COMFORT</name><value><double>22.0"), master);
				assertTrue(regaCall("getValue", group + ":1", "ACTUAL_TEMPERATURE").contains("19.5"));

				// a thermostat leaves the group: the link is gone
				save(Integer.parseInt(group.substring(3)), "HomeMatic.heating", "Wohnzimmer", THERMOSTAT_1);
				assertFalse(interfaceCall("getLinks", "<string>" + THERMOSTAT_1 + "</string>", "<int>0</int>").contains("SENDER"));
				for (String serialNumber : new String[] { group, hmipGroup }) {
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

	/** Starts the BidCos-RF interface stand-in on a free port, named by the InterfacesList.xml in folder/bidcos. */
	private Process startInterface(Path folder, Path log) throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			interfacePort = a.getLocalPort();
			httpPort = b.getLocalPort();
			regaPort = c.getLocalPort();
		}
		interfaces = Files.createDirectories(folder.resolve("bidcos"));
		Files.writeString(interfaces.resolve("InterfacesList.xml"),
				"<interfaces><ipc><name>BidCos-RF</name><url>xmlrpc://127.0.0.1:" + interfacePort + "</url></ipc></interfaces>");
		Process process = standIn(log, "stubs/bidcos/BidCosInterfaceStandIn.java", String.valueOf(interfacePort));
		try {
			await(() -> Files.readString(log).contains("LISTENING"), 60);
		} catch (AssertionError e) {
			process.destroyForcibly();
			throw e;
		}
		return process;
	}

	private RunningServer startServer(Path folder) throws Exception {
		return new RunningServer(folder, "Ccu.Http.Port=" + httpPort, "Ccu.Rega.Port=" + regaPort, "Ccu.BidCos.ConfigPath=" + interfaces);
	}

	/** Saves a new HomeMatic heating group with the members; @return its serial number */
	private String save(String name, String... members) throws Exception {
		return save(0, "HomeMatic.heating", name, members);
	}

	/** Saves the group with the id (0: a new group) with the members; @return its serial number */
	private String save(int groupId, String groupType, String name, String... members) throws Exception {
		JsonObject save = new JsonObject().put("groupId", groupId).put("groupName", name).put("groupDeviceName", name)
				.put("groupTypeId", groupType).put("isNewGroup", groupId == 0).put("forbidSingleOperation", false)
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
		List<String> params = new ArrayList<>(List.of("<string>" + address + "</string>", "<string>" + key + "</string>"));
		params.addAll(List.of(values));
		return xmlRpc(regaPort, method, params.toArray(new String[0]));
	}

	/** Calls the BidCos-RF interface (stand-in) with the XML-RPC values. */
	private String interfaceCall(String method, String... values) throws Exception {
		return xmlRpc(interfacePort, method, values);
	}

	private String xmlRpc(int port, String method, String... values) throws Exception {
		StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
		for (String value : values) {
			call.append("<param><value>").append(value).append("</value></param>");
		}
		call.append("</params></methodCall>");
		return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
				.POST(HttpRequest.BodyPublishers.ofString(call.toString())).build());
	}

	/** Each request has a client of its own: the group administration closes the connection after its answer. */
	private String send(HttpRequest request) throws Exception {
		HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1)).body();
	}
}
