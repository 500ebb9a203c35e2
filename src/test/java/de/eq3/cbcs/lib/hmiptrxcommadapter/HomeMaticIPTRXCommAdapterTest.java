/*
 * Drives HomeMaticIPTRXCommAdapter against a radio module process over a serial device, and
 * against a device held in memory that records writes and hands in replies. The tests check three
 * things: a frame to an unknown address ends in NO_REPLY, a reply counts only when its sequence
 * number matches the command's, and a route check that arrives while a backbone command waits is
 * answered without taking that command's response.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HomeMaticIPTRXCommAdapterTest {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	@Test
	void frameToAnAddressNobodyHasIsNotAnswered() throws Exception {
		try (RadioModuleStandInProcess standIn = new RadioModuleStandInProcess()) {
			HomeMaticIPTRXCommAdapter adapter = new HomeMaticIPTRXCommAdapter(new SerialCommDevice(standIn.serverPort()));
			try {
				BlockingQueue<HMIPTRXCommAdapterResponse> responses = new LinkedBlockingQueue<>();
				adapter.addResponseListener(responses::add);

				adapter.setDefaultIP(0x2A1B3C, "default", 1);
				// After 10 s without a response, poll returns null and the test fails on the call
				// to getResponsetype.
				assertEquals(HMIPTRXResponseType.ACK, responses.poll(10, TimeUnit.SECONDS).getResponsetype());

				adapter.sendProtocolFrame(HEX.parseHex("000640123456" + "2A1B3C00000002000000008A120300C8"),
						BurstMode.Normal, "default", 43);
				assertEquals(HMIPTRXResponseType.NO_REPLY, responses.poll(10, TimeUnit.SECONDS).getResponsetype());
			} finally {
				adapter.close();
			}
		}
	}

	@Test
	void replyWithWrongSequenceNumberIsDropped() throws Exception {
		RecordingDevice device = new RecordingDevice();
		HomeMaticIPTRXCommAdapter adapter = new HomeMaticIPTRXCommAdapter(device);
		List<HMIPTRXCommAdapterResponse> responses = new ArrayList<>();
		adapter.addResponseListener(responses::add);

		adapter.getSGTIN(7);
		// The first write is the SGTIN command. Byte 0 is subsystem 0xFE and byte 1 the sequence
		// that a reply must echo.
		byte[] command = device.written.get(0);
		assertEquals((byte) 0xFE, command[0]);
		byte sequence = command[1];
		byte[] sgtin = HEX.parseHex("3014F711A0000E1D2C3B4A59");

		// 16 = 4 header bytes + the 12-byte SGTIN. With the sequence off by one, no listener is
		// called.
		device.reply(ByteBuffer.allocate(16).put((byte) 0xFE).put((byte) (sequence + 1)).put((byte) 0x05).put((byte) 1)
				.put(sgtin).array());
		assertTrue(responses.isEmpty());

		// The same reply with the right sequence is taken. It is reported with transaction 7 from
		// getSGTIN(7) and the SGTIN as data.
		device.reply(ByteBuffer.allocate(16).put((byte) 0xFE).put(sequence).put((byte) 0x05).put((byte) 1).put(sgtin)
				.array());
		assertEquals(1, responses.size());
		assertEquals(7, responses.get(0).getTransactionId());
		assertArrayEquals(sgtin, (byte[]) responses.get(0).getResponsedata());
		assertNull(responses.get(0).getErrorReason());
	}

	@Test
	void routeCheckWhileABackboneCommandWaitsLeavesTheResponseToTheCommand() throws Exception {
		RecordingDevice device = new RecordingDevice();
		HomeMaticIPTRXCommAdapter adapter = new HomeMaticIPTRXCommAdapter(device);
		List<HMIPTRXCommAdapterResponse> responses = new ArrayList<>();
		adapter.addResponseListener(responses::add);

		adapter.getBackboneKey("default", 9);
		byte sequence = device.written.get(0)[1];
		// the TRX asks for the route to a destination; with no route manager the state is 3
		device.reply(HEX.parseHex("0C5509123456"));
		// The answer is the second write: ROUTE_STATE 0x0A with the event's sequence, the
		// destination and state 3.
		assertArrayEquals(HEX.parseHex("0C550A12345603"), device.written.get(1));

		byte[] key = HEX.parseHex("00112233445566778899AABBCCDDEEFF");
		// 20 = 4 header bytes + the 16-byte key, sent as RESPONSE (0x08) under the command's own
		// sequence. It is still matched to transaction 9 after the route check.
		device.reply(ByteBuffer.allocate(20).put((byte) 0x0C).put(sequence).put((byte) 0x08).put((byte) 1).put(key).array());
		assertEquals(1, responses.size());
		assertEquals(9, responses.get(0).getTransactionId());
		assertArrayEquals(key, (byte[]) responses.get(0).getResponsedata());
	}

	/** A communication device that keeps what the adapter writes and hands it replies. */
	private static class RecordingDevice implements ICommDevice {
		final List<byte[]> written = new ArrayList<>();
		/**
		 * Only the last registered listener is kept.
		 */
		IDataFrameReceivedListener listener;
		boolean opened;

		@Override
		public void open() {
			opened = true;
		}

		@Override
		public void close() {
			opened = false;
		}

		@Override
		public boolean isOpened() {
			return opened;
		}

		@Override
		public void write(byte[] message) {
			written.add(message);
		}

		@Override
		public void addDataFrameReceivedListener(IDataFrameReceivedListener listener) {
			this.listener = listener;
		}

		void reply(byte[] message) {
			// Calls the listener directly on the test thread, so its effects can be checked right
			// after. Calling this before a listener is registered throws a NullPointerException.
			listener.frameReceived(this, new DataFrameReceivedEventArgs(ByteBuffer.wrap(message), "default"));
		}
	}
}
