/*
 * Runs the server against the radio module to pair a switch actuator, switch it and delete it. The
 * first test checks the key exchange and the switch on the device, then restarts on the same
 * folder to show that the pairing was persisted. The second test opens a small HTTP server that
 * answers as a CCU and records a deleteDevices call. It registers that server as a callback, pairs
 * the device and deletes it, then checks the radio, the notifications and the CCU call.
 */
package de.eq3.cbcs.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;

import io.vertx.core.http.HttpServer;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user's job on the radio module stand-in: pair the HmIP-PS, switch it on, see its state; the device stays known
 * after a restart. Deleting the paired device excludes it, and the registered CCU is told.
 */
class PairAndSwitchThroughRadioModuleTest {

	@Test
	void pairedSwitchActuatorIsSwitchedAndPersisted(@TempDir Path folder) throws Exception {
		// try-with-resources closes this server before a second one opens on the same folder.
		try (RunningServer server = new RunningServer(folder)) {
			server.includeDevice();
			// The device's address is only known after inclusion, and the key line awaited below
			// contains it.
			String address = server.devices().get(RunningServer.DEVICE_ID).getAddress();
			// through KeyServerWorker: the device decrypted the network key of the accept with its own key
			assertTrue(server.sentCommands.contains(GetInclusionDataCommand.class.getName()));
			server.radio.awaitLine("DEVICE address " + address + " network key " + RunningServer.NETWORK_KEY, 5);

			server.switchState(RunningServer.DEVICE_ID, true);

			// The radio log shows the level that reached channel 3; the state is then read from a
			// status of that channel.
			server.radio.awaitLine("DEVICE channel 3 level 200", 10);
			assertEquals(Boolean.TRUE, server.awaitStatus(RunningServer.DEVICE_ID, 3, 10).getDeviceParameter("STATE"));
		}
		// A new server on the same folder must find the device without pairing it again.
		try (RunningServer restarted = new RunningServer(folder)) {
			assertNotNull(restarted.devices().get(RunningServer.DEVICE_ID), "the paired device was persisted");
		}
	}

	@Test
	void deletedDeviceIsExcludedAndTheCcuIsTold(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			BlockingQueue<String> deleteDevices = new LinkedBlockingQueue<>();
			// Records each deleteDevices call, answers listDevices with an empty array and every
			// other call with an empty value, so the server's XML-RPC calls do not fail.
			HttpServer ccu = server.vertx.createHttpServer().requestHandler(request -> request.body().onSuccess(body -> {
				if (body.toString().contains("<methodName>deleteDevices</methodName>")) {
					deleteDevices.add(body.toString());
				}
				String result = body.toString().contains("<methodName>listDevices</methodName>") ? "<array><data></data></array>" : "";
				request.response().end("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + result
						+ "</value></param></params></methodResponse>");
			})).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
			server.bidcos.registerCallback("http://127.0.0.1:" + ccu.actualPort(), "ccu");
			// Waits up to 200 times 50 ms until the client named ccu appears in the shared map, so
			// the deletion later has a registered client to tell.
			for (int i = 0; i < 200 && !server.vertx.sharedData().getLocalMap("legacy.clients").containsKey("ccu"); i++) {
				Thread.sleep(50);
			}
			// Paired only after the CCU is registered, so the CCU is there to be told when the
			// device is deleted.
			server.includeDevice();

			server.bidcos.deleteDevice(RunningServer.DEVICE_ID, 0);

			server.radio.awaitLine("DEVICE excluded", 10);
			server.awaitNotification(n -> "DEVICE_EXCLUDED".equals(RunningServer.type(n)), 10);
			assertNull(server.devices().get(RunningServer.DEVICE_ID));
			// Waits up to 10 seconds for the recorded call; null means that no deleteDevices call
			// arrived.
			String call = deleteDevices.poll(10, TimeUnit.SECONDS);
			assertTrue(call != null && call.contains(RunningServer.DEVICE_ID), "the CCU got deleteDevices");
		}
	}
}
