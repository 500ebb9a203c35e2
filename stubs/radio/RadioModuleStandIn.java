/*
 * Stand-in for the HomeMatic IP radio module (the HMIP TRX coprocessor of a CCU, "HMIP_CCU2" adapter) that the
 * server opens on a serial port. These machines have no such module; this program plays it on the far end of a
 * pseudo-terminal pair made by socat:
 *
 *   socat pty,raw,echo=0,link=/tmp/hmip-radio pty,raw,echo=0,link=/tmp/hmip-radio-module &
 *   java stubs/radio/RadioModuleStandIn.java /tmp/hmip-radio-module
 *
 * and the server's settings say Adapter.1.Type=HMIP_CCU2, Adapter.1.Port=/tmp/hmip-radio.
 *
 * It speaks the framing of de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice
 * (0xFD | length 2 | message | CRC-16/CCITT 2, 0xFC/0xFD escaped as 0xFC, b & 0x7F) and answers the adapter's
 * messages [subsystem][sequence][command][data] from its own state: identify, SGTIN, versions, radio address,
 * network and backbone key, security counter, duty cycle (limit), carrier sense, link partners, listener addresses,
 * inclusion data, other key data (derived from its network key with HMAC-SHA256), and "send frame" with a status.
 * Every answer carries the sequence number of the command it answers. EMC test commands of the radio (TRX 0xA0..0xA4:
 * sync word, TX power, data rate, RX mode, EMC mode 0xB0..0xB9) are executed on its settings, acknowledged and
 * printed ("EMC <setting> <value>"); the production subsystem (0x06) generates a device's master (0x00) or local
 * (0x01) key data from the SGTIN and indexes it is given, derived as its other key data ("PRODUCTION ...").
 *
 * The key exchange of an inclusion is done for real, with AES-CCM (13-byte nonce of SGTIN bytes 3..11 and a 4-byte
 * nonce, 4-byte MIC) as de.eq3.cbcs.util.core.CbcMacAes computes it:
 *   - as the module, it answers the inclusion data request with the network key encrypted under the one time key
 *     (the device's 8-byte OTK and 8 bytes of its own) and then under its access point key (--ap-key, by default
 *     sixteen 'B' (0x42), the key the server's KeyServerWorker takes for the access point when Network.Key is set),
 *     with both MICs, its nonce and its OTK half;
 *   - as the actuator, it decrypts the network key from the inclusion accept ([new address 3][sequence 4]
 *     [encrypted network key 16][MIC 4][key server nonce 4][OTK half 8][OTK MIC 4]) with its device key (--device-key,
 *     by default 00112233445566778899AABBCCDDEEFF) and its OTK and checks both MICs; only then it takes the new
 *     address, acknowledges the accept and sends its inclusion confirmation. An accept it cannot verify is not
 *     acknowledged ("no reply"). The inclusion accept with a local key (command 0x18) is taken only if that key is
 *     its device key.
 *
 * It records each radio frame the server sends (printed as "TX <hex>") and simulates one HomeMatic IP switch
 * actuator (HmIP-PS) in radio range:
 *   - the line "include" on stdin makes the actuator send its device inclusion request; the inclusion accept the
 *     server sends back gives the actuator its new address and the network key (printed as "DEVICE address ..."),
 *   - a switching command (direct execution start, level command) the server sends to the actuator is acknowledged
 *     (with RSSI), and the actuator answers with a status frame holding the level the command asked for; a status
 *     request is answered with the status as it is,
 *   - frames to other addresses are answered "no reply", multicast frames are acknowledged,
 *   - configuration: the actuator answers each configuration frame with an ANSWER frame (same application sequence):
 *     it creates and removes links (partner address and channel per channel), takes the parameters written (by index
 *     or by offset) between the start and the commit of a parameter setting into the list the start names (its own
 *     list or a link's), and answers a configuration data request and a link partner list request with what it
 *     keeps (printed as "DEVICE channel <n> link +/- ..." and "DEVICE channel <n> list <l> ... committed {...}"),
 *   - firmware updates: the background update's frames (init, data, continue, end, do) are answered with the OTAU
 *     status the actuator is in (the address of the image data it expects next); frames handed over for the OTAU
 *     interval are sent at once and their result raised as the module's "frame sent on interval" event. The live
 *     update: a reboot service frame sends the actuator into its bootloader, which announces itself with an info frame
 *     to the module that waits for it, and takes the firmware as low level MAC frames (init with the image size, page
 *     parts, end). After an acknowledged "do", or the live update's end frame once the whole image the init announced
 *     arrived, the actuator restarts with the new firmware and sends its inclusion request with the new version, as a
 *     device does; after an end frame with the image incomplete it restarts with the old version.
 *   - exclusion: the actuator answers an exclusion request with exclusion ready; the exclusion conclude then makes it
 *     forget its network key, its address, links and parameters ("DEVICE excluded ..."): "include" pairs it anew.
 *   - service frames (as a service-mode inclusion lets the server send them): a test step [step][data] is answered
 *     with its result [step][status][data] (step 1, the relay test, switches channel 3 to the level given; another
 *     step fails with status 1), setting or asking the test state is answered with the test state, EMC commands and
 *     data are printed ("DEVICE EMC ...").
 * With --remote the simulated device is a remote with two keys (HmIP-WRC2, SGTIN 3014F711A00010D6C9A1B2C3, device key
 * 0F1E2D3C4B5A69788796A5B4C3D2E1F0) instead, paired the same way; "press <channel> short" and "press <channel> long"
 * on stdin make it send the key press to the access point as an unconditional switch command (a long press repeats
 * it while the key is held, the last frame asks for an answer).
 * Frames it delivers to the server are printed as "RX <hex>". Other stdin lines: "frames" (list the recorded
 * frames), "state" (print the module's state), "quit".
 *
 * Options: --sgtin <24 hex> (the module's SGTIN), --device-sgtin <24 hex>, --device-address <6 hex>,
 * --device-type <4 hex> (manufacturer device type of the actuator), --rssi <dBm as positive number>,
 * --ap-key <32 hex>, --device-key <32 hex>, --remote.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RadioModuleStandIn {

	// subsystems and their response commands
	static final int BOOTLOADER = 0x00, TRX = 0x01, HMIP_STACK = 0x02, LLM = 0x03, LLM_WIRED = 0x07, ROUTING = 0x0A,
			BACKBONE = 0x0C, PRODUCTION = 0x06, COMMON = 0xFE, UNSUPPORTED = 0xFF;
	static final int ACK = 1, BUSY = 2, WRONG_INPUT_TRX = 3, NO_REPLY = 4, WRONG_INPUT_STACK = 10;

	static final HexFormat HEX = HexFormat.of().withUpperCase();

	// module state
	byte[] sgtin = HEX.parseHex("3014F711A0000E1D2C3B4A59");
	int address = 0;
	byte[] networkKey = new byte[16];
	byte[] backboneKey = new byte[16];
	long securityCounter = 1;
	int dutyCycleHalfPercent = 0;
	int dutyCycleLimit = 180;
	int carrierSenseHalfPercent = 4;
	int sendAttempts = 3;
	int csmaAttempts = 3;
	int routerAddress = 0;
	boolean routing;
	final Map<Integer, byte[]> linkPartners = new LinkedHashMap<>();
	final Set<Integer> listenerAddresses = new LinkedHashSet<>();
	final List<byte[]> recordedFrames = new ArrayList<>();
	byte[] accessPointKey = "BBBBBBBBBBBBBBBB".getBytes(StandardCharsets.US_ASCII);
	final SecureRandom random = new SecureRandom();

	// the simulated switch actuator
	byte[] deviceSgtin = HEX.parseHex("3014F711A0001F58A9A3B4C5");
	int deviceAddress = 0x1F58A9;
	int deviceFactoryAddress;
	int deviceType = 0x0107; // HmIP-PS (device type 263 of device_ps.xml)
	int deviceRssi = 62;
	int deviceSequence = 0;
	int deviceLevel = 0;
	int deviceTestState = 0;
	final Map<String, String> emcSettings = new LinkedHashMap<>();
	byte[] deviceKey = HEX.parseHex("00112233445566778899AABBCCDDEEFF");
	byte[] deviceNonce = new byte[4];
	byte[] deviceOtk = new byte[8];
	byte[] deviceNetworkKey;
	boolean deviceExclusionReady;
	int deviceApplicationSequence = 0;
	int keystrokeCounter = 0;
	int deviceFirmware = 0x010204;
	// the firmware update the actuator receives: version, image size, bytes received; the live update's bootloader
	// keeps the pages it received ([length 2][page] each)
	int updateVersion, updateSize, updateReceived;
	final ByteArrayOutputStream bootloaderImage = new ByteArrayOutputStream();
	// the actuator's configuration: parameter lists ([index] = value) and link partners (address << 8 | channel) by
	// channel; the list of the parameter setting started and the values written to it so far
	final Map<ParameterList, TreeMap<Integer, Integer>> deviceParameters = new HashMap<>();
	final Map<Integer, List<Integer>> deviceLinks = new HashMap<>();
	ParameterList settingList;
	final TreeMap<Integer, Integer> settingValues = new TreeMap<>();
	boolean bootloader;
	long bootloaderAt;

	final OutputStream out;

	RadioModuleStandIn(OutputStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java RadioModuleStandIn.java <pty> [--sgtin hex] [--device-sgtin hex] "
					+ "[--device-address hex] [--device-type hex] [--rssi n] [--ap-key hex] [--device-key hex] [--remote]");
			System.exit(2);
		}
		InputStream in = new FileInputStream(args[0]);
		RadioModuleStandIn module = new RadioModuleStandIn(new FileOutputStream(args[0]));
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--sgtin" -> module.sgtin = HEX.parseHex(args[++i]);
			case "--device-sgtin" -> module.deviceSgtin = HEX.parseHex(args[++i]);
			case "--device-address" -> module.deviceAddress = Integer.parseInt(args[++i], 16);
			case "--device-type" -> module.deviceType = Integer.parseInt(args[++i], 16);
			case "--rssi" -> module.deviceRssi = Integer.parseInt(args[++i]);
			case "--ap-key" -> module.accessPointKey = HEX.parseHex(args[++i]);
			case "--device-key" -> module.deviceKey = HEX.parseHex(args[++i]);
			case "--remote" -> {
				// an HmIP-WRC2 (device type 261 of device_wrc2.xml) in place of the HmIP-PS
				module.deviceSgtin = HEX.parseHex("3014F711A00010D6C9A1B2C3");
				module.deviceAddress = 0x10D6C9;
				module.deviceType = 0x0105;
				module.deviceKey = HEX.parseHex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
			}
			default -> throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		module.deviceFactoryAddress = module.deviceAddress;
		Thread console = new Thread(module::readConsole, "console");
		console.setDaemon(true);
		console.start();
		log("READY sgtin " + HEX.formatHex(module.sgtin) + " on " + args[0]);
		module.readPort(in);
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	// ---------------------------------------------------------------- serial framing

	void readPort(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		boolean inFrame = false, escaped = false;
		int b;
		while ((b = in.read()) >= 0) {
			if (b == 0xFD) {
				body.reset();
				inFrame = true;
				escaped = false;
				continue;
			}
			if (!inFrame) {
				continue;
			}
			if (b == 0xFC) {
				escaped = true;
				continue;
			}
			body.write(escaped ? b | 0x80 : b);
			escaped = false;
			byte[] data = body.toByteArray();
			if (data.length < 2) {
				continue;
			}
			int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			if (data.length < length + 4) {
				continue;
			}
			inFrame = false;
			int crc = ((data[length + 2] & 0xFF) << 8) | (data[length + 3] & 0xFF);
			if (crc != crc16(data, length + 2)) {
				log("ERR checksum");
				continue;
			}
			handleMessage(Arrays.copyOfRange(data, 2, 2 + length));
		}
		log("EOF");
	}

	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	synchronized void write(byte[] message) {
		byte[] body = new byte[message.length + 4];
		body[0] = (byte) (message.length >> 8);
		body[1] = (byte) message.length;
		System.arraycopy(message, 0, body, 2, message.length);
		int crc = crc16(body, message.length + 2);
		body[message.length + 2] = (byte) (crc >> 8);
		body[message.length + 3] = (byte) crc;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xFD);
		for (byte b : body) {
			if ((b & 0xFF) == 0xFC || (b & 0xFF) == 0xFD) {
				frame.write(0xFC);
				frame.write(b & 0x7F);
			} else {
				frame.write(b);
			}
		}
		try {
			out.write(frame.toByteArray());
			out.flush();
		} catch (IOException e) {
			log("ERR write " + e.getMessage());
		}
	}

	/** [subsystem][sequence][responseCommand][code][data] */
	void respond(int subsystem, byte sequence, int responseCommand, int code, byte[] data) {
		ByteBuffer bb = ByteBuffer.allocate(4 + data.length);
		bb.put((byte) subsystem).put(sequence).put((byte) responseCommand).put((byte) code).put(data);
		write(bb.array());
	}

	// ---------------------------------------------------------------- commands

	synchronized void handleMessage(byte[] message) {
		if (message.length < 3) {
			log("ERR short message " + HEX.formatHex(message));
			return;
		}
		int subsystem = message[0] & 0xFF;
		byte sequence = message[1];
		int command = message[2] & 0xFF;
		ByteBuffer data = ByteBuffer.wrap(message, 3, message.length - 3).slice();
		switch (subsystem) {
		case COMMON -> common(sequence, command, data);
		case TRX -> trx(sequence, command, data);
		case PRODUCTION -> production(sequence, command, data);
		case HMIP_STACK -> stack(sequence, command, data);
		case BACKBONE -> backbone(sequence, command, data);
		case ROUTING -> routing(sequence, command, data);
		case LLM, LLM_WIRED -> lowLevelMac(subsystem, sequence, command, data);
		case BOOTLOADER -> respond(BOOTLOADER, sequence, 0x04, ACK, command == 0x02 ? new byte[] { 1, 2, 0 } : new byte[0]);
		default -> write(new byte[] { (byte) UNSUPPORTED, sequence, (byte) command });
		}
	}

	void common(byte sequence, int command, ByteBuffer data) {
		final int response = 0x05;
		switch (command) {
		case 0x01 -> respond(COMMON, sequence, response, ACK, "HMIP_TRX_App".getBytes(StandardCharsets.US_ASCII));
		case 0x02, 0x03 -> respond(COMMON, sequence, response, ACK, new byte[0]);
		case 0x04 -> respond(COMMON, sequence, response, ACK, sgtin);
		default -> respond(COMMON, sequence, response, WRONG_INPUT_TRX, new byte[0]);
		}
	}

	void trx(byte sequence, int command, ByteBuffer data) {
		final int response = 0x04;
		switch (command) {
		// application, bootloader and radio firmware version
		case 0x02 -> respond(TRX, sequence, response, ACK, new byte[] { 4, 0, 6, 1, 2, 0, 1, 0, 0 });
		case 0x03 -> respond(TRX, sequence, response, ACK, new byte[] { (byte) dutyCycleHalfPercent });
		case 0x07 -> {
			if (data.remaining() != 1) {
				respond(TRX, sequence, response, WRONG_INPUT_TRX, new byte[0]);
				return;
			}
			dutyCycleLimit = data.get() & 0xFF;
			respond(TRX, sequence, response, ACK, new byte[0]);
		}
		case 0x08 -> {
			factoryReset();
			respond(TRX, sequence, response, ACK, new byte[0]);
		}
		case 0x09 -> respond(TRX, sequence, response, ACK, new byte[] { 0x04 });
		case 0x0A -> respond(TRX, sequence, response, ACK, new byte[] { (byte) carrierSenseHalfPercent });
		case 0xD2 -> respond(TRX, sequence, response, ACK, new byte[] { 0 });
		case 0xA0, 0xA1, 0xA2, 0xA3, 0xA4 -> emc(sequence, command, remaining(data));
		default -> respond(TRX, sequence, response, WRONG_INPUT_TRX, new byte[0]);
		}
	}

	static final String[] EMC_SETTINGS = { "sync word", "tx power", "data rate", "rx mode", "mode" };
	static final String[] EMC_MODES = { "TX_CW_868", "TX_CW_869", "TX_RANDOM_868_10K", "TX_RANDOM_869_10K",
			"TX_RANDOM_868_100K", "TX_RANDOM_869_50K", "868_10K", "869_10K", "868_100K", "869_50K" };

	/** An EMC test command: sets one of the radio's EMC settings (the mode one of 0xB0..0xB9). */
	void emc(byte sequence, int command, byte[] data) {
		String setting = EMC_SETTINGS[command - 0xA0];
		boolean mode = command == 0xA4;
		if (data.length == 0 || mode && ((data[0] & 0xFF) < 0xB0 || (data[0] & 0xFF) > 0xB9)) {
			respond(TRX, sequence, 0x04, WRONG_INPUT_TRX, new byte[0]);
			return;
		}
		String value = mode ? EMC_MODES[(data[0] & 0xFF) - 0xB0]
				: data.length == 1 ? String.valueOf(data[0] & 0xFF) : HEX.formatHex(data);
		emcSettings.put(setting, value);
		log("EMC " + setting + " " + value);
		respond(TRX, sequence, 0x04, ACK, new byte[0]);
	}

	/**
	 * Production tool: the master (0x00) or local (0x01) key data of a device from [SGTIN 12][SGTIN bytes 8..11]
	 * [index A][index B or C], answered [0x80][code][key data 16].
	 */
	void production(byte sequence, int command, ByteBuffer data) {
		final int response = 0x80;
		if (command > 0x01 || data.remaining() != 18) {
			respond(PRODUCTION, sequence, response, WRONG_INPUT_TRX, new byte[0]);
			return;
		}
		byte[] input = remaining(data);
		String kind = command == 0x00 ? "master key data" : "local key data";
		byte[] keyData = derive(kind, input, 16);
		log(String.format("PRODUCTION %s %s %d %d: %s", kind, HEX.formatHex(input, 0, 12), input[16] & 0xFF,
				input[17] & 0xFF, HEX.formatHex(keyData)));
		respond(PRODUCTION, sequence, response, ACK, keyData);
	}

	void factoryReset() {
		address = 0;
		networkKey = new byte[16];
		backboneKey = new byte[16];
		securityCounter = 1;
		linkPartners.clear();
		listenerAddresses.clear();
		log("FACTORY_RESET");
	}

	void stack(byte sequence, int command, ByteBuffer data) {
		final int response = 0x06;
		byte[] none = new byte[0];
		switch (command) {
		case 0x00 -> {
			if (data.remaining() != 3) {
				respond(HMIP_STACK, sequence, response, WRONG_INPUT_STACK, none);
				return;
			}
			address = read3(data);
			log(String.format("ADDRESS %06X", address));
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x01 -> respond(HMIP_STACK, sequence, response, ACK, int3(address));
		case 0x02 -> {
			if (data.remaining() != 16) {
				respond(HMIP_STACK, sequence, response, WRONG_INPUT_STACK, none);
				return;
			}
			data.get(networkKey);
			log("NETWORK_KEY set");
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x03 -> {
			data.get(); // burst mode
			sendFrame(sequence, remaining(data));
		}
		case 0x1D -> {
			data.get(); // send count
			data.get(); // burst mode
			sendFrame(sequence, remaining(data));
		}
		case 0x15 -> {
			data.get(); // new OTAU interval
			data.get(); // burst mode
			sendOnOtauInterval(sequence, remaining(data));
		}
		case 0x17 -> respond(HMIP_STACK, sequence, response, ACK, none);
		case 0x04 -> {
			if (data.remaining() != 7) {
				respond(HMIP_STACK, sequence, response, WRONG_INPUT_STACK, none);
				return;
			}
			int partner = read3(data);
			linkPartners.put(partner, remaining(data));
			log(String.format("LINK_PARTNER + %06X", partner));
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x05 -> {
			int partner = read3(data);
			boolean removed = linkPartners.remove(partner) != null;
			log(String.format("LINK_PARTNER - %06X", partner));
			respond(HMIP_STACK, sequence, response, removed ? ACK : WRONG_INPUT_STACK, none);
		}
		case 0x12 -> {
			ByteBuffer list = ByteBuffer.allocate(3 * linkPartners.size());
			linkPartners.keySet().forEach(partner -> list.put(int3(partner)));
			respond(HMIP_STACK, sequence, response, ACK, list.array());
		}
		case 0x08 -> {
			securityCounter = data.getInt() & 0xFFFFFFFFL;
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x0A -> respond(HMIP_STACK, sequence, response, ACK, ByteBuffer.allocate(4).putInt((int) securityCounter).array());
		case 0x0B -> {
			csmaAttempts = data.get() & 0xFF;
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x0C -> respond(HMIP_STACK, sequence, response, ACK, new byte[] { (byte) csmaAttempts });
		case 0x0D -> {
			sendAttempts = data.get() & 0xFF;
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x0E -> respond(HMIP_STACK, sequence, response, ACK, new byte[] { (byte) sendAttempts });
		case 0x0F -> {
			listenerAddresses.add(read3(data));
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		case 0x10 -> {
			listenerAddresses.remove(read3(data));
			respond(HMIP_STACK, sequence, response, ACK, none);
		}
		// inclusion data (also with local key): [SGTIN 12][nonce 4][OTK 8]..., accept data: [authentication data 2] first
		case 0x11, 0x1E, 0x1B, 0x1C -> {
			byte[] request = remaining(data);
			int offset = command == 0x1B || command == 0x1C ? 2 : 0;
			if (request.length < offset + 24) {
				respond(HMIP_STACK, sequence, response, WRONG_INPUT_STACK, none);
				return;
			}
			respond(HMIP_STACK, sequence, response, ACK, inclusionData(Arrays.copyOfRange(request, offset, offset + 12),
					Arrays.copyOfRange(request, offset + 12, offset + 16), Arrays.copyOfRange(request, offset + 16, offset + 24)));
		}
		case 0x13 -> respond(HMIP_STACK, sequence, response, ACK, derive("network key", sgtin, 66));
		case 0x14 -> respond(HMIP_STACK, sequence, response, data.remaining() == 66 ? ACK : WRONG_INPUT_STACK, none);
		case 0x18 -> {
			// inclusion accept with local key: [destination 3][SGTIN 12][nonce 4][OTK 8][key 16][new address 3]...
			byte[] accept = remaining(data);
			record(accept);
			if (accept.length < 46 || !Arrays.equals(Arrays.copyOfRange(accept, 3, 15), deviceSgtin)) {
				respond(HMIP_STACK, sequence, response, NO_REPLY, none);
			} else if (!Arrays.equals(Arrays.copyOfRange(accept, 27, 43), deviceKey)) {
				log("DEVICE inclusion accept refused (not its device key)");
				respond(HMIP_STACK, sequence, response, NO_REPLY, none);
			} else {
				deviceAddress = ((accept[43] & 0xFF) << 16) | ((accept[44] & 0xFF) << 8) | (accept[45] & 0xFF);
				log(String.format("DEVICE address %06X", deviceAddress));
				respond(HMIP_STACK, sequence, response, ACK, new byte[] { (byte) deviceRssi });
			}
		}
		case 0x19 -> respond(HMIP_STACK, sequence, response, ACK, derive("adapter mic", sgtin, 17));
		case 0x1A -> respond(HMIP_STACK, sequence, response, ACK, derive("connection", remaining(data), 53));
		default -> respond(HMIP_STACK, sequence, response, WRONG_INPUT_STACK, none);
		}
	}

	void backbone(byte sequence, int command, ByteBuffer data) {
		final int response = 0x08;
		byte[] none = new byte[0];
		switch (command) {
		case 0x01 -> {
			routing = data.get() != 0;
			respond(BACKBONE, sequence, response, ACK, none);
		}
		case 0x02 -> respond(BACKBONE, sequence, response, ACK, backboneKey);
		case 0x03 -> {
			if (data.remaining() != 16) {
				respond(BACKBONE, sequence, response, WRONG_INPUT_TRX, none);
				return;
			}
			data.get(backboneKey);
			log("BACKBONE_KEY set");
			respond(BACKBONE, sequence, response, ACK, none);
		}
		case 0x04 -> respond(BACKBONE, sequence, response, ACK, derive("backbone key", sgtin, 66));
		case 0x05 -> respond(BACKBONE, sequence, response, ACK, none);
		case 0x06, 0x07 -> respond(BACKBONE, sequence, response, ACK, derive("backbone inclusion", remaining(data), 36));
		case 0x0A -> log("ROUTE_STATE " + HEX.formatHex(remaining(data)));
		default -> respond(BACKBONE, sequence, response, WRONG_INPUT_TRX, none);
		}
	}

	void routing(byte sequence, int command, ByteBuffer data) {
		final int response = 0x03;
		byte[] none = new byte[0];
		switch (command) {
		case 0x01 -> {
			routerAddress = read3(data);
			respond(ROUTING, sequence, response, ACK, none);
		}
		case 0x02, 0x06 -> respond(ROUTING, sequence, response, ACK, none);
		case 0x08 -> respond(ROUTING, sequence, response, ACK, derive("routing key", remaining(data), 16));
		case 0x09 -> respond(ROUTING, sequence, response, ACK, int3(routerAddress));
		case 0x0A -> {
			record(remaining(data));
			respond(ROUTING, sequence, response, ACK, none);
		}
		default -> respond(ROUTING, sequence, response, WRONG_INPUT_TRX, none);
		}
	}

	void lowLevelMac(int subsystem, byte sequence, int command, ByteBuffer data) {
		byte[] frame = null;
		if (command == 0x01) {
			data.get(); // options
			if (subsystem == LLM) {
				data.getInt(); // timestamp
			}
			frame = remaining(data);
			record(frame);
		}
		respond(subsystem, sequence, 0x04, command >= 0x01 && command <= 0x03 ? ACK : WRONG_INPUT_TRX, new byte[0]);
		if (subsystem == LLM && frame != null) {
			bootloaderReceives(frame);
		} else if (subsystem == LLM && command == 0x02 && data.remaining() >= 16) {
			data.getInt(); // timeout
			byte[] sgtinWaitedFor = remaining(data);
			if (bootloader && Arrays.equals(sgtinWaitedFor, deviceSgtin)) {
				announceBootloader();
			}
		}
	}

	// ---------------------------------------------------------------- radio

	void record(byte[] frame) {
		recordedFrames.add(frame);
		log("TX " + HEX.formatHex(frame));
	}

	/**
	 * "Send frame": records the frame and answers with its status: multicast and the actuator's address are
	 * acknowledged (the actuator with its RSSI), any other address got no reply. The actuator then answers a
	 * switching command with its status.
	 */
	void sendFrame(byte sequence, byte[] frame) {
		record(frame);
		if (frame.length < 9) {
			respond(HMIP_STACK, sequence, 0x06, WRONG_INPUT_STACK, new byte[0]);
			return;
		}
		dutyCycleHalfPercent = Math.min(200, dutyCycleHalfPercent + 1);
		int destination = ((frame[3] & 0xFF) << 16) | ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
		if ((destination & 0xF00000) == 0xF00000 || (destination & 0xF00000) == 0xE00000) {
			respond(HMIP_STACK, sequence, 0x06, ACK, new byte[0]);
		} else if (destination == deviceAddress && frame.length > 9 && (frame[0] & 0x0F) == CONTENT_NETWORK_MANAGEMENT
				&& (frame[9] & 0xFF) == NM_DEVICE_INCLUSION_ACCEPT) {
			int accessPoint = ((frame[6] & 0xFF) << 16) | ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
			if (deviceTakesAccept(Arrays.copyOfRange(frame, 10, frame.length))) {
				respond(HMIP_STACK, sequence, 0x06, ACK, new byte[] { (byte) deviceRssi });
				sendInclusionConfirmation(accessPoint);
			} else {
				respond(HMIP_STACK, sequence, 0x06, NO_REPLY, new byte[0]);
			}
		} else if (destination == deviceAddress) {
			respond(HMIP_STACK, sequence, 0x06, ACK, new byte[] { (byte) deviceRssi });
			deviceReceives(frame);
		} else {
			respond(HMIP_STACK, sequence, 0x06, NO_REPLY, new byte[0]);
		}
	}

	/**
	 * "Send frame on OTAU interval": takes the frame and sends it on the interval at once, then raises the "frame sent
	 * on interval" event [0x02][0][0x16][status] (acknowledged by the actuator or multicast, else no reply).
	 */
	void sendOnOtauInterval(byte sequence, byte[] frame) {
		record(frame);
		if (frame.length < 9) {
			respond(HMIP_STACK, sequence, 0x06, WRONG_INPUT_STACK, new byte[0]);
			return;
		}
		respond(HMIP_STACK, sequence, 0x06, ACK, new byte[0]);
		int destination = ((frame[3] & 0xFF) << 16) | ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
		boolean multicast = (destination & 0xF00000) == 0xF00000 || (destination & 0xF00000) == 0xE00000;
		write(new byte[] { (byte) HMIP_STACK, 0, 0x16, (byte) (multicast || destination == deviceAddress ? ACK : NO_REPLY) });
		if (destination == deviceAddress) {
			deviceReceives(frame);
		}
	}

	/** Delivers a frame to the server as received radio frame: [0x02][0][0x07][rssi][frame]. */
	void deliver(byte[] frame) {
		ByteBuffer bb = ByteBuffer.allocate(4 + frame.length);
		bb.put((byte) HMIP_STACK).put((byte) 0).put((byte) 0x07).put((byte) deviceRssi).put(frame);
		write(bb.array());
		log("RX " + HEX.formatHex(frame));
	}

	// ---------------------------------------------------------------- the simulated HmIP-PS
	// Frame layout as de.eq3.cbcs.protocol.hmip builds it: MAC header [IP address extension << 4 | content type]
	// [version << 4 | hop limit << 1 | QoS][security << 6 | flags][destination 3][source 3]
	// ([security number 4][MIC 4] if secured)[IP addresses as the extension says], then the content header.

	static final int CONTENT_APPLICATION = 0x00, CONTENT_NETWORK_MANAGEMENT = 0x01;
	static final int APP_ANSWER = 0x02, APP_STATUS = 0x05, APP_DIRECT_EXECUTION = 0x06, APP_UNCONDITIONAL_SWITCH = 0x08,
			APP_LEVEL_COMMAND = 0x0A, APP_SERVICE = 0x20, APP_STATUS_REQUEST = 0x21, APP_OTAU = 0x3F;
	static final int OTAU_INIT = 0x00, OTAU_DATA = 0x01, OTAU_DO = 0x02, OTAU_STATUS = 0x03, OTAU_CONTINUE = 0x04,
			OTAU_END = 0x05, OTAU_ACK = 0x00, OTAU_NAK = 0x80, OTAU_NAK_MISSING_UPDATE_FRAME = 0x81,
			OTAU_NAK_MISMATCHED_FIRMWARE_TYPE = 0x82;
	static final int APP_CONFIGURATION = 0x01, APP_RESPONSE_REQUESTED = 0x80;
	static final int CONFIG_CREATE_LINK = 0x01, CONFIG_REMOVE_LINK = 0x02, CONFIG_LINK_PARTNER_LIST_REQUEST = 0x03,
			CONFIG_DATA_REQUEST = 0x04, CONFIG_START_PARAMETER_SETTING = 0x05, CONFIG_COMMIT_PARAMETER_SETTING = 0x06,
			CONFIG_SET_PARAMETER_BY_OFFSET = 0x07, CONFIG_SET_PARAMETER_BY_INDEX = 0x08,
			CONFIG_LINK_PARTNER_LIST_RESPONSE = 0x0A, CONFIG_DATA_RESPONSE = 0x0B;
	static final int ANSWER_ACK = 0x00, ANSWER_NAK = 0x80, ANSWER_NAK_PEER_UNKNOWN = 0x84,
			ANSWER_NAK_OPERATION_NOT_ALLOWED = 0x85;
	static final int PAIRS_PER_FRAME = 9, PARTNERS_PER_FRAME = 8;
	static final int SERVICE_REBOOT = 0x09;
	static final int SERVICE_EMC_COMMAND = 0x03, SERVICE_EMC_DATA = 0x04, SERVICE_EXECUTE_TEST_STEP = 0x80,
			SERVICE_REPORT_TEST_RESULT = 0x81, SERVICE_SET_TEST_STATUS = 0x82, SERVICE_REPORT_TEST_STATUS = 0x83,
			SERVICE_REQUEST_TEST_STATUS = 0x84;
	static final int EXECUTION_START = 0x02;
	static final int NM_DEVICE_INCLUSION_REQUEST = 0x01, NM_DEVICE_INCLUSION_ACCEPT = 0x11,
			NM_DEVICE_INCLUSION_CONFIRMATION = 0x21, NM_DEVICE_EXCLUDE_REQUEST = 0xF1, NM_DEVICE_EXCLUDE_READY = 0xF2,
			NM_DEVICE_EXCLUDE_CONCLUDE = 0xF3;
	static final int STATUS_DATA_LEVEL = 0x02;
	static final int[][] IP_EXTENSION_LENGTHS = { { 0, 0 }, { 3, 0 }, { 0, 3 }, { 3, 3 }, { 4, 0 }, { 16, 0 }, { 0, 4 },
			{ 0, 16 }, { 4, 3 }, { 16, 3 }, { 3, 4 }, { 3, 16 } };

	ByteBuffer macHeader(int contentType, int destination, boolean secured, int capacity) {
		ByteBuffer bb = ByteBuffer.allocate(capacity);
		bb.put((byte) contentType);
		bb.put((byte) (3 << 1));
		bb.put((byte) (secured ? 0x40 : 0x00));
		bb.put(int3(destination));
		bb.put(int3(deviceAddress));
		if (secured) {
			bb.putInt(++deviceSequence);
			bb.put(new byte[4]); // MIC, filled in by sign()
		}
		return bb;
	}

	/** Puts a MIC over the frame (HMAC of the network key) into the security field. */
	byte[] sign(ByteBuffer bb) {
		byte[] frame = Arrays.copyOf(bb.array(), bb.position());
		byte[] mic = derive("mic", frame, 4);
		System.arraycopy(mic, 0, frame, 13, 4);
		return frame;
	}

	/** The actuator's device inclusion request to all devices. */
	void sendInclusionRequest() {
		ByteBuffer bb = macHeader(CONTENT_NETWORK_MANAGEMENT, 0xF00001, false, 64);
		bb.put((byte) NM_DEVICE_INCLUSION_REQUEST);
		bb.put(deviceSgtin);
		bb.putShort((short) 0x0001); // manufacturer code
		bb.putShort((short) deviceType);
		bb.put(int3(deviceFirmware)); // firmware version
		bb.put((byte) 0x0C); // pairing and default key inclusion accepted
		bb.put((byte) 0x00); // permanent listener
		random.nextBytes(deviceNonce);
		random.nextBytes(deviceOtk);
		bb.put(deviceNonce);
		bb.put(derive("mic jd", deviceNonce, 4));
		bb.put(deviceOtk);
		deliver(Arrays.copyOf(bb.array(), bb.position()));
	}

	/**
	 * The module's inclusion data: [network key under OTK, then under the access point key 16][its MIC 4]
	 * [MIC of the network key under the OTK 4][module nonce 4][module half of the OTK 8].
	 */
	byte[] inclusionData(byte[] jdSgtin, byte[] jdNonce, byte[] jdOtk) {
		byte[] otkHalf = new byte[8];
		byte[] nonceAP = new byte[4];
		random.nextBytes(otkHalf);
		random.nextBytes(nonceAP);
		byte[] otk = concat(jdOtk, otkHalf);
		byte[] otkNonce = exchangeNonce(jdSgtin, jdNonce);
		byte[] otkEncrypted = ccm(otk, networkKey, otkNonce);
		byte[] apNonce = exchangeNonce(jdSgtin, nonceAP);
		return concat(ccm(accessPointKey, otkEncrypted, apNonce), mic(accessPointKey, otkEncrypted, apNonce),
				mic(otk, networkKey, otkNonce), nonceAP, otkHalf);
	}

	/**
	 * The actuator checks the inclusion accept: the network key decrypted with its device key and then with the OTK,
	 * each MIC right. Only then it takes the network key and its new address.
	 */
	boolean deviceTakesAccept(byte[] accept) {
		if (accept.length < 43) {
			log("DEVICE inclusion accept refused (too short)");
			return false;
		}
		byte[] keyServerNonce = exchangeNonce(deviceSgtin, Arrays.copyOfRange(accept, 27, 31));
		byte[] otkEncrypted = ccm(deviceKey, Arrays.copyOfRange(accept, 7, 23), keyServerNonce);
		if (!Arrays.equals(mic(deviceKey, otkEncrypted, keyServerNonce), Arrays.copyOfRange(accept, 23, 27))) {
			log("DEVICE inclusion accept refused (wrong MIC under the device key)");
			return false;
		}
		byte[] otk = concat(deviceOtk, Arrays.copyOfRange(accept, 31, 39));
		byte[] otkNonce = exchangeNonce(deviceSgtin, deviceNonce);
		byte[] key = ccm(otk, otkEncrypted, otkNonce);
		if (!Arrays.equals(mic(otk, key, otkNonce), Arrays.copyOfRange(accept, 39, 43))) {
			log("DEVICE inclusion accept refused (wrong MIC under the one time key)");
			return false;
		}
		deviceNetworkKey = key;
		deviceAddress = ((accept[0] & 0xFF) << 16) | ((accept[1] & 0xFF) << 8) | (accept[2] & 0xFF);
		log(String.format("DEVICE address %06X network key %s", deviceAddress, HEX.formatHex(deviceNetworkKey)));
		return true;
	}

	/** The actuator confirms its inclusion from its new address. */
	void sendInclusionConfirmation(int accessPoint) {
		ByteBuffer bb = macHeader(CONTENT_NETWORK_MANAGEMENT, accessPoint, true, 32);
		bb.put((byte) NM_DEVICE_INCLUSION_CONFIRMATION);
		deliver(sign(bb));
	}

	/** The index of the content header: after the MAC header, its security field and the IP addresses. */
	static int contentIndex(byte[] frame) {
		int extension = (frame[0] >> 4) & 0x0F;
		boolean secured = ((frame[2] >> 6) & 0x03) != 0;
		int index = 9 + (secured ? 8 : 0);
		if (extension < IP_EXTENSION_LENGTHS.length) {
			index += IP_EXTENSION_LENGTHS[extension][0] + IP_EXTENSION_LENGTHS[extension][1];
		}
		return index;
	}

	/**
	 * A frame sent to the actuator: a switching command (direct execution start or level command) sets the level of
	 * its channel and is answered with the status; a status request or another switching command is answered with the
	 * status as it is; OTAU, service, configuration and exclusion frames go to their handling.
	 */
	void deviceReceives(byte[] frame) {
		int contentType = frame[0] & 0x0F;
		int index = contentIndex(frame);
		int source = ((frame[6] & 0xFF) << 16) | ((frame[7] & 0xFF) << 8) | (frame[8] & 0xFF);
		if (contentType == CONTENT_NETWORK_MANAGEMENT && frame.length > index && !bootloader) {
			exclusion(source, frame[index] & 0xFF);
			return;
		}
		if (contentType != CONTENT_APPLICATION || frame.length < index + 2) {
			return;
		}
		int frameType = frame[index] & 0x3F;
		byte applicationSequence = frame[index + 1];
		byte[] payload = Arrays.copyOfRange(frame, index + 2, frame.length);
		if (payload.length < 1 || bootloader) {
			return;
		}
		if (frameType == APP_OTAU) {
			otau(source, applicationSequence, payload);
			return;
		}
		if (frameType == APP_CONFIGURATION && payload.length >= 2) {
			configure(source, applicationSequence, payload);
			return;
		}
		if (frameType == APP_SERVICE && (payload[0] & 0xFF) == SERVICE_REBOOT) {
			// acknowledged; the actuator reboots into its bootloader after the delay the frame asks for
			sendAnswer(source, applicationSequence, ANSWER_ACK);
			bootloader = true;
			bootloaderAt = System.currentTimeMillis() + 1000L * (payload.length > 1 ? payload[1] & 0xFF : 3);
			log("DEVICE reboots into its bootloader");
			return;
		}
		if (frameType == APP_SERVICE) {
			deviceService(source, applicationSequence, payload);
			return;
		}
		int channel = payload[0] & 0xFF;
		boolean levelCommand = frameType == APP_LEVEL_COMMAND && payload.length >= 3;
		boolean executionStart = frameType == APP_DIRECT_EXECUTION && payload.length >= 3
				&& (payload[1] & 0xFF) == EXECUTION_START;
		if (levelCommand || executionStart) {
			deviceLevel = payload[2] & 0xFF;
			log(String.format("DEVICE channel %d level %d", channel, deviceLevel));
			sendStatus(source, applicationSequence, channel);
		} else if (frameType == APP_DIRECT_EXECUTION || frameType == APP_UNCONDITIONAL_SWITCH
				|| frameType == APP_STATUS_REQUEST) {
			sendStatus(source, applicationSequence, channel);
		}
	}

	/**
	 * The exclusion: the request is answered with the actuator's exclusion ready; the conclude that follows makes it
	 * forget its network key, its address and its links and parameters: it is unpaired, as before its inclusion.
	 */
	void exclusion(int source, int type) {
		if (type == NM_DEVICE_EXCLUDE_REQUEST) {
			deviceExclusionReady = true;
			log("DEVICE exclusion ready");
			ByteBuffer bb = macHeader(CONTENT_NETWORK_MANAGEMENT, source, true, 32);
			bb.put((byte) NM_DEVICE_EXCLUDE_READY);
			deliver(sign(bb));
		} else if (type == NM_DEVICE_EXCLUDE_CONCLUDE && deviceExclusionReady) {
			deviceExclusionReady = false;
			deviceNetworkKey = null;
			deviceAddress = deviceFactoryAddress;
			deviceLinks.clear();
			deviceParameters.clear();
			log(String.format("DEVICE excluded, unpaired at address %06X", deviceAddress));
		}
	}

	/** A service frame [service][data] to the actuator: test steps, test state, EMC command and data. */
	void deviceService(int source, byte applicationSequence, byte[] payload) {
		byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
		switch (payload[0] & 0xFF) {
		case SERVICE_EXECUTE_TEST_STEP -> {
			int step = data.length > 0 ? data[0] & 0xFF : 0;
			byte[] result;
			if (step == 1 && data.length >= 2) {
				// the relay test: channel 3 switches to the level given
				deviceLevel = data[1] & 0xFF;
				log(String.format("DEVICE channel 3 level %d", deviceLevel));
				result = new byte[] { (byte) step, 0x00, (byte) deviceLevel };
			} else {
				result = new byte[] { (byte) step, 0x01 };
			}
			log("DEVICE test step " + step + " result " + HEX.formatHex(result));
			sendService(source, applicationSequence, SERVICE_REPORT_TEST_RESULT, result);
		}
		case SERVICE_SET_TEST_STATUS -> {
			if (data.length > 0) {
				deviceTestState = data[0] & 0xFF;
				log("DEVICE test state " + deviceTestState);
			}
			sendService(source, applicationSequence, SERVICE_REPORT_TEST_STATUS, new byte[] { (byte) deviceTestState });
		}
		case SERVICE_REQUEST_TEST_STATUS -> sendService(source, applicationSequence, SERVICE_REPORT_TEST_STATUS,
				new byte[] { (byte) deviceTestState });
		case SERVICE_EMC_COMMAND -> log("DEVICE EMC command " + HEX.formatHex(data));
		case SERVICE_EMC_DATA -> log("DEVICE EMC data " + HEX.formatHex(data));
		default -> log(String.format("DEVICE service %02X not supported", payload[0] & 0xFF));
		}
	}

	/** The actuator's answer to a service frame: [service][data] with the application sequence of the request. */
	void sendService(int destination, byte applicationSequence, int service, byte[] data) {
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, destination, true, 64);
		bb.put((byte) APP_SERVICE);
		bb.put(applicationSequence);
		bb.put((byte) service);
		bb.put(data);
		deliver(sign(bb));
	}

	/** The actuator's status: [flags][rssi][LEVEL][channel][level], acknowledging the command piggyback. */
	void sendStatus(int destination, byte applicationSequence, int channel) {
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, destination, true, 64);
		bb.put((byte) APP_STATUS);
		bb.put(applicationSequence);
		bb.put((byte) 0x20); // piggyback application ACK, uncompressed status data
		bb.put((byte) deviceRssi);
		bb.put((byte) STATUS_DATA_LEVEL).put((byte) channel).put((byte) deviceLevel);
		deliver(sign(bb));
	}

	/** A parameter list of a channel: its own (partner 0) or the one of a link with a partner's channel. */
	record ParameterList(int channel, int partner, int partnerChannel, int list) {
		static ParameterList read(int channel, ByteBuffer data) {
			return new ParameterList(channel, read3(data), data.get() & 0xFF, data.get() & 0xFF);
		}

		@Override
		public String toString() {
			return String.format("channel %d list %d", channel, list)
					+ (partner == 0 ? "" : String.format(" of link %06X:%d", partner, partnerChannel));
		}
	}

	/**
	 * A configuration frame to the actuator: a link is created or removed, a parameter list is written from the
	 * start of a parameter setting (by index or by offset) and kept on its commit, each answered with an ANSWER
	 * frame; a configuration data request or a link partner list request is answered with what the actuator keeps.
	 */
	void configure(int source, byte applicationSequence, byte[] payload) {
		ByteBuffer data = ByteBuffer.wrap(payload);
		int channel = data.get() & 0xFF;
		int request = data.get() & 0xFF;
		if (data.hasRemaining() && (data.get(data.position()) & 0xFF) >= 0xFC
				&& request != CONFIG_LINK_PARTNER_LIST_REQUEST) {
			sendAnswer(source, applicationSequence, ANSWER_NAK); // link partners on IP addresses are not supported
			return;
		}
		switch (request) {
		case CONFIG_CREATE_LINK, CONFIG_REMOVE_LINK -> {
			int partner = read3(data) << 8 | (data.get() & 0xFF);
			List<Integer> links = deviceLinks.computeIfAbsent(channel, c -> new ArrayList<>());
			boolean known = links.remove((Integer) partner);
			if (request == CONFIG_CREATE_LINK) {
				links.add(partner);
			}
			log(String.format("DEVICE channel %d link %s %06X:%d", channel, request == CONFIG_CREATE_LINK ? "+" : "-",
					partner >> 8, partner & 0xFF));
			sendAnswer(source, applicationSequence,
					request == CONFIG_REMOVE_LINK && !known ? ANSWER_NAK_PEER_UNKNOWN : ANSWER_ACK);
		}
		case CONFIG_START_PARAMETER_SETTING -> {
			settingList = ParameterList.read(channel, data);
			settingValues.clear();
			sendAnswer(source, applicationSequence, ANSWER_ACK);
		}
		case CONFIG_SET_PARAMETER_BY_INDEX, CONFIG_SET_PARAMETER_BY_OFFSET -> {
			if (settingList == null) {
				sendAnswer(source, applicationSequence, ANSWER_NAK_OPERATION_NOT_ALLOWED);
				return;
			}
			int offset = request == CONFIG_SET_PARAMETER_BY_OFFSET ? data.get() & 0xFF : 0;
			while (request == CONFIG_SET_PARAMETER_BY_INDEX && data.remaining() >= 2) {
				settingValues.put(data.get() & 0xFF, data.get() & 0xFF);
			}
			while (request == CONFIG_SET_PARAMETER_BY_OFFSET && data.hasRemaining()) {
				settingValues.put(offset++, data.get() & 0xFF);
			}
			sendAnswer(source, applicationSequence, ANSWER_ACK);
		}
		case CONFIG_COMMIT_PARAMETER_SETTING -> {
			if (settingList == null) {
				sendAnswer(source, applicationSequence, ANSWER_NAK_OPERATION_NOT_ALLOWED);
				return;
			}
			deviceParameters.computeIfAbsent(settingList, l -> new TreeMap<>()).putAll(settingValues);
			log("DEVICE " + settingList + " committed " + settingValues);
			settingList = null;
			sendAnswer(source, applicationSequence, ANSWER_ACK);
		}
		case CONFIG_DATA_REQUEST -> {
			ParameterList list = ParameterList.read(channel, data);
			sendConfigurationData(source, applicationSequence, list, data.get() & 0xFF);
		}
		case CONFIG_LINK_PARTNER_LIST_REQUEST -> sendLinkPartners(source, applicationSequence, channel, data.get() & 0xFF);
		default -> sendAnswer(source, applicationSequence, ANSWER_NAK);
		}
	}

	/** The actuator's answer: [config pending flag][answer type], with the sequence of the frame it answers. */
	void sendAnswer(int destination, byte applicationSequence, int answerType) {
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, destination, true, 64);
		bb.put((byte) APP_ANSWER).put(applicationSequence);
		bb.put((byte) 0).put((byte) answerType);
		deliver(sign(bb));
	}

	/**
	 * A configuration data response: the list's address, its last parameter index, then up to PAIRS_PER_FRAME
	 * [index][value] pairs from the first index asked for.
	 */
	void sendConfigurationData(int destination, byte applicationSequence, ParameterList list, int first) {
		TreeMap<Integer, Integer> values = deviceParameters.getOrDefault(list, new TreeMap<>());
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, destination, true, 64);
		bb.put((byte) (APP_RESPONSE_REQUESTED | APP_CONFIGURATION)).put(applicationSequence);
		bb.put((byte) list.channel()).put((byte) CONFIG_DATA_RESPONSE);
		bb.put(int3(list.partner())).put((byte) list.partnerChannel()).put((byte) list.list());
		bb.put((byte) (values.isEmpty() ? 0 : values.lastKey()));
		values.tailMap(first).entrySet().stream().limit(PAIRS_PER_FRAME)
				.forEach(value -> bb.put((byte) (int) value.getKey()).put((byte) (int) value.getValue()));
		deliver(sign(bb));
	}

	/**
	 * A link partner list response: the number of the last partner in the frame (bit 7 set in the last frame), then
	 * up to PARTNERS_PER_FRAME [address 3][channel] from the first number asked for.
	 */
	void sendLinkPartners(int destination, byte applicationSequence, int channel, int first) {
		List<Integer> links = deviceLinks.getOrDefault(channel, List.of());
		int from = Math.min(first, links.size());
		int to = Math.min(links.size(), from + PARTNERS_PER_FRAME);
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, destination, true, 64);
		bb.put((byte) (APP_RESPONSE_REQUESTED | APP_CONFIGURATION)).put(applicationSequence);
		bb.put((byte) channel).put((byte) CONFIG_LINK_PARTNER_LIST_RESPONSE);
		bb.put((byte) (Math.max(to - 1, 0) | (to == links.size() ? 0x80 : 0)));
		links.subList(from, to).forEach(partner -> bb.put(int3(partner >> 8)).put((byte) (partner & 0xFF)));
		deliver(sign(bb));
	}

	/**
	 * An OTAU frame of the background update: [type][...]. Init [manufacturer 2][device type 4][version 3][size 4]
	 * [update id], data [update id << 4 | address 3][data], continue, end and do; each is answered with the status.
	 */
	void otau(int source, byte applicationSequence, byte[] payload) {
		int type = payload[0] & 0x0F;
		int status = OTAU_ACK;
		switch (type) {
		case OTAU_INIT -> {
			if (payload.length < 15 || ByteBuffer.wrap(payload, 3, 4).getInt() != deviceType) {
				status = OTAU_NAK_MISMATCHED_FIRMWARE_TYPE;
				break;
			}
			updateVersion = read3(ByteBuffer.wrap(payload, 7, 3));
			updateSize = ByteBuffer.wrap(payload, 10, 4).getInt();
			updateReceived = 0;
			log(String.format("DEVICE update init %s, %d bytes", version(updateVersion), updateSize));
		}
		case OTAU_DATA -> {
			int address = ((payload[1] & 0x0F) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
			if (address != updateReceived) {
				status = OTAU_NAK_MISSING_UPDATE_FRAME;
			} else {
				updateReceived = Math.min(updateSize, updateReceived + payload.length - 4);
			}
		}
		case OTAU_END -> status = updateSize > 0 && updateReceived >= updateSize ? OTAU_ACK : OTAU_NAK_MISSING_UPDATE_FRAME;
		case OTAU_DO -> status = updateSize > 0 && updateReceived >= updateSize ? OTAU_ACK : OTAU_NAK;
		case OTAU_CONTINUE -> {
		}
		default -> {
			return;
		}
		}
		ByteBuffer bb = macHeader(CONTENT_APPLICATION, source, true, 64);
		bb.put((byte) APP_OTAU).put(applicationSequence).put((byte) OTAU_STATUS).put((byte) type).put((byte) status)
				.put(int3(updateReceived));
		deliver(sign(bb));
		if (type == OTAU_DO && status == OTAU_ACK) {
			updateSize = 0;
			restartWith(updateVersion);
		}
	}

	/** A low level MAC frame to the actuator's bootloader: [type][frame counter][address 3][payload]. */
	void bootloaderReceives(byte[] frame) {
		if (!bootloader || frame.length < 5 || (((frame[2] & 0xFF) << 16) | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF)) != deviceAddress) {
			return;
		}
		switch (frame[0] & 0x7F) {
		case 0x01 -> { // init: [nonce 9, starting with the version][image size 4][firmware MAC]
			updateVersion = frame.length >= 8 ? ((frame[5] & 0xFF) << 16) | ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF) : 0;
			updateSize = frame.length >= 18 ? ByteBuffer.wrap(frame, 14, 4).getInt() : 0;
			bootloaderImage.reset();
			log(String.format("DEVICE bootloader update init %s, %d bytes", version(updateVersion), updateSize));
		}
		case 0x02, 0x03 -> bootloaderImage.write(frame, 5, frame.length - 5);
		case 0x04 -> {
			boolean complete = bootloaderImageComplete();
			log(String.format("DEVICE bootloader update end, %d bytes", bootloaderImage.size())
					+ (complete ? "" : String.format(", image of %d bytes incomplete", updateSize)));
			bootloader = false;
			updateSize = 0;
			restartWith(complete ? updateVersion : deviceFirmware);
		}
		default -> {
		}
		}
	}

	/**
	 * Whether the bootloader received the whole image the init frame announced: whole pages ([length 2][page]), whose
	 * lengths add up to the announced size.
	 */
	boolean bootloaderImageComplete() {
		byte[] received = bootloaderImage.toByteArray();
		int offset = 0, size = 0;
		while (offset + 2 <= received.length) {
			int length = ((received[offset] & 0xFF) << 8) | (received[offset + 1] & 0xFF);
			offset += 2 + length;
			size += length;
		}
		return updateSize > 0 && offset == received.length && size == updateSize;
	}

	/** The bootloader's info frame ([type][frame counter][address 3][update protocol version 1]) once it runs. */
	void announceBootloader() {
		Thread announce = new Thread(() -> {
			try {
				Thread.sleep(Math.max(0, bootloaderAt - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				byte[] info = ByteBuffer.allocate(6).put((byte) 0).put((byte) 0).put(int3(deviceAddress)).put((byte) 1).array();
				ByteBuffer bb = ByteBuffer.allocate(9 + info.length);
				bb.put((byte) LLM).put((byte) 0).put((byte) 0x05).put((byte) 0x01).put((byte) deviceRssi).putInt(0).put(info);
				write(bb.array());
				log("RX LLM " + HEX.formatHex(info));
			}
		});
		announce.setDaemon(true);
		announce.start();
	}

	/** The actuator restarts with the firmware and, as a device does, sends its inclusion request with its version. */
	void restartWith(int version) {
		Thread restart = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				deviceFirmware = version;
				log("DEVICE firmware " + version(version));
				sendInclusionRequest();
			}
		});
		restart.setDaemon(true);
		restart.start();
	}

	static String version(int version) {
		return (version >> 16 & 0xFF) + "." + (version >> 8 & 0xFF) + "." + (version & 0xFF);
	}

	/**
	 * A key press of the remote to the central (unconditional switch command [channel][long press | keystroke
	 * counter]): a short press is one frame that asks for an answer; a long press repeats the frame every 250 ms
	 * while the key is held, and its last frame, on release, asks for the answer.
	 */
	void pressKey(int channel, boolean longPress) throws InterruptedException {
		int counter;
		synchronized (this) {
			counter = keystrokeCounter = (keystrokeCounter + 1) & 0x3F;
		}
		int frames = longPress ? 4 : 1;
		for (int i = 1; i <= frames; i++) {
			if (i > 1) {
				Thread.sleep(250);
			}
			synchronized (this) {
				ByteBuffer bb = macHeader(CONTENT_APPLICATION, address, true, 64);
				bb.put((byte) ((i == frames ? 0x80 : 0) | APP_UNCONDITIONAL_SWITCH));
				bb.put((byte) ++deviceApplicationSequence);
				bb.put((byte) channel).put((byte) ((longPress ? 0x80 : 0) | counter));
				deliver(sign(bb));
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	void readConsole() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words.length == 3 && words[0].equals("press") && words[1].matches("\\d+")
						&& (words[2].equals("short") || words[2].equals("long"))) {
					pressKey(Integer.parseInt(words[1]), words[2].equals("long"));
					continue;
				}
				switch (line.trim()) {
				case "include" -> {
					synchronized (this) {
						sendInclusionRequest();
					}
				}
				case "frames" -> {
					synchronized (this) {
						log("FRAMES " + recordedFrames.size());
						recordedFrames.forEach(f -> log("  " + HEX.formatHex(f)));
					}
				}
				case "state" -> {
					synchronized (this) {
						log(String.format("STATE sgtin %s address %06X securityCounter %d dutyCycle %d/2%% limit %d "
								+ "linkPartners %d device firmware %s emc %s device test state %d", HEX.formatHex(sgtin), address,
								securityCounter, dutyCycleHalfPercent, dutyCycleLimit, linkPartners.size(), version(deviceFirmware),
								emcSettings, deviceTestState));
					}
				}
				case "quit" -> System.exit(0);
				case "" -> {
				}
				default -> log("ERR unknown command " + line);
				}
			}
		} catch (IOException | InterruptedException e) {
			log("ERR console " + e.getMessage());
		}
	}

	/** Bytes bound to the module's network key and the input (HMAC-SHA256, repeated as needed). */
	byte[] derive(String purpose, byte[] input, int length) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Arrays.copyOf(networkKey, 16), "HmacSHA256"));
			byte[] result = new byte[length];
			int counter = 0;
			for (int offset = 0; offset < length; offset += 32) {
				mac.update(purpose.getBytes(StandardCharsets.US_ASCII));
				mac.update((byte) counter++);
				byte[] block = mac.doFinal(input);
				System.arraycopy(block, 0, result, offset, Math.min(32, length - offset));
			}
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- AES-CCM of the key exchange (RFC 3610, M = 4)

	/** The 13-byte nonce: the SGTIN without its first three bytes, then the 4-byte nonce. */
	static byte[] exchangeNonce(byte[] sgtin, byte[] nonce) {
		return concat(Arrays.copyOfRange(sgtin, 3, 12), nonce);
	}

	/** CTR encryption (= decryption) with the counter blocks [0x01][nonce 13][counter 2], counter from 1. */
	static byte[] ccm(byte[] key, byte[] data, byte[] nonce) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			byte[] stream = aes(key, counterBlock(nonce, i / 16 + 1));
			for (int j = i; j < Math.min(data.length, i + 16); j++) {
				result[j] = (byte) (data[j] ^ stream[j - i]);
			}
		}
		return result;
	}

	/** The 4-byte CBC-MAC of the plain data (no authentication data), encrypted with counter block 0. */
	static byte[] mic(byte[] key, byte[] data, byte[] nonce) {
		byte[] block = new byte[16];
		block[0] = (byte) (((4 - 2) / 2) << 3 | 0x01);
		System.arraycopy(nonce, 0, block, 1, 13);
		block[14] = (byte) (data.length >> 8);
		block[15] = (byte) data.length;
		byte[] mac = aes(key, block);
		for (int i = 0; i < data.length; i += 16) {
			for (int j = i; j < Math.min(data.length, i + 16); j++) {
				mac[j - i] ^= data[j];
			}
			mac = aes(key, mac);
		}
		byte[] s0 = aes(key, counterBlock(nonce, 0));
		byte[] mic = new byte[4];
		for (int i = 0; i < 4; i++) {
			mic[i] = (byte) (mac[i] ^ s0[i]);
		}
		return mic;
	}

	static byte[] counterBlock(byte[] nonce, int counter) {
		byte[] block = new byte[16];
		block[0] = 0x01;
		System.arraycopy(nonce, 0, block, 1, 13);
		block[14] = (byte) (counter >> 8);
		block[15] = (byte) counter;
		return block;
	}

	static byte[] aes(byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}

	static int read3(ByteBuffer data) {
		return ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);
	}

	static byte[] int3(int value) {
		return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	static byte[] remaining(ByteBuffer data) {
		byte[] rest = new byte[data.remaining()];
		data.get(rest);
		return rest;
	}
}
