package de.eq3.cbcs.server.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InclusionHandlingTest {

	@Test
	void inclusionRequestInInclusionModeWithLocalKeyAddsTheDevice(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			server.includeDevice();

			ShareableHMIPDevice device = server.devices().get(RunningServer.DEVICE_ID);
			assertNotNull(device, "the HmIP-PS is in the device map");
			assertEquals(InclusionState.INCLUDED, device.getInclusionState());
			assertEquals(RunningServer.ACCESS_POINT_ID, device.getAccessPoint().getID());
			// the inclusion accept with the device's new address went out through the radio module
			server.radio.awaitLine("DEVICE address " + device.getAddress(), 5);
		}
	}
}
