package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRpcParser;
import de.eq3.cbcs.server.core.RunningServer;

import io.vertx.core.http.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user's job: a CCU registers with init, the stand-in's HmIP-WRC2 is paired, its key 1 is pressed short and long;
 * the CCU gets PRESS_SHORT, PRESS_LONG and the end of the long press as events of that channel.
 */
class KeyPressToCcuTest {

	@Test
	void keyPressesOfAPairedRemoteReachTheRegisteredCcu(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder, RunningServer.DEVICE_KEY, "--remote")) {
			BlockingQueue<String> events = new LinkedBlockingQueue<>();
			HttpServer ccu = server.vertx.createHttpServer().requestHandler(request -> request.body().onSuccess(body -> {
				XmlRpcParser.MethodCall call = new XmlRpcParser(new ByteArrayInputStream(body.getBytes()), null).parseMethodCall();
				Object[] params = call.getParams();
				if ("event".equals(call.getMethodName())) {
					events.add(params[1] + " " + params[2] + " " + params[3]);
				}
				String result = "listDevices".equals(call.getMethodName()) ? "<array><data></data></array>" : "";
				request.response().end("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + result
						+ "</value></param></params></methodResponse>");
			})).listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
			String init = "<?xml version=\"1.0\"?><methodCall><methodName>init</methodName><params>"
					+ "<param><value>http://127.0.0.1:" + ccu.actualPort() + "</value></param>"
					+ "<param><value>ccu</value></param></params></methodCall>";
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + server.legacyPort + "/")).POST(HttpRequest.BodyPublishers.ofString(init))
					.build(), HttpResponse.BodyHandlers.ofString());
			assertTrue(!response.body().contains("fault"), response.body());
			// the client is registered once it has been told of the devices
			for (int i = 0; i < 200 && !server.vertx.sharedData().getLocalMap("legacy.clients").containsKey("ccu"); i++) {
				Thread.sleep(50);
			}

			server.includeDevice();
			String channel = RunningServer.REMOTE_ID + ":1 ";
			server.radio.command("press 1 short");
			assertEquals(channel + "PRESS_SHORT true", awaitPress(events));
			server.radio.command("press 1 long");
			assertEquals(List.of(channel + "PRESS_LONG true", channel + "PRESS_LONG_START true"),
					List.of(awaitPress(events), awaitPress(events)));
			String last;
			do {
				last = awaitPress(events);
			} while (last.equals(channel + "PRESS_LONG true"));
			assertEquals(channel + "PRESS_LONG_RELEASE true", last);
		}
	}

	/** @return the next event of a key (the status events of the maintenance channel are skipped) */
	private static String awaitPress(BlockingQueue<String> events) throws InterruptedException {
		String event;
		do {
			event = events.poll(20, TimeUnit.SECONDS);
			assertTrue(event != null, "no key press event");
		} while (!event.contains(" PRESS_"));
		return event;
	}
}
