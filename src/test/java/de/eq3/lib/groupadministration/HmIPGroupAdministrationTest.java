/*
 * Sets up one in-process server for the whole class: a Vert.x instance, an access point with three
 * included devices in the shared local maps, a consumer that records device commands, and
 * CcuServices on free ports. The tests share this state and must run in their order. Test 1
 * creates the group that test 2 drives as a virtual channel under id 1. Test 3 relies on group 1
 * existing and group 99 not existing. Test 4 stores a group of another service under id 2. Run
 * alone or reordered, these tests lose what they depend on.
 */
package de.eq3.lib.groupadministration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.firmware.update.dto.DeviceTypeMapKey;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupDeviceHandler;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupService;
import de.eq3.ccu.groupdevice.service.BidCosGroupService;
import de.eq3.ccu.server.internal.CcuServices;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * An HmIP heating group made through the group administration's commands (the worker that answers the
 * RouteHandlers), persisted over "Group.Persistence.Command" and served to ReGa as a virtual device.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HmIPGroupAdministrationTest {

	/**
	 * Each id is registered in start with its own type id and address. WTH_ID and WTH2_ID share
	 * one type.
	 */
	private static final String WTH_ID = "3014F711A000000000000001";
	private static final String TRV_ID = "3014F711A000000000000002";
	/** A second wall-mounted thermostat: one too many, the heating group allows one. */
	private static final String WTH2_ID = "3014F711A000000000000003";

	/**
	 * The fields are static because JUnit makes a new instance for each test method, while the
	 * server set up in start must outlive all of them.
	 */
	private static Vertx vertx;
	private static Path home;
	private static CcuServices services;
	private static int regaPort;
	private static int httpPort;
	/**
	 * Written on the consumer's thread and read on the test thread, hence the copy-on-write list.
	 * Test 2 clears it before the commands it waits for.
	 */
	private static final List<JsonObject> deviceCommands = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		home = Files.createTempDirectory("ccu-groups");
		Properties properties = new Properties();
		properties.setProperty("Persistence.Home", home.toString());
		// Both sockets bind port 0 to get free ports and are closed again before the services bind
		// them.
		try (ServerSocket rega = new ServerSocket(0); ServerSocket http = new ServerSocket(0)) {
			regaPort = rega.getLocalPort();
			httpPort = http.getLocalPort();
		}
		properties.setProperty("Ccu.Rega.Port", String.valueOf(regaPort));
		properties.setProperty("Ccu.Http.Port", String.valueOf(httpPort));
		// Set before CcuServices.start, so the Rega and HTTP servers listen on the ports the tests
		// call.
		ServiceProperties.init(properties);
		vertx = Vertx.vertx();
		// The device types must be loaded first, because addDevice looks them up in the shared
		// device-type map.
		ShareableDeviceTypeList.loadDeviceTypes(vertx, null);
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint("3014F711A000000000ACCE55");
		accessPoint.setAddress("ABCDEF");
		addDevice(accessPoint, WTH_ID, 0x0129, "000001");
		addDevice(accessPoint, TRV_ID, 0x010D, "000002");
		addDevice(accessPoint, WTH2_ID, 0x0129, "000003");
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(accessPoint.getID(), accessPoint);
		// Records every command sent to devices, so test 2 can check which members were addressed.
		vertx.eventBus().<JsonObject>consumer("backend.command.hmip", message -> deviceCommands.add(message.body()));
		services = CcuServices.start(vertx);
		// Blocks up to 10 s for each server, so no test races the start-up; a timeout fails start.
		services.getRegaServer().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		services.getHttpServer().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	private static void addDevice(ShareableHMIPAccessPoint accessPoint, String id, int typeId, String address) {
		// Looks up the type under key (1, typeId) and version 16777215. A missing key makes get
		// return null, and the chained call then throws a NullPointerException.
		DeviceType type = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, typeId)).getDeviceTypeByVersion(16777215);
		ShareableHMIPDevice device = new ShareableHMIPDevice(id, (HMIPDeviceDescription) type.getDeviceDescription(), address, type);
		// Marked INCLUDED and linked both ways with the access point before it is stored under its
		// id.
		device.setInclusionState(InclusionState.INCLUDED);
		device.setAccessPoint(accessPoint);
		accessPoint.addDevice(device);
		vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(id, device);
	}

	@AfterAll
	static void stop() throws Exception {
		// Closing Vert.x also stops the servers CcuServices started on it.
		vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	/**
	 * Sends the COMMAND/SID/BODY envelope straight to the worker the HTTP routes use, skipping
	 * HTTP. The reply is the raw answer string: usually JSON, but for CONFIGURE_DEVICES of an
	 * unknown group it is empty.
	 */
	private static String command(int command, String body) throws Exception {
		JsonObject request = new JsonObject().put("COMMAND", command).put("SID", "session").put("BODY", body);
		return vertx.eventBus().<String>request(CcuServices.GROUP_ADMINISTRATION_WORKER, request).toCompletionStage().toCompletableFuture()
				.get(20, TimeUnit.SECONDS).body();
	}

	/** Calls the virtual devices' XML-RPC interface as ReGa does and returns the methodResponse. */
	private static String xmlRpc(String method, String... params) throws Exception {
		// Each param is pasted in as ready XML-RPC value content, such as <string>…</string> or
		// <double>22.5</double>, with no escaping.
		StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
		for (String param : params) {
			call.append("<param><value>").append(param).append("</value></param>");
		}
		call.append("</params></methodCall>");
		return Http.post(regaPort, "/", call.toString());
	}

	private static String member(String deviceId) {
		// Members are named by the channel address built from the device id and channel 1.
		return DeviceUtil.getChannelAddress(deviceId, 1);
	}

	@Test
	@Order(1)
	void aHeatingGroupWithMembersIsStoredAndReadBackByANewService() throws Exception {
		// The answer's content is itself JSON text, hence the double parse.
		JsonObject page = new JsonObject(new JsonObject(command(CcuServices.COMMAND_CREATE, "{}")).getString("content"));
		assertEquals("hmip.heating.group", page.getJsonObject("group").getString("groupTypeId"));
		String assignable = page.getJsonArray("assignableGroupMembers").encode();
		assertTrue(assignable.contains(member(WTH_ID)) && assignable.contains(member(TRV_ID)), assignable);

		JsonObject save = new JsonObject().put("groupId", 0).put("groupName", "Wohnzimmer").put("groupDeviceName", "Heizung Wohnzimmer")
				.put("groupTypeId", "hmip.heating.group").put("isNewGroup", true).put("forbidSingleOperation", false)
				.put("assignedDevicesIds", new JsonArray().add(member(WTH_ID)).add(member(TRV_ID)).add(member(WTH2_ID)).encode());
		JsonObject saved = new JsonObject(command(CcuServices.COMMAND_SAVE, save.encode()));
		assertTrue(saved.getBoolean("isValid"), saved.encode());
		int groupId = Integer.parseInt(saved.getString("content"));

		Path file = home.resolve("groups.json");
		JsonObject stored = null;
		// Persistence is asynchronous, so this polls the file every 50 ms, up to 5 s, until the
		// entry under the group's serial number has its members.
		for (int i = 0; i < 100 && (stored == null || !stored.containsKey("group.members")); i++) {
			Thread.sleep(50);
			stored = Files.exists(file) ? new JsonObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
					.getJsonObject(GroupAdministrationService.getGroupSerialNumber(groupId)) : null;
		}
		assertNotNull(stored);
		assertEquals(2, stored.getJsonArray("group.members").size());

		HmIPGroupDeviceHandler handler = services.getHmIPGroupDeviceHandler();
		// A fresh service with the running handler's providers must find the group by id, with its
		// name, its GROUP_DEVICE_NAME property and both member types intact.
		GroupAdministrationService newService = new GroupAdministrationService();
		newService.init(vertx);
		newService.registerGroupService(new HmIPGroupService(handler.getGroupTypeProvider(), handler.getGroupMemberProvider(),
				handler.getGroupPropagationService())).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		IGroup group = newService.getGroup(groupId);
		assertNotNull(group);
		assertEquals("Wohnzimmer", group.getName());
		assertEquals("Heizung Wohnzimmer", group.getProperties().get("GROUP_DEVICE_NAME"));
		List<String> members = new ArrayList<>();
		for (GroupMember groupMember : group.getGroupMembers()) {
			members.add(groupMember.getId() + " " + groupMember.getGroupMemberType().getId());
		}
		assertTrue(members.contains(member(WTH_ID) + " WALLMOUNTED_THERMOSTAT"), members.toString());
		assertTrue(members.contains(member(TRV_ID) + " RADIATOR_THERMOSTAT"), members.toString());
	}

	@Test
	@Order(2)
	void theVirtualGroupDeviceAnswersGetParamsetAndSetValueAndAggregatesTheMembersValues() throws Exception {
		VirtualDeviceHandlerRega rega = services.getVirtualDeviceHandlerRega();
		// Depends on test 1's group having id 1.
		String channel = GroupAdministrationService.getGroupSerialNumber(1) + ":1";
		List<String> addresses = new ArrayList<>();
		for (DeviceDescription description : rega.listDevices()) {
			addresses.add(description.getAddress());
		}
		assertTrue(addresses.contains(channel), addresses.toString());
		assertTrue(rega.getParamset(channel, "VALUES").containsKey("SET_POINT_TEMPERATURE"));

		// Cleared so that the wait below counts only commands caused by this setValue.
		deviceCommands.clear();
		String answer = xmlRpc("setValue", "<string>" + channel + "</string>", "<string>SET_POINT_TEMPERATURE</string>", "<double>22.5</double>");
		assertFalse(answer.contains("fault"), answer);
		// The group's own value is read back as soon as setValue returns. The member commands are
		// awaited separately below.
		assertEquals(22.5, ((Number) rega.getValue(channel, "SET_POINT_TEMPERATURE")).doubleValue());
		answer = xmlRpc("getParamset", "<string>" + channel + "</string>", "<string>VALUES</string>");
		assertTrue(answer.contains("<name>SET_POINT_TEMPERATURE</name><value><double>22.5"), answer);
		// Waits up to 5 s for at least two commands, one per member. The checks below look for one
		// command to each device.
		for (int i = 0; i < 100 && deviceCommands.size() < 2; i++) {
			Thread.sleep(50);
		}
		Map<String, Object> values = new HashMap<>();
		values.put("ACTUAL_TEMPERATURE", 19.5);
		// Only the WTH member reports. The loop waits up to 5 s for the group channel to show that
		// 19.5.
		vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO("3014F711A000000000ACCE55", WTH_ID, 1, "event", 1,
				BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, values).toJson());
		for (int i = 0; i < 100 && !Double.valueOf(19.5).equals(rega.getValue(channel, "ACTUAL_TEMPERATURE")); i++) {
			Thread.sleep(50);
		}
		assertEquals(19.5, ((Number) rega.getValue(channel, "ACTUAL_TEMPERATURE")).doubleValue());

		List<String> devices = new ArrayList<>();
		for (JsonObject command : deviceCommands) {
			devices.add(command.encode());
		}
		assertTrue(devices.stream().anyMatch(c -> c.contains(WTH_ID) && c.contains("SET_POINT_TEMPERATURE")), devices.toString());
		assertTrue(devices.stream().anyMatch(c -> c.contains(TRV_ID) && c.contains("SET_POINT_TEMPERATURE")), devices.toString());
	}

	@Test
	@Order(3)
	void anUnknownGroupGivesTheErrorAnswer() throws Exception {
		// Group 99 does not exist: the worker and the HTTP route both answer isValid false, and
		// CONFIGURE_DEVICES for INT0000099 answers an empty string. For group 1, the dialog lists
		// both members.
		JsonObject answer = new JsonObject(command(CcuServices.COMMAND_DELETE, "{\"groupId\":99}"));
		assertFalse(answer.getBoolean("isValid"), answer.encode());
		answer = new JsonObject(Http.post(httpPort, "/group/delete?sid=session", "{\"groupId\":99}"));
		assertFalse(answer.getBoolean("isValid"), answer.encode());
		assertEquals("", command(CcuServices.COMMAND_CONFIGURE_DEVICES, "{\"virtualDeviceSerialNumber\":\"INT0000099\"}"));
		String dialog = command(CcuServices.COMMAND_CONFIGURE_DEVICES, "{\"virtualDeviceSerialNumber\":\"INT0000001\"}");
		assertTrue(dialog.contains(member(WTH_ID)) && dialog.contains(member(TRV_ID)), dialog);
	}

	/** A stored group of a service that is not running (BidCos groups without their interfaces) keeps its id. */
	@Test
	@Order(4)
	void aNewGroupTakesNoIdOfAStoredGroupOfAnotherService() throws Exception {
		// Id 2 is written straight through the persistence address as a group of the BidCos
		// service. The new service below registers only an HmIP group service.
		String bidCosGroup = GroupAdministrationService.getGroupSerialNumber(2);
		vertx.eventBus().request(GroupAdministrationService.PERSISTENCE_ADDRESS, new JsonObject().put("command", "write").put("group.id", bidCosGroup)
				.put("group.service", BidCosGroupService.BIDCOS_GROUP_SERVICE_ID).put("group.type", "HomeMatic.heating"))
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);

		HmIPGroupDeviceHandler handler = services.getHmIPGroupDeviceHandler();
		GroupAdministrationService newService = new GroupAdministrationService();
		newService.init(vertx);
		newService.registerGroupService(new HmIPGroupService(handler.getGroupTypeProvider(), handler.getGroupMemberProvider(),
				handler.getGroupPropagationService())).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		// Numbering must skip the stored id 2. The read below shows the stored record still
		// belongs to the BidCos service.
		IGroup created = newService.createGroup(newService.getAllGroupTypes().get(0), new HashMap<>());
		assertNotEquals(2, created.getId());

		JsonObject stored = vertx.eventBus().<JsonObject>request(GroupAdministrationService.PERSISTENCE_ADDRESS,
				new JsonObject().put("command", "read").put("group.id", bidCosGroup)).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS).body();
		assertEquals(BidCosGroupService.BIDCOS_GROUP_SERVICE_ID, stored.getString("group.service"));
	}

	/** Posts a request with Vert.x's HTTP client. */
	private static final class Http {

		/**
		 * Makes a new client per call, decodes the body as ISO-8859-1 and waits up to 20 s for it.
		 */
		static String post(int port, String uri, String body) throws Exception {
			return vertx.createHttpClient().request(HttpMethod.POST, port, "localhost", uri)
					.compose(request -> request.send(body))
					.compose(response -> response.body()).map(buffer -> buffer.toString(StandardCharsets.ISO_8859_1))
					.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
		}
	}
}
