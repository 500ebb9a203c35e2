package de.eq3.cbcs.lib.nrjavaserialdevice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;

import gnu.io.NoSuchPortException;

import org.junit.jupiter.api.Test;

class SerialCommDeviceTest {

	@Test
	void portThatDoesNotExistEndsInCommDeviceException() {
		SerialCommDevice device = new SerialCommDevice("/dev/does-not-exist-hmip");
		CommDeviceException e = assertThrows(CommDeviceException.class, device::open);
		assertInstanceOf(NoSuchPortException.class, e.getCause());
	}

	@Test
	void framesSurviveEscapingAndChecksum() {
		byte[] message = { (byte) 0xFE, (byte) 0xFD, 0x04, (byte) 0xFC, 0x00 };
		SerialCommDevice.FrameDecoder decoder = new SerialCommDevice.FrameDecoder();
		byte[] decoded = null;
		for (byte b : SerialCommDevice.encode(message)) {
			byte[] result = decoder.accept(b);
			if (result != null) {
				decoded = result;
			}
		}
		assertArrayEquals(message, decoded);
	}
}
