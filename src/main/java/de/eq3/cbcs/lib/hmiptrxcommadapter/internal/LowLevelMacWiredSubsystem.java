/*
 * Sends raw frames on the wired bus through TRX subsystem 0x07 and routes its answers, following
 * the same pattern as the radio low level MAC. Send methods fill the shared command buffer after
 * prepareFrameBuffer and send it with writeFrame. Responses go to SubSystem.handleResponse, which
 * drops any answer whose sequence number is not the last one sent. Received frames carry only
 * options and data and go to each registered wired listener.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacWiredOption;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The wired low level MAC subsystem (0x07): raw frames on the wired bus (HmIPW firmware update).
 */
public class LowLevelMacWiredSubsystem extends SubSystem {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacWiredSubsystem.class);

	static final byte TRANSCEIVE = 0x01;
	static final byte SET_DATA_RATE = 0x02;
	static final byte RESPONSE = 0x04;
	static final byte RX_EVENT = 0x05;

	private final Set<ILowLevelMacWiredRxEventListener> rxListenerSet = new HashSet<ILowLevelMacWiredRxEventListener>();

	public LowLevelMacWiredSubsystem() {
		super((byte) 0x07);
	}

	@Override
	public void handleMessage(ByteBuffer message, CommunicationData commData) {
		// The sequence number comes first, then the command byte, so the order of these reads
		// matters.
		byte sequenceNumber = message.get();
		switch (message.get()) {
		case RESPONSE:
			handleResponse(sequenceNumber, message, commData);
			break;
		case RX_EVENT:
			// [options][data]
			EnumSet<LowLevelMacWiredOption> options = LowLevelMacWiredOption.fromByte(message.get());
			// The remaining bytes after the options byte are the frame, possibly empty.
			byte[] data = new byte[message.remaining()];
			message.get(data);
			// Locked so listener registration from another thread cannot change the set
			// mid-iteration.
			synchronized (rxListenerSet) {
				for (ILowLevelMacWiredRxEventListener listener : rxListenerSet) {
					listener.lowLevelMacWiredRxEventReceived(commData.getAccessPointId(), options, data);
				}
			}
			break;
		default:
			logger.warn("AP {}: Unknown wired low level mac command", commData.getAccessPointId());
			break;
		}
	}

	public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, byte[] data,
			CommunicationData commData) throws Exception {
		// Starts the buffer with subsystem 0x07 and a fresh sequence number that the later
		// response must match.
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		message.put(TRANSCEIVE);
		// Uses the radio subsystem's OR of option bits, so both subsystems encode options the same
		// way.
		message.put(LowLevelMacSubsystem.toByte(options));
		message.put(data);
		writeFrame(commData);
	}

	public void setDataRate(EnumSet<LowLevelMacWiredOption> options, LowLevelMacWiredDataRate dataRate,
			CommunicationData commData) throws Exception {
		prepareFrameBuffer(commData);
		ByteBuffer message = commData.getCommand(this).getMessage();
		// The frame layout is the header, then SET_DATA_RATE, the options byte and one rate byte.
		message.put(SET_DATA_RATE);
		message.put(LowLevelMacSubsystem.toByte(options));
		message.put(dataRate.getValue());
		writeFrame(commData);
	}

	public void addLowLevelMacRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.add(listener);
		}
	}

	public void removeLowLevelMacRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
		synchronized (rxListenerSet) {
			rxListenerSet.remove(listener);
		}
	}
}
