package de.eq3.cbcs.server.core;

import de.eq3.cbcs.legacy.bidcos.rpc.IExtendedServiceApi;
import de.eq3.cbcs.legacy.communication.rpc.RpcFactory;
import de.eq3.cbcs.legacy.communication.rpc.RpcType;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.task.WriterWorkerCommandDTO;
import de.eq3.cbcs.server.local.internal.LocalServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.vertx.manager.management.VertxManager;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

/**
 * The server as LocalServer.start() joins it, on the radio module stand-in, for the server core's tests: the
 * notifications on "backend.notification.hmip" and the adapter commands the transactions put on "rf.out.hmip" are
 * recorded.
 */
public class RunningServer implements AutoCloseable {

	/** The SGTIN of the stand-in's radio module (the access point id) and of its simulated HmIP-PS. */
	public static final String ACCESS_POINT_ID = "3014F711A0000E1D2C3B4A59";
	public static final String DEVICE_ID = "3014F711A0001F58A9A3B4C5";
	/** The device key of the stand-in's HmIP-PS (as the key file KeyServer.Local.KeyFile names it by default). */
	public static final String DEVICE_KEY = "00112233445566778899AABBCCDDEEFF";
	/** The network key of the installation (Network.Key). */
	public static final String NETWORK_KEY = "0102030405060708090A0B0C0D0E0F10";
	/** The SGTIN of the HmIP-WRC2 that the stand-in simulates with --remote, and its device key. */
	public static final String REMOTE_ID = "3014F711A00010D6C9A1B2C3";
	public static final String REMOTE_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	public final RadioModuleStandInProcess radio;
	public final VertxManager vertxManager;
	public final Vertx vertx;
	public final Path persistence;
	/** The BidCos-RPC port (Legacy.Port). */
	public final int legacyPort;
	/** The server's BidCos-RPC (XML-RPC) interface, called as a CCU's logic layer calls it. */
	public final IExtendedServiceApi bidcos;
	/**
	 * Holds every notification on "backend.notification.hmip" in arrival order. awaitNotification
	 * takes them out, so a notification skipped by one wait is gone for later waits.
	 */
	public final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
	/** The classes of the adapter commands put on "rf.out.hmip" (the writer worker takes the commands). */
	public final BlockingQueue<String> sentCommands = new LinkedBlockingQueue<>();

	/**
	 * Starts at 1 and grows with each command sent by switchState or includeDevice().
	 */
	private int requestId = 1;

	/**
	 * @param moreSettings further lines of the settings file (they override the ones before)
	 */
	public RunningServer(Path folder, String... moreSettings) throws Exception {
		this(folder, DEVICE_KEY, new String[0], moreSettings);
	}

	/**
	 * @param keyFileKey the key of the HmIP-PS in the key file
	 * @param radioOptions the options of the radio module stand-in
	 * @param moreSettings further lines of the settings file (they override the ones before)
	 */
	public RunningServer(Path folder, String keyFileKey, String[] radioOptions, String... moreSettings) throws Exception {
		radio = new RadioModuleStandInProcess(radioOptions);
		try {
			// Binding port 0 and closing the socket yields a port that is free only at that
			// moment. The server binds it later.
			try (ServerSocket socket = new ServerSocket(0)) {
				legacyPort = socket.getLocalPort();
			}
			persistence = folder.resolve("persistence");
			Path keys = folder.resolve("device.keys");
			// The key file has one "ID=KEY" line per device: the switch actuator with the given
			// key and the remote with REMOTE_KEY.
			Files.writeString(keys, DEVICE_ID + "=" + keyFileKey + "\n" + REMOTE_ID + "=" + REMOTE_KEY + "\n");
			Path settings = folder.resolve("hmipserver.properties");
			// The client is only created here. Calls work once the server listens on legacyPort.
			bidcos = RpcFactory.httpClient(RpcType.XmlRpc, IExtendedServiceApi.class, "http://127.0.0.1:" + legacyPort + "/", "ISO-8859-1");
			try (Writer writer = Files.newBufferedWriter(settings)) {
				writer.write("Persistence.Home=" + persistence + "\n");
				writer.write("KeyServer.Mode=LOCAL\n");
				writer.write("KeyServer.Local.KeyFile=" + keys + "\n");
				writer.write("Network.Key=" + NETWORK_KEY + "\n");
				writer.write("Adapter.1.Type=HMIP_CCU2\n");
				writer.write("Adapter.1.Port=" + radio.serverPort() + "\n");
				writer.write("Adapter.1.Address=2A1B3C\n");
				writer.write("Legacy.Port=" + legacyPort + "\n");
				writer.write("AccessPoint.WebSocket.Port=0\n");
				// These lines are written after the defaults so they take precedence, as the
				// constructor's doc states.
				for (String setting : moreSettings) {
					writer.write(setting + "\n");
				}
			}
			ServiceProperties.init(settings.toString());
			vertxManager = startWithin(60);
		} catch (Exception | Error e) {
			radio.close();
			throw e;
		}
		vertx = vertxManager.getVertxInstance();
		// Registered only after the start, so notifications sent during deployment are not
		// recorded.
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
		// Records the command class of each JsonObject sent to "rf.out.hmip". context.next() is
		// called for every message, because without it the message would not be delivered.
		vertx.eventBus().addOutboundInterceptor(context -> {
			if ("rf.out.hmip".equals(context.message().address()) && context.message().body() instanceof JsonObject) {
				sentCommands.add(new WriterWorkerCommandDTO((JsonObject) context.message().body()).getHmipCommandDTO()
						.getCommandClass());
			}
			context.next();
		});
		LocalMap<String, Boolean> conditions = vertx.sharedData().getLocalMap("deployment.conditions");
		// Waits at most 200 × 100 ms = 20 s for "connector.open".
		for (int i = 0; i < 200 && !conditions.keySet().contains("connector.open"); i++) {
			Thread.sleep(100);
		}
		if (!conditions.keySet().contains("connector.open")) {
			close();
			throw new AssertionError("the radio module stand-in was not set up");
		}
	}

