/*
 * Sends raw radio frames through the TRX's low level MAC subsystem 0x03 and routes what the TRX
 * sends back for it. Each send method first starts the subsystem's shared command buffer with
 * prepareFrameBuffer, which writes the subsystem and next sequence number. It then appends the
 * command byte and its arguments, and writeFrame sends exactly the bytes written. handleMessage
 * passes responses to SubSystem.handleResponse and hands raw received frames to every registered
 * listener.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The low level MAC subsystem (0x03): sends raw frames at a given time (live firmware update) and reports raw frames
 * received.
 */
public class LowLevelMacSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacSubsystem.class);

	static final byte TRANSCEIVE = 0x01;
	static final byte WAIT_FOR_LIVE_OTAU_INFO_FRAME = 0x02;
	static final byte RX_MODE_DEFAULT = 0x03;
	static final byte RESPONSE = 0x04;
	static final byte RX_EVENT = 0x05;

	private final Set<ILowLevelMacRxEventListener> rxListenerSet = new HashSet<ILowLevelMacRxEventListener>();

	public LowLevelMacSubsystem() {
		super((byte) 0x03);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// The buffer arrives positioned at the sequence number, and the command byte follows it,
		// so these two reads must stay in this order.
		byte sequenceNumber = message.get();
		switch (message.get()) {
		case RESPONSE:
			handleResponse(sequenceNumber, message, commData);
			break;
		case RX_EVENT:
			// [options][rssi][timestamp 4][data]
			EnumSet<LowLevelMacOption> options = LowLevelMacOption.fromByte(message.get());
			byte rssi = message.get();
			// ByteBuffer reads big-endian by default, the same order transceive uses when it
			// writes its timestamp with putInt.
			int timestamp = message.getInt();
			// Everything after the fixed header is the received frame; if nothing follows,
			// listeners get an empty array.
			byte[] data = new byte[message.remaining()];
			message.get(data);
			// Holding the set's lock keeps add and remove calls from other threads out while
			// iterating, and listeners are called under that lock.
			synchronized (rxListenerSet) {
				for (ILowLevelMacRxEventListener listener : rxListenerSet) {
					listener.lowLevelMacRxEventReceived(commData.getAccessPointId(), options, rssi, timestamp, data);
				}
			}
			break;
		default:
			logger.warn("AP {}: Unknown low level mac command", commData.getAccessPointId());
			break;
		}
	}

	public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, int timestamp, byte[] data,
			CommunicationData commData) throws Exception {
		// prepareFrameBuffer must come first: it clears the buffer and writes the sequence number
		// that handleResponse later compares the answer with.
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		message.put(TRANSCEIVE);
		message.put(toByte(options));
		message.putInt(timestamp);
		// With Command's default 512-byte buffer, the 8 header bytes leave 504 bytes for data;
		// more makes put throw BufferOverflowException before anything is written.
		message.put(data);
		writeFrame(commData);
	}

	/**
	 * Asks the TRX to listen up to timeout ms for the live OTAU info frame of the device with the given SGTIN.
	 */
	public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] deviceSgtin, CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		message.put(WAIT_FOR_LIVE_OTAU_INFO_FRAME);
		message.putInt(timeout);
		message.put(deviceSgtin);
		writeFrame(commData);
	}

	public void rxModeDefault(CommunicationData commData) throws Exception {
		// Only the command byte follows the header.
		sendDatalessCommand(RX_MODE_DEFAULT, commData);
	}

	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.add(listener);
		}
	}

	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.remove(listener);
		}
	}

	/**
	 * ORs the option bit values together, for example values 0x01 and 0x04 give 0x05, and an empty
	 * set gives 0.
	 */
	static <T extends Enum<T> & ILowLevelMacOption> byte toByte(EnumSet<T> options) {
		byte value = 0;
		for (T option : options) {
			value |= option.getValue();
		}
		return value;
	}
}
