/*
 * Stand-in for the HomeMatic IP key server (the maker's online "key gateway", which these machines cannot reach). With
 * KeyServer.Mode=KEYSERVER (or KEYSERVER_LOCAL for a device without a local key) the server's KeyServerWorker hands a
 * joining device's key exchange to KeyServerOperation, which POSTs it as JSON to /ccm/gateway on
 * KeyServer.Gateway.URL:KeyServer.Gateway.Port; this program answers there over plain HTTP on 127.0.0.1:
 *
 *   java stubs/keyserver/KeyServerStandIn.java <port> [<key file>]
 *
 * (port 0 takes a free one; it prints "READY <port>"). The key file (by default stubs/keyserver/keyserver.keys) holds
 * the keys the key server knows, one SGTIN=key (32 hex digits) a line: the device keys and the access point keys.
 *
 * For a request (protocol version 1: accessPointID, accessPointNonce, joiningDeviceID, networkKeyEncrypted,
 * networkKeyMIC, hex) it does what a key server does, with AES-CCM (RFC 3610, 13-byte nonce of the joining device's
 * SGTIN bytes 3..11 and a 4-byte nonce, 4-byte MIC) as de.eq3.cbcs.util.core.CbcMacAes computes it: it decrypts the
 * network key (still under the one time key) with the access point's key, checks its MIC, and encrypts it for the
 * joining device under the device's key with a fresh key server nonce. It answers
 *   {"jdEncNWK": hex, "jdEncNWKMIC": hex, "nonceKS": hex}, or {"error": reason} for an unknown device or access
 * point, a wrong MIC or a request it cannot read. It prints a line for each answer ("KEYSERVER <SGTIN> ...").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyServerStandIn {

	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))");

	final Map<String, byte[]> keys = new HashMap<>();
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java KeyServerStandIn.java <port> [<key file>]");
			System.exit(2);
		}
		KeyServerStandIn keyServer = new KeyServerStandIn();
		for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/keyserver/keyserver.keys"))) {
			String[] entry = line.trim().split("=");
			if (entry.length == 2 && !line.startsWith("#")) {
				keyServer.keys.put(entry[0].trim().toUpperCase(), HEX.parseHex(entry[1].trim()));
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/ccm/gateway", keyServer::handle);
		http.start();
		System.out.println("READY " + http.getAddress().getPort());
	}

	void handle(HttpExchange exchange) throws IOException {
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer = "{\"error\":\"POST only\"}";
		} else {
			Map<String, String> request = new HashMap<>();
			Matcher field = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			while (field.find()) {
				request.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
			}
			answer = answer(request);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String answer(Map<String, String> request) {
		String sgtin = String.valueOf(request.get("joiningDeviceID")).toUpperCase();
		String error;
		try {
			byte[] deviceKey = keys.get(sgtin);
			byte[] accessPointKey = keys.get(String.valueOf(request.get("accessPointID")).toUpperCase());
			if (!"1".equals(request.get("protocolVersion"))) {
				error = "unsupported protocolVersion " + request.get("protocolVersion");
			} else if (deviceKey == null) {
				error = "unknown device";
			} else if (accessPointKey == null) {
				error = "unknown access point " + request.get("accessPointID");
			} else {
				byte[] jdSgtin = HEX.parseHex(sgtin);
				byte[] apNonce = exchangeNonce(jdSgtin, HEX.parseHex(request.get("accessPointNonce")));
				byte[] otkEncrypted = ccm(accessPointKey, HEX.parseHex(request.get("networkKeyEncrypted")), apNonce);
				if (!Arrays.equals(mic(accessPointKey, otkEncrypted, apNonce), HEX.parseHex(request.get("networkKeyMIC")))) {
					error = "wrong networkKeyMIC";
				} else {
					byte[] nonceKS = new byte[4];
					random.nextBytes(nonceKS);
					byte[] ksNonce = exchangeNonce(jdSgtin, nonceKS);
					System.out.println("KEYSERVER " + sgtin + " network key encrypted for the device, nonceKS "
							+ HEX.formatHex(nonceKS));
					return "{\"jdEncNWK\":\"" + HEX.formatHex(ccm(deviceKey, otkEncrypted, ksNonce)) + "\",\"jdEncNWKMIC\":\""
							+ HEX.formatHex(mic(deviceKey, otkEncrypted, ksNonce)) + "\",\"nonceKS\":\"" + HEX.formatHex(nonceKS)
							+ "\"}";
				}
			}
		} catch (RuntimeException e) {
			error = "bad request: " + e.getMessage();
		}
		System.out.println("KEYSERVER " + sgtin + " error: " + error);
		return "{\"error\":\"" + error.replace("\"", "'") + "\"}";
	}

	// ---------------------------------------------------------------- AES-CCM of the key exchange (RFC 3610, M = 4)

	/** The 13-byte nonce: the SGTIN without its first three bytes, then the 4-byte nonce. */
	static byte[] exchangeNonce(byte[] sgtin, byte[] nonce) {
		byte[] result = Arrays.copyOf(Arrays.copyOfRange(sgtin, 3, 12), 13);
		System.arraycopy(nonce, 0, result, 9, 4);
		return result;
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

	/** The CBC-MAC of the data (no authenticated data), B0 = [flags][nonce 13][length 2], encrypted with counter 0. */
	static byte[] mic(byte[] key, byte[] data, byte[] nonce) {
		byte[] mac = new byte[16];
		mac[0] = (byte) (((4 - 2) / 2) << 3 | 0x01);
		System.arraycopy(nonce, 0, mac, 1, 13);
		mac[14] = (byte) (data.length >> 8);
		mac[15] = (byte) data.length;
		mac = aes(key, mac);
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
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