	/**
	 * LocalServer.start() returns when all verticles are deployed, which waits for the radio module's set-up.
	 */
	private static VertxManager startWithin(int seconds) throws Exception {
		// LocalServer.start runs on a daemon thread. If it hangs past the timeout, the thread is
		// not interrupted, and being a daemon it does not keep the JVM alive.
		FutureTask<VertxManager> start = new FutureTask<>(LocalServer::start);
		Thread starter = new Thread(start, "server start");
		starter.setDaemon(true);
		starter.start();
		try {
			// A failure inside start comes out as an ExecutionException carrying the cause.
			return start.get(seconds, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			throw new AssertionError("the server did not deploy within " + seconds + " s (radio module not set up?)");
		}
	}

	public LocalMap<String, ShareableHMIPDevice> devices() {
		return vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
	}

	public void command(JsonObject command) {
		vertx.eventBus().send("backend.command.hmip", command);
	}

	/** Sets STATE of channel 3 of the HmIP-PS. */
	public void switchState(String deviceId, boolean state) {
		// The channel is always 3. Each call uses a new request id.
		command(new DeviceChannelValuesCommandDTO(ACCESS_POINT_ID, deviceId, 3, "test", requestId++,
				BackendCommandType.DEVICE_VALUE_SET, Map.of("STATE", state)).toJson());
	}

	/**
	 * Puts the access point into inclusion mode and lets the stand-in's HmIP-PS ask to join.
	 *
	 * @return the DEVICE_INCLUDED notification
	 */
	public JsonObject includeDevice() throws Exception {
		return includeDevice(new AccessPointCommandDTO(ACCESS_POINT_ID, "test", requestId++, BackendCommandType.INCLUSION_ALL).toJson(),
				"DEVICE_INCLUDED");
	}

	/**
	 * Puts the access point into inclusion mode with the command and lets the stand-in's HmIP-PS ask to join.
	 *
	 * @return the notification of the type on the device
	 */
	public JsonObject includeDevice(JsonObject inclusionCommand, String notificationType) throws Exception {
		command(inclusionCommand);
		awaitNotification(n -> "ACCESS_POINT_INCLUSION_MODE_ACTIVE".equals(type(n)), 10);
		radio.command("include");
		return awaitNotification(n -> notificationType.equals(type(n)), 30);
	}

	public static String type(JsonObject notification) {
		BaseNotificationDTO dto = new BaseNotificationDTO();
		dto.init(notification);
		return dto.getNotificationType().name();
	}

	/** @return the first notification (from now on) that matches, earlier ones are skipped */
	public JsonObject awaitNotification(Predicate<JsonObject> filter, int seconds) throws InterruptedException {
		// System.nanoTime gives a deadline that clock changes cannot move. Each poll blocks at
		// most 100 ms, so the wait can overrun the deadline by about that much.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		List<String> skipped = new ArrayList<>();
		while (System.nanoTime() < end) {
			JsonObject notification = notifications.poll(100, TimeUnit.MILLISECONDS);
			if (notification != null && filter.test(notification)) {
				return notification;
			} else if (notification != null) {
				// Skipped notifications are removed from the queue. Their types appear in the
				// failure message.
				skipped.add(type(notification));
			}
		}
		throw new AssertionError("no such notification within " + seconds + " s; skipped: " + skipped);
	}

	/** @return the RECEIVED_STATUS_DATA notification of the channel (earlier notifications are skipped) */
	public DeviceChannelValuesNotificationDTO awaitStatus(String deviceId, int channelIndex, int seconds)
			throws InterruptedException {
		// A notification without "device.channel" reads as -1, so it never matches a channel index
		// of 0 or above.
		JsonObject notification = awaitNotification(n -> "RECEIVED_STATUS_DATA".equals(type(n))
				&& deviceId.equals(n.getString("device.id")) && n.getInteger("device.channel", -1) == channelIndex, seconds);
		DeviceChannelValuesNotificationDTO status = new DeviceChannelValuesNotificationDTO();
		status.init(notification);
		return status;
	}

	@Override
	public void close() {
		try {
			vertxManager.shutdown();
		} finally {
			radio.close();
		}
	}
}
