package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the remote access point stand-in (stubs/accesspoint/AccessPointStandIn.java) for a test; its output lines can
 * be awaited and its stdin takes commands.
 */
public class AccessPointStandInProcess implements AutoCloseable {

	private final Process standIn;
	private final Writer console;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public AccessPointStandInProcess(String... options) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("stubs/accesspoint/AccessPointStandIn.java");
		command.addAll(List.of(options));
		standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
		console = new OutputStreamWriter(standIn.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (IOException e) {
				// process ended
			}
		});
		// A daemon thread does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * @return the first output line starting with the prefix (earlier lines are skipped)
	 */
	public String awaitLine(String prefix, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			// Lines that do not match are dropped for good; the short poll lets the deadline be
			// checked about every 100 ms.
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(prefix)) {
				return line;
			}
		}
		throw new AssertionError("the stand-in printed no line starting with '" + prefix + "'");
	}

	public void command(String line) throws IOException {
		console.write(line + "\n");
		console.flush();
	}

	/**
	 * Lets the stand-in close its connection ("quit") and end; ends it forcibly if it does not within 2 s.
	 */
	@Override
	public void close() {
		try {
			command("quit");
			standIn.waitFor(2, TimeUnit.SECONDS);
		} catch (IOException e) {
			// already ended
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		standIn.destroyForcibly();
	}
}
