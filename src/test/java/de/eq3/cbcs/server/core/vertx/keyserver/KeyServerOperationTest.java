package de.eq3.cbcs.server.core.vertx.keyserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KeyServer.Mode=KEYSERVER: the joining device's key exchange goes to the key server stand-in
 * (stubs/keyserver/KeyServerStandIn.java) through KeyServerOperation; the server's own key file is not asked.
 */
class KeyServerOperationTest {

	/**
	 * Given as the server's key for the device, so a successful pairing can only come from the key
	 * server's answer.
	 */
	private static final String WRONG_KEY = "FFEEDDCCBBAA99887766554433221100";

	/** The device's key in the server's key file is wrong: only the key server's answer lets the device decrypt. */
	@Test
	void deviceKnownToTheKeyServerPairs(@TempDir Path folder) throws Exception {
		// Resources close in reverse order: the server first, then the key server.
		try (KeyServerStandIn keyServer = new KeyServerStandIn(Path.of("stubs/keyserver/keyserver.keys"));
				RunningServer server = new RunningServer(folder, WRONG_KEY, new String[0], keyServer.settings())) {
			server.includeDevice();

			// The nonce differs on every run, so it is cut off before comparing.
			assertEquals("KEYSERVER " + RunningServer.DEVICE_ID + " network key encrypted for the device",
					keyServer.output.readLine().replaceAll(", nonceKS .*", ""));
			server.radio.awaitLine("DEVICE address " + server.devices().get(RunningServer.DEVICE_ID).getAddress()
					+ " network key " + RunningServer.NETWORK_KEY, 5);
		}
	}

	/** The device's key in the server's key file is right, but the key server answers error. */
	@Test
	void deviceUnknownToTheKeyServerIsRejected(@TempDir Path folder) throws Exception {
		// The key file lists only the access point id, so the key server does not know the device.
		Path keys = Files.writeString(folder.resolve("keyserver.keys"),
				RunningServer.ACCESS_POINT_ID + "=42424242424242424242424242424242\n");
		try (KeyServerStandIn keyServer = new KeyServerStandIn(keys);
				RunningServer server = new RunningServer(folder, RunningServer.DEVICE_KEY, new String[0], keyServer.settings())) {
			server.includeDevice(new AccessPointCommandDTO(RunningServer.ACCESS_POINT_ID, "test", 1,
					BackendCommandType.INCLUSION_ALL).toJson(), "DEVICE_INCLUSION_REJECTED");

			assertEquals("KEYSERVER " + RunningServer.DEVICE_ID + " error: unknown device", keyServer.output.readLine());
			assertNull(server.devices().get(RunningServer.DEVICE_ID), "the device left the device map");
		}
	}

	/** The key server stand-in on a free port of 127.0.0.1. */
	private static class KeyServerStandIn implements AutoCloseable {

		final Process process;
		final BufferedReader output;
		final String port;

		KeyServerStandIn(Path keyFile) throws Exception {
			String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
			process = new ProcessBuilder(java, "stubs/keyserver/KeyServerStandIn.java", "0", keyFile.toString())
					.redirectErrorStream(true).start();
			output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			// readLine gives null if the process ended; valueOf turns that into "null", which
			// fails the check.
			String ready = String.valueOf(output.readLine());
			if (!ready.startsWith("READY ")) {
				// A constructor that throws is not closed by try-with-resources, so the process is
				// ended here.
				close();
				throw new IllegalStateException("the key server stand-in did not start: " + ready);
			}
			// "READY " has six characters; the rest of the line is the port.
			port = ready.substring(6);
		}

		String[] settings() {
			return new String[] { "KeyServer.Mode=KEYSERVER", "KeyServer.Gateway.URL=127.0.0.1",
					"KeyServer.Gateway.Port=" + port, "KeyServer.Gateway.SSL.Enabled=false" };
		}

		@Override
		public void close() {
			process.destroy();
		}
	}
}
