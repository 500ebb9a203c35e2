/*
 * Starts a RunningServer in a temp folder and sends two backend commands with caller id "test":
 * one of an unknown type, then a value-set for a device that was never included. The first
 * notification for that caller must belong to request 77 and be typed UNKNOWN_DEVICE, which shows
 * the unknown command produced no notification. No command may reach the sent-command list.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;

import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackendCommandHandlerTest {

	@Test
	void commandForAnUnknownDeviceAnswersDeviceNotFound(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			// a command of an unknown type is dropped: no answer, the next command is served
			server.command(new JsonObject().put("command", "device.teleport").put("caller.id", "test").put("request.id", 76));
			server.command(new DeviceChannelValuesCommandDTO(RunningServer.ACCESS_POINT_ID, "3014F711A0000000000000AB", 3,
					"test", 77, BackendCommandType.DEVICE_VALUE_SET, Map.of("STATE", true)).toJson());

			// Both commands share caller id "test", so the filter alone cannot tell them apart;
			// the request id check below does.
			JsonObject answer = server.awaitNotification(n -> "test".equals(n.getString("caller.id")), 10);
			assertEquals(77, answer.getInteger("request.id"));
			assertEquals("UNKNOWN_DEVICE", RunningServer.type(answer));
			assertEquals(0, server.sentCommands.size(), "nothing was sent");
		}
	}
}
