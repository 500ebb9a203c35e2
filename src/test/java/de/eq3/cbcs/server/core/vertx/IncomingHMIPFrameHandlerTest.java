/*
 * Includes a device in a RunningServer, builds a status frame from it by hand and sends it to the
 * radio input address twice. The first delivery must yield a channel status with STATE true. The
 * second, byte-identical frame must yield no status within 2 s and must leave a value set in
 * between unchanged.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.server.core.RunningServer;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncomingHMIPFrameHandlerTest {

	@Test
	void statusFrameOfAKnownDeviceIsPublishedAndItsRepetitionDropped(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			server.includeDevice();
			byte[] deviceAddress = ByteArrayUtils.getBytes(server.devices().get(RunningServer.DEVICE_ID).getAddress());
			// Security number 100, sequence 0x42, channel 3 and level 200, sent to the access
			// point's address 2A1B3C.
			byte[] status = statusFrame(deviceAddress, ByteArrayUtils.getBytes("2A1B3C"), 100, (byte) 0x42, 3, 200);

			receive(server, status);
			assertEquals(Boolean.TRUE,
					server.awaitStatus(RunningServer.DEVICE_ID, 3, 10).getDeviceParameter("STATE"));

			// the device repeats the frame: it is dropped, the state set meanwhile stays
			IChannel channel = server.devices().get(RunningServer.DEVICE_ID).getChannel(3);
			// STATE is set to false directly on the channel, so a reprocessed frame would show up
			// by turning it back to true.
			channel.setParameterValue("STATE", System.currentTimeMillis(), Boolean.FALSE);
			receive(server, status);
			// awaitStatus fails with AssertionError when no status arrives in 2 s; the test
			// requires that failure.
			assertThrows(AssertionError.class, () -> server.awaitStatus(RunningServer.DEVICE_ID, 3, 2));
			assertEquals(Boolean.FALSE, channel.getParameterValue("STATE").getValue());
		}
	}

	private static void receive(RunningServer server, byte[] frame) {
		// Marks the frame as just received, with an RSSI of 62.
		IncomingFrameDTO frameDTO = new IncomingFrameDTO(RunningServer.ACCESS_POINT_ID, frame, System.currentTimeMillis(),
				false);
		frameDTO.setRssi(62);
		server.vertx.eventBus().send("rf.in.hmip", frameDTO.toJson());
	}

	/**
	 * A secured single hop status frame: MAC header, security number and MIC, then the application header (status,
	 * sequence number) and the status data [flags][rssi][LEVEL][channel][level].
	 */
	private static byte[] statusFrame(byte[] source, byte[] destination, int securityNumber, byte sequence, int channel,
			int level) {
		// 3 header bytes + 3 destination + 3 source + two 4-byte ints + 2 application bytes + 5
		// status bytes = 24. That holds only for 3-byte addresses; a longer address overflows the
		// buffer, and a shorter one leaves zero bytes at the end.
		ByteBuffer frame = ByteBuffer.allocate(24);
		frame.put((byte) 0x00).put((byte) (3 << 1)).put((byte) 0x40).put(destination).put(source);
		// ByteBuffer writes big-endian by default; the MIC bytes are a fixed pattern.
		frame.putInt(securityNumber).putInt(0x5A5A5A5A);
		frame.put((byte) 0x05).put(sequence);
		// The level is narrowed to a byte, so 200 is stored as 0xC8.
		frame.put((byte) 0x00).put((byte) 62).put((byte) 0x02).put((byte) channel).put((byte) level);
		return frame.array();
	}
}
