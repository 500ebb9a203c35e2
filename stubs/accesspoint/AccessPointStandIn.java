/*
 * Stand-in for a remote HomeMatic IP access point (an access point or LAN router that reaches the server over the
 * network instead of a serial line). These machines have no such device; this program connects to the server's
 * access point websocket (AccessPointWebsocketServer, setting AccessPoint.WebSocket.Port) as the access point would:
 *
 *   java stubs/accesspoint/AccessPointStandIn.java --port 9293 --sgtin 3014F711A0000A9D2C3B4A01
 *
 * The connection offers the sub-protocol "HAP-Protocol" and sends the headers the server checks: "SGTIN" (the access
 * point's SGTIN) and "HAP-Protocol-Version". Over the connection each binary message is one HomeMatic IP frame; an
 * empty message is the server's connection check, which the stand-in answers with an empty message (printed as
 * "CHECK"). Every frame the server sends for the access point to transmit is printed as "TX <hex>".
 *
 * Output lines: "CONNECTED <sgtin>" once the websocket is open, "REFUSED <http status>" if the server refuses the
 * connection, "CLOSED <code> <reason>" when the server closes it (the program then ends).
 * Stdin lines: "send <hex>" sends a HomeMatic IP frame as received by the access point's radio, "frames" lists the
 * frames received from the server, "quit" closes the connection.
 *
 * Options: --host <host> (default 127.0.0.1), --port <port> (default 9293, as in config/hmipserver.properties),
 * --sgtin <24 hex>, --protocol-version <n> (default 4), --no-sgtin (leave out the SGTIN header).
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

public class AccessPointStandIn {

	private static final List<String> received = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 9293;
		String sgtin = "3014F711A0000A9D2C3B4A01";
		String protocolVersion = "4";
		boolean withSgtin = true;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--host" -> host = args[++i];
			case "--port" -> port = Integer.parseInt(args[++i]);
			case "--sgtin" -> sgtin = args[++i].toUpperCase();
			case "--protocol-version" -> protocolVersion = args[++i];
			case "--no-sgtin" -> withSgtin = false;
			default -> {
				System.err.println("unknown option " + args[i]);
				System.exit(1);
			}
			}
		}

		WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder()
				.subprotocols("HAP-Protocol")
				.header("HAP-Protocol-Version", protocolVersion);
		if (withSgtin) {
			builder.header("SGTIN", sgtin);
		}
		CompletableFuture<Void> closed = new CompletableFuture<>();
		WebSocket webSocket;
		try {
			webSocket = builder.buildAsync(URI.create("ws://" + host + ":" + port + "/"), new Listener(closed)).join();
		} catch (CompletionException e) {
			if (e.getCause() instanceof WebSocketHandshakeException handshake) {
				say("REFUSED " + handshake.getResponse().statusCode());
			} else {
				say("REFUSED " + e.getCause());
			}
			System.exit(2);
			return;
		}
		say("CONNECTED " + sgtin);

		Thread console = new Thread(() -> readCommands(webSocket));
		console.setDaemon(true);
		console.start();
		closed.join();
		System.exit(0);
	}

	private static void readCommands(WebSocket webSocket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("send ")) {
					byte[] frame = hexToBytes(line.substring(5).trim());
					webSocket.sendBinary(ByteBuffer.wrap(frame), true).join();
					say("RX " + bytesToHex(frame));
				} else if (line.equals("frames")) {
					synchronized (received) {
						received.forEach(frame -> say("FRAME " + frame));
					}
				} else if (line.equals("quit")) {
					webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "quit").join();
					return;
				} else if (!line.isEmpty()) {
					say("ERROR unknown command " + line);
				}
			}
		} catch (Exception e) {
			say("ERROR " + e.getMessage());
		}
	}

	private static final class Listener implements WebSocket.Listener {

		private final CompletableFuture<Void> closed;
		private final java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();

		Listener(CompletableFuture<Void> closed) {
			this.closed = closed;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			byte[] part = new byte[data.remaining()];
			data.get(part);
			message.write(part, 0, part.length);
			if (last) {
				byte[] frame = message.toByteArray();
				message.reset();
				if (frame.length == 0) {
					// connection check: answer it
					webSocket.sendBinary(ByteBuffer.allocate(0), true);
					say("CHECK");
				} else {
					// Frames are only recorded and printed, never transmitted or answered. A real
					// access point sends them by radio. Here, replies reach the server only
					// through "send" on standard input.
					String hex = bytesToHex(frame);
					synchronized (received) {
						received.add(hex);
					}
					say("TX " + hex);
				}
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			say("CLOSED " + statusCode + " " + reason);
			closed.complete(null);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			say("CLOSED -1 " + error);
			closed.complete(null);
		}
	}

	private static synchronized void say(String line) {
		System.out.println(line);
		System.out.flush();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
