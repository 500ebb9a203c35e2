package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.DataFrameReceivedEventArgs;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The local radio module on a serial port (nrjavaserial).
 * <p>
 * Each message [subsystem][sequence][command][data] travels in a frame:
 * 
 * <pre>
 * 0xFD | length (2 bytes, big-endian, of the message) | message | CRC-16 (2 bytes)
 * </pre>
 * 
 * The CRC (CCITT, polynomial 0x1021, start 0xFFFF) covers the length and the message. Behind the start byte, a byte
 * 0xFC or 0xFD is sent as 0xFC followed by the byte with bit 7 cleared; so 0xFD always starts a frame.
 * <p>
 * nrjavaserial only opens ports it has enumerated: the usual device names (/dev/ttyS*, /dev/ttyUSB*, /dev/ttyACM*,
 * ...) and those listed in the system property gnu.io.rxtx.SerialPorts. A port with another name that exists (e.g. the
 * link to a pseudo-terminal) is added to that property before the port is looked up.
 */
public class SerialCommDevice implements ICommDevice {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialCommDevice.class);

	static final byte FRAME_START = (byte) 0xFD;
	static final byte ESCAPE = (byte) 0xFC;
	private static final String SERIAL_PORTS_PROPERTY = "gnu.io.rxtx.SerialPorts";
	private static final int BAUD_RATE = 115200;
	private static final int MAX_MESSAGE_LENGTH = 1024;

	private final String portName;
	private final Set<IDataFrameReceivedListener> listeners = new CopyOnWriteArraySet<IDataFrameReceivedListener>();
	private SerialPort serialPort;
	private OutputStream outputStream;
	private Thread readerThread;
	private volatile boolean opened;

	public SerialCommDevice(String portName) {
		this.portName = portName;
	}

	@Override
	public synchronized void open() throws CommDeviceException {
		if (opened) {
			return;
		}
		try {
			registerPortName();
			CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(portName);
			serialPort = identifier.open(SerialCommDevice.class.getSimpleName(), 2000);
			serialPort.setSerialPortParams(BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// reads return at least every 200 ms, so the reader sees a close
			serialPort.enableReceiveTimeout(200);
			outputStream = serialPort.getOutputStream();
			InputStream inputStream = serialPort.getInputStream();
			opened = true;
			readerThread = new Thread(() -> readLoop(inputStream), "serial-" + portName);
			readerThread.setDaemon(true);
			readerThread.start();
			logger.info("SYSTEM: serial port {} opened", portName);
		} catch (NoSuchPortException e) {
			throw new CommDeviceException("No such port: " + portName, e);
		} catch (PortInUseException e) {
			throw new CommDeviceException("Port in use: " + portName, e);
		} catch (UnsupportedCommOperationException | IOException | RuntimeException e) {
			closeQuietly();
			throw new CommDeviceException("Could not open port " + portName, e);
		}
	}

	/**
	 * Lets nrjavaserial know a port outside its usual names, if such a file exists.
	 */
	private void registerPortName() {
		if (!new File(portName).exists()) {
			return;
		}
		String ports = System.getProperty(SERIAL_PORTS_PROPERTY);
		if (ports == null || ports.isEmpty()) {
			System.setProperty(SERIAL_PORTS_PROPERTY, portName);
		} else if (!(File.pathSeparator + ports + File.pathSeparator)
				.contains(File.pathSeparator + portName + File.pathSeparator)) {
			System.setProperty(SERIAL_PORTS_PROPERTY, ports + File.pathSeparator + portName);
		}
	}

	@Override
	public synchronized void close() throws CommDeviceException {
		closeQuietly();
	}

	private void closeQuietly() {
		opened = false;
		if (readerThread != null && readerThread != Thread.currentThread()) {
			try {
				readerThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		readerThread = null;
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
		outputStream = null;
	}

	@Override
	public boolean isOpened() {
		return opened;
	}

	@Override
	public void write(byte[] message) throws CommDeviceException {
		byte[] frame = encode(message);
		synchronized (this) {
			if (!opened) {
				throw new CommDeviceException("Port " + portName + " is not open");
			}
			try {
				outputStream.write(frame);
				outputStream.flush();
			} catch (IOException e) {
				throw new CommDeviceException("Could not write to port " + portName, e);
			}
		}
	}

	@Override
	public void addDataFrameReceivedListener(IDataFrameReceivedListener listener) {
		listeners.add(listener);
	}

	static byte[] encode(byte[] message) {
		byte[] body = new byte[message.length + 4];
		body[0] = (byte) (message.length >> 8);
		body[1] = (byte) message.length;
		System.arraycopy(message, 0, body, 2, message.length);
		int crc = crc16(body, 0, message.length + 2);
		body[message.length + 2] = (byte) (crc >> 8);
		body[message.length + 3] = (byte) crc;

		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 2 + 1);
		out.write(FRAME_START);
		for (byte b : body) {
			if (b == FRAME_START || b == ESCAPE) {
				out.write(ESCAPE);
				out.write(b & 0x7F);
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	static int crc16(byte[] data, int offset, int length) {
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	private void readLoop(InputStream in) {
		FrameDecoder decoder = new FrameDecoder();
		byte[] buffer = new byte[256];
		try {
			while (opened) {
				int count = in.read(buffer);
				if (count < 0) {
					break;
				}
				for (int i = 0; i < count; i++) {
					byte[] message = decoder.accept(buffer[i]);
					if (message != null) {
						fireFrameReceived(message);
					}
				}
			}
		} catch (IOException e) {
			if (opened) {
				logger.error("SYSTEM: reading serial port " + portName + " failed", e);
			}
		}
	}

	private void fireFrameReceived(byte[] message) {
		for (IDataFrameReceivedListener listener : listeners) {
			listener.frameReceived(this, new DataFrameReceivedEventArgs(ByteBuffer.wrap(message), "default"));
		}
	}

	/**
	 * Collects the bytes of one frame and returns its message when the frame is complete and its CRC is right.
	 */
	static class FrameDecoder {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private boolean inFrame;
		private boolean escaped;

		byte[] accept(byte b) {
			if (b == FRAME_START) {
				body.reset();
				inFrame = true;
				escaped = false;
				return null;
			}
			if (!inFrame) {
				return null;
			}
			if (b == ESCAPE) {
				escaped = true;
				return null;
			}
			body.write(escaped ? (b | 0x80) : b);
			escaped = false;

			byte[] data = body.toByteArray();
			if (data.length < 2) {
				return null;
			}
			int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			if (length > MAX_MESSAGE_LENGTH) {
				logger.warn("SYSTEM: serial frame too long ({} bytes), dropped", length);
				inFrame = false;
				return null;
			}
			if (data.length < length + 4) {
				return null;
			}
			inFrame = false;
			int crc = ((data[length + 2] & 0xFF) << 8) | (data[length + 3] & 0xFF);
			if (crc != crc16(data, 0, length + 2)) {
				logger.warn("SYSTEM: serial frame with wrong checksum dropped");
				return null;
			}
			byte[] message = new byte[length];
			System.arraycopy(data, 2, message, 0, length);
			return message;
		}
	}
}
