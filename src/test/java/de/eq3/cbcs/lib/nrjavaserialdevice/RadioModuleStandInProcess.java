package de.eq3.cbcs.lib.nrjavaserialdevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the radio module stand-in (stubs/radio/RadioModuleStandIn.java) behind a socat pseudo-terminal pair for a test:
 * {@link #serverPort()} is the port the server opens, the stand-in's output lines can be awaited.
 */
public class RadioModuleStandInProcess implements AutoCloseable {

	private final Path directory;
	private final String serverName;

	private final Process socat;
	private final Process standIn;

	private final Writer console;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	/**
	 * @param options the stand-in's options (e.g. --remote)
	 */
	public RadioModuleStandInProcess(String... options) throws Exception {
		directory = Files.createTempDirectory("radio");
		// the serial library locks a port by its (short) file name: one name per stand-in
		serverName = String.format("s%05x", new java.util.Random().nextInt(0x100000));
		Path serverSide = directory.resolve(serverName);
		Path moduleSide = directory.resolve("module");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + serverSide, "pty,raw,echo=0,link=" + moduleSide)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(Files.exists(serverSide) && Files.exists(moduleSide)); i++) {
			Thread.sleep(50);
		}
		if (!Files.exists(moduleSide)) {
			close();
			throw new IllegalStateException("socat did not create the pseudo-terminals");
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		List<String> command = new ArrayList<>(List.of(java, "stubs/radio/RadioModuleStandIn.java", moduleSide.toString()));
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
		reader.setDaemon(true);
		reader.start();
		awaitLine("READY", 30);
	}

	public String serverPort() {
		return directory.resolve(serverName).toString();
	}

	/**
	 * @return the first output line starting with the prefix (earlier lines are skipped)
	 */
	public String awaitLine(String prefix, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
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

	@Override
	public void close() {
		if (standIn != null) {
			standIn.destroy();
		}
		socat.destroy();
		try {
			socat.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
