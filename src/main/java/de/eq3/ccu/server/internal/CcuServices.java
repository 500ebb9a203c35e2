package de.eq3.ccu.server.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.internal.BasicAPIHttpVertxHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.RpcMethodDispatcher;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.groupadministration.http.service.GroupAdministrationController;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupDeviceHandler;
import de.eq3.ccu.groupdevice.hmip.service.HmIPGroupService;
import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.measurement.http.service.MeasurementController;
import de.eq3.ccu.virtualdevice.service.IRegaConfiguration;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.rega.BackendCommand;
import de.eq3.ccu.virtualdevice.service.internal.rega.IRegaServer;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.ccu.virtualdevice.service.internal.rega.vertx.ShareableRegaClient;
import de.eq3.lib.groupadministration.GroupAdministrationService;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.ext.web.Router;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Starts the CCU services of this server: the persistence of the groups ("Group.Persistence.Command"), the
 * virtual devices towards ReGa and their callbacks, the HmIP group service, the BidCos group service (BidCosGroups),
 * and the WebUI's group administration and the measurement's diagrams over HTTP (RouteHandler routes answered by workers
 * on the event bus). ReGa's device lists are brought up to date once both group services have loaded their groups.
 * <p>
 * Settings: Persistence.Home (the groups are kept in groups.json there), Ccu.Http.Port (the group
 * administration's HTTP port, 0 for none), Ccu.Rega.Port (the XML-RPC port of the virtual devices for ReGa, 0
 * for none), Ccu.Rega.HandlerFile (the ReGa callbacks registered with init),
 * Ccu.Rega.Debug and Ccu.Rega.Ip (ReGa on another host).
 */
public final class CcuServices {

	public static final String GROUP_ADMINISTRATION_WORKER = "ccu.groupadministration.worker";

	public static final String MEASUREMENT_WORKER = "ccu.measurement.worker";

	/** The event bus address of the XML-RPC requests of ReGa on the virtual devices' interface. */
	public static final String REGA_API = "ccu.rega.api";

	public static final int COMMAND_LIST = 1;
	public static final int COMMAND_CREATE = 2;
	public static final int COMMAND_EDIT = 3;
	public static final int COMMAND_SAVE = 4;
	public static final int COMMAND_DELETE = 5;
	public static final int COMMAND_ADD_DEVICE = 6;
	public static final int COMMAND_SUITABLE_GROUP_MEMBERS = 7;
	public static final int COMMAND_ASSIGNED_GROUP_MEMBERS = 8;
	public static final int COMMAND_CREATE_GROUP_WITH_GROUP_MEMBER = 9;
	public static final int COMMAND_LIST_POSSIBLE_GROUPS = 10;
	public static final int COMMAND_CONFIGURE_DEVICES = 11;
	public static final int COMMAND_CHECK_GROUP_ASSIGNMENT = 12;

	public static final int COMMAND_LIST_DIAGRAMS = 1;
	public static final int COMMAND_DIAGRAM = 2;

