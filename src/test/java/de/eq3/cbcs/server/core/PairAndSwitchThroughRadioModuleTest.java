package de.eq3.cbcs.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user's job on the radio module stand-in: pair the HmIP-PS, switch it on, see its state; the device stays known
 * after a restart.
 */
class PairAndSwitchThroughRadioModuleTest {

	@Test
	void pairedSwitchActuatorIsSwitchedAndPersisted(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			server.includeDevice();
			assertNotNull(server.devices().get(RunningServer.DEVICE_ID));

			server.switchState(RunningServer.DEVICE_ID, true);

			server.radio.awaitLine("DEVICE channel 3 level 200", 10);
			assertEquals(Boolean.TRUE, server.awaitStatus(RunningServer.DEVICE_ID, 3, 10).getDeviceParameter("STATE"));
		}
		try (RunningServer restarted = new RunningServer(folder)) {
			assertNotNull(restarted.devices().get(RunningServer.DEVICE_ID), "the paired device was persisted");
		}
	}
}
