package de.eq3.cbcs.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;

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
			String address = server.devices().get(RunningServer.DEVICE_ID).getAddress();
			// through KeyServerWorker: the device decrypted the network key of the accept with its own key
			assertTrue(server.sentCommands.contains(GetInclusionDataCommand.class.getName()));
			server.radio.awaitLine("DEVICE address " + address + " network key " + RunningServer.NETWORK_KEY, 5);

			server.switchState(RunningServer.DEVICE_ID, true);

			server.radio.awaitLine("DEVICE channel 3 level 200", 10);
			assertEquals(Boolean.TRUE, server.awaitStatus(RunningServer.DEVICE_ID, 3, 10).getDeviceParameter("STATE"));
		}
		try (RunningServer restarted = new RunningServer(folder)) {
			assertNotNull(restarted.devices().get(RunningServer.DEVICE_ID), "the paired device was persisted");
		}
	}
}
