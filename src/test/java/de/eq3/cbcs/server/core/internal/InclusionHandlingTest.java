package de.eq3.cbcs.server.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.hmipcommand.GetInclusionDataCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptWithLocalKey;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceInclusionWithKeyCommandDTO;

import io.vertx.core.json.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InclusionHandlingTest {

	/** The device finds the MIC of the accept wrong, does not confirm it, and the inclusion is rejected. */
	@Test
	void deviceWhoseKeyInTheKeyFileIsWrongIsRejected(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder, "FFEEDDCCBBAA99887766554433221100", new String[0])) {
			JsonObject rejected = server.includeDevice(new AccessPointCommandDTO(RunningServer.ACCESS_POINT_ID, "test", 1,
					BackendCommandType.INCLUSION_ALL).toJson(), "DEVICE_INCLUSION_REJECTED");

			assertEquals(RunningServer.DEVICE_ID, rejected.getString("device.id"));
			server.radio.awaitLine("DEVICE inclusion accept refused (wrong MIC under the device key)", 1);
			// The device id must be gone from the shared device map after the rejection.
			assertNull(server.devices().get(RunningServer.DEVICE_ID), "the device left the device map");
		}
	}

	/** A key handed in with the inclusion command is the key of the local key accept. */
	@Test
	void keyHandedInWithTheInclusionCommandIncludesWithTheLocalKeyAccept(@TempDir Path folder) throws Exception {
		// Same wrong key file, so the inclusion can only succeed through the key carried in the
		// command.
		try (RunningServer server = new RunningServer(folder, "FFEEDDCCBBAA99887766554433221100", new String[0])) {
			server.includeDevice(new DeviceInclusionWithKeyCommandDTO(RunningServer.ACCESS_POINT_ID, RunningServer.DEVICE_ID, "test", 1,
					BackendCommandType.INCLUSION_ONE_WITH_KEY, ByteArrayUtils.getBytes(RunningServer.DEVICE_KEY)).toJson(), "DEVICE_INCLUDED");

			// sentCommands holds the class names that RunningServer's interceptor records on
			// "rf.out.hmip"; the handed-in key must lead to SendInclusionAcceptWithLocalKey and to
			// no GetInclusionDataCommand at all.
			assertTrue(server.sentCommands.contains(SendInclusionAcceptWithLocalKey.class.getName()));
			assertFalse(server.sentCommands.contains(GetInclusionDataCommand.class.getName()));
		}
	}
}