	/** The HTTP path of each command, by command number. */
	private static final String[] PATHS = { null, "list", "create", "edit", "save", "delete", "addDevice", "suitableGroupMembers",
			"assignedGroupMembers", "createGroupWithGroupMember", "listPossibleGroups", "configureDevices", "checkGroupAssignment" };

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CcuServices.class);

	private final VirtualDeviceHolder virtualDeviceHolder;
	private final VirtualDeviceHandlerRega virtualDeviceHandlerRega;
	private final HmIPGroupDeviceHandler hmipGroupDeviceHandler;
	private final Future<HttpServer> httpServer;
	private final Future<HttpServer> regaServer;
	private final Future<Void> hmipGroups;

	private CcuServices(Vertx vertx) {
		String persistenceHome = ServiceProperties.get("Persistence.Home", "data/persistence");
		vertx.eventBus().consumer(GroupAdministrationService.PERSISTENCE_ADDRESS, new GroupPersistenceHandler(new File(persistenceHome, "groups.json")));

		virtualDeviceHolder = new VirtualDeviceHolder();
		virtualDeviceHandlerRega = new VirtualDeviceHandlerRega(new RegaConfiguration(persistenceHome), virtualDeviceHolder, vertx);
		registerRegaCallbacks(vertx);

		GroupAdministrationService groupAdministrationService = GroupAdministrationService.getInstance();
		groupAdministrationService.init(vertx);
		hmipGroupDeviceHandler = new HmIPGroupDeviceHandler(virtualDeviceHandlerRega, virtualDeviceHolder, vertx, vertx, groupAdministrationService);
		hmipGroups = groupAdministrationService.registerGroupService(new HmIPGroupService(hmipGroupDeviceHandler.getGroupTypeProvider(),
				hmipGroupDeviceHandler.getGroupMemberProvider(), hmipGroupDeviceHandler.getGroupPropagationService()));

		GroupAdministrationController groupAdministration = new GroupAdministrationController();
		registerWorker(vertx, GROUP_ADMINISTRATION_WORKER, "Group administration", false, request -> execute(groupAdministration,
				request.getInteger("COMMAND", 0), request.getString("SID"), request.getString("BODY", "{}")));
		MeasurementController measurement = new MeasurementController();
		registerWorker(vertx, MEASUREMENT_WORKER, "Measurement", true, request -> request.getInteger("COMMAND") == COMMAND_LIST_DIAGRAMS
				? measurement.list() : measurement.diagram(request.getInteger("id"), request.getString("start"), request.getString("end")));
		int port = ServiceProperties.getInt("Ccu.Http.Port", 0);
		httpServer = port > 0 ? startHttpServer(vertx, port) : Future.succeededFuture();
		int regaPort = ServiceProperties.getInt("Ccu.Rega.Port", 0);
		regaServer = regaPort > 0 ? startRegaServer(vertx, regaPort) : Future.succeededFuture();
	}

	/**
	 * Starts the CCU services on the Vert.x; the settings must be read and the device types loaded.
	 *
	 * @return the services: their VirtualDeviceHandlerRega is to be served over XML-RPC
	 */
	public static CcuServices start(Vertx vertx) {
		CcuServices services = new CcuServices(vertx);
		// the update deletes the group devices it does not know: it waits for the groups of both services
		Future.join(services.hmipGroups, BidCosGroups.start(vertx, services)).onComplete(loaded -> vertx.executeBlocking(() -> {
			services.virtualDeviceHandlerRega.initFromHandlerFile();
			return null;
		}, false));
		return services;
	}

	public VirtualDeviceHandlerRega getVirtualDeviceHandlerRega() {
		return virtualDeviceHandlerRega;
	}

	public VirtualDeviceHolder getVirtualDeviceHolder() {
		return virtualDeviceHolder;
	}

	public HmIPGroupDeviceHandler getHmIPGroupDeviceHandler() {
		return hmipGroupDeviceHandler;
	}

	/**
	 * @return completes when the group administration listens for HTTP (at once if no port is set)
	 */
	public Future<HttpServer> getHttpServer() {
		return httpServer;
	}

	/**
	 * @return completes when the virtual devices' XML-RPC interface listens (at once if no port is set)
	 */
	public Future<HttpServer> getRegaServer() {
		return regaServer;
	}

	/**
	 * Serves VirtualDeviceHandlerRega's XML-RPC methods for ReGa through the BidCos-RPC server's HTTP front.
	 */
	private Future<HttpServer> startRegaServer(Vertx vertx, int port) {
		List<String> names = new ArrayList<>(Arrays.asList(virtualDeviceHandlerRega.systemListMethods()));
		for (Method method : IRegaServer.class.getMethods()) {
			names.add(method.getName());
		}
		List<Method> served = new ArrayList<>();
		for (Method method : VirtualDeviceHandlerRega.class.getMethods()) {
			if (names.contains(RpcMethodDispatcher.rpcName(method))) {
				served.add(method);
			}
		}
		vertx.eventBus().consumer(REGA_API, new RpcMethodDispatcher(vertx, virtualDeviceHandlerRega, served, "ISO-8859-1"));
		return vertx.createHttpServer().requestHandler(new BasicAPIHttpVertxHandler(vertx, REGA_API)).listen(port)
				.onSuccess(server -> logger.info("CCU: virtual devices serve XML-RPC on port {}", server.actualPort()))
				.onFailure(e -> logger.error("CCU: virtual devices cannot serve XML-RPC on port " + port, e));
	}

	/**
	 * The workers that call ReGa back: the backend commands (device list updates), events and deleted devices.
	 */
	private static void registerRegaCallbacks(Vertx vertx) {
		LocalMap<String, BackendCommand> backendCommands = vertx.sharedData().getLocalMap("HM_BACKEND_COMMANDS");
		LocalMap<String, ShareableRegaClient> regaClients = vertx.sharedData().getLocalMap("REGA_CLIENT_MAP");
		vertx.eventBus().<JsonObject>consumer("HM_BACKEND_WORKER", message -> {
			BackendCommand command = backendCommands.remove(message.body().getString("COMMAND_ID"));
			if (command != null) {
				vertx.executeBlocking(() -> {
					command.execute();
					return null;
				}, false);
			}
		});
		vertx.eventBus().<JsonObject>consumer("rega.event", message -> {
			JsonObject event = message.body();
			ShareableRegaClient client = regaClients.get(event.getString("interface_id"));
			if (client != null) {
				vertx.executeBlocking(() -> {
					client.getRegaClient().event(client.getInterfaceId(), event.getString("address"), event.getString("value_key"), event.getValue("value"));
					return null;
				}, false).onFailure(e -> logger.warn("Event could not be sent to ReGa " + client.getUrl() + ": " + e.getMessage()));
			}
		});
		vertx.eventBus().<JsonObject>consumer("rega.deleteDevices", message -> {
			JsonObject event = message.body();
			ShareableRegaClient client = regaClients.get(event.getString("interface_id"));
			if (client != null) {
				JsonArray addressList = event.getJsonArray("addresses");
				String[] addresses = new String[addressList.size()];
				for (int i = 0; i < addresses.length; i++) {
					addresses[i] = addressList.getString(i);
				}
				vertx.executeBlocking(() -> {
					client.getRegaClient().deleteDevices(client.getInterfaceId(), addresses);
					return null;
				}, false).onFailure(e -> logger.warn("Deleted devices could not be sent to ReGa " + client.getUrl() + ": " + e.getMessage()));
			}
		});
	}

	/**
	 * The worker on the address that answers the RouteHandlers: it calls the command and replies its answer; a failing
	 * command is answered with an invalid response. The measurement's worker answers one request after the other
	 * (ordered: HttpDiagram keeps the value range of the diagram it prepares in static fields).
	 */
	private static void registerWorker(Vertx vertx, String address, String name, boolean ordered, Function<JsonObject, String> command) {
		vertx.eventBus().<JsonObject>consumer(address, message -> {
			JsonObject request = message.body();
			vertx.executeBlocking(() -> {
				try {
					return command.apply(request);
				} catch (RuntimeException e) {
					logger.warn(name + " command " + request.getInteger("COMMAND", 0) + " failed: " + e);
					return JsonResponseFactory.getInstance().getInvalidResponse("42", String.valueOf(e.getMessage())).toJson();
				}
			}, ordered).onComplete(result -> message.reply(result.succeeded() ? result.result() : ""));
		});
	}

	private static String execute(GroupAdministrationController controller, int command, String sid, String body) {
		switch (command) {
		case COMMAND_LIST:
			return controller.list(sid, body);
		case COMMAND_CREATE:
			return controller.create(sid);
		case COMMAND_EDIT:
			return controller.edit(sid, body);
		case COMMAND_SAVE:
			return controller.save(sid, body);
		case COMMAND_DELETE:
			return controller.delete(sid, body);
		case COMMAND_ADD_DEVICE:
			return controller.addDevice(sid, body);
		case COMMAND_SUITABLE_GROUP_MEMBERS:
			return controller.suitableGroupMembers(sid, body);
		case COMMAND_ASSIGNED_GROUP_MEMBERS:
			return controller.assignedGroupMembers(sid, body);
		case COMMAND_CREATE_GROUP_WITH_GROUP_MEMBER:
			return controller.createGroupWithGroupMember(sid, body);
		case COMMAND_LIST_POSSIBLE_GROUPS:
			return controller.listPossibleGroups(sid, body);
		case COMMAND_CONFIGURE_DEVICES:
			return controller.configureDevices(sid, body);
		case COMMAND_CHECK_GROUP_ASSIGNMENT:
			return controller.checkGroupAssignment(sid, body);
		default:
			return JsonResponseFactory.getInstance().getInvalidResponse("43", "unknown command " + command).toJson();
		}
	}

	/**
	 * Routes /group/&lt;command&gt;?sid=... to the group administration's worker; all commands but create carry their
	 * parameters as JSON in the body. Routes /measurement/list and /measurement/diagram?id=...[&amp;start=...&amp;end=...]
	 * (seconds since 1970) to the measurement's worker.
	 */
	private static Future<HttpServer> startHttpServer(Vertx vertx, int port) {
		Router router = Router.router(vertx);
		for (int command = COMMAND_LIST; command < PATHS.length; command++) {
			router.route("/group/" + PATHS[command]).handler(new RouteHandler(vertx, GROUP_ADMINISTRATION_WORKER, command, command != COMMAND_CREATE, "UTF-8"));
		}
		router.route("/measurement/list").handler(new RouteHandler(vertx, MEASUREMENT_WORKER, COMMAND_LIST_DIAGRAMS, false, "UTF-8"));
		router.route("/measurement/diagram").handler(new RouteHandler(vertx, MEASUREMENT_WORKER, COMMAND_DIAGRAM, false, "UTF-8",
				Map.<String, Class>of("id", Integer.class, "start", String.class, "end", String.class)));
		return vertx.createHttpServer().requestHandler(router).listen(port)
				.onSuccess(server -> logger.info("CCU: group administration and measurement listen on HTTP port {}", server.actualPort()))
				.onFailure(e -> logger.error("CCU: group administration cannot listen on HTTP port " + port, e));
	}

	/**
	 * The ReGa settings from the settings file.
	 */
	private static class RegaConfiguration implements IRegaConfiguration {

		private final String handlerFilePath;

		RegaConfiguration(String persistenceHome) {
			this.handlerFilePath = ServiceProperties.get("Ccu.Rega.HandlerFile", new File(persistenceHome, "VirtualDevices.handlers").getPath());
			new File(handlerFilePath).getAbsoluteFile().getParentFile().mkdirs();
		}

		@Override
		public boolean isDebug() {
			return ServiceProperties.getBool("Ccu.Rega.Debug", false);
		}

		@Override
		public String getRegaIp() {
			return ServiceProperties.get("Ccu.Rega.Ip", "127.0.0.1");
		}

		@Override
		public String getHandlerFilePath() {
			return handlerFilePath;
		}
	}
}
