package de.eq3.cbcs.server.core.vertx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelValuesCommandDTO;

import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackendCommandHandlerTest {

	@Test
	void setValueOfAKnownDevicePutsItsDirectExecutionFrameOnRfOut(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			server.includeDevice();
			String address = server.devices().get(RunningServer.DEVICE_ID).getAddress();
			server.sentCommands.clear();

			server.switchState(RunningServer.DEVICE_ID, true);

			assertEquals(SendFrameCommand.class.getName(), server.sentCommands.poll(10, TimeUnit.SECONDS));
			// the frame the writer worker took from "rf.out.hmip", as the radio module sent it
			IHomeMaticIPFrame frame = null;
			while (frame == null || !address.equals(ByteArrayUtils.getHexString(frame.getHeader().getIpDestination()))) {
				try {
					frame = HomeMaticIPFrameFactory.parseFrameData(
							ByteArrayUtils.getBytes(server.radio.awaitLine("TX ", 10).substring(3)));
				} catch (InvalidEnumValueException e) {
					frame = null; // inclusion data, not a frame
				}
			}
			assertEquals(HomeMaticIPFrameType.HMIP_APP_DIRECT_EXECUTION_COMMAND, frame.getFrameType());
		}
	}

	@Test
	void commandForAnUnknownDeviceAnswersDeviceNotFound(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			server.command(new DeviceChannelValuesCommandDTO(RunningServer.ACCESS_POINT_ID, "3014F711A0000000000000AB", 3,
					"test", 77, BackendCommandType.DEVICE_VALUE_SET, Map.of("STATE", true)).toJson());

			JsonObject answer = server.awaitNotification(
					n -> "test".equals(n.getString("caller.id")) && n.getInteger("request.id", -1) == 77, 10);
			assertEquals("UNKNOWN_DEVICE", RunningServer.type(answer));
			assertEquals(0, server.sentCommands.size(), "nothing was sent");
		}
	}
}
