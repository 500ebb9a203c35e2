/*
 * Writes a settings file into a temp folder that points the adapter at the port of the radio
 * module process started by RadioModuleStandInProcess. It initializes ServiceProperties from that
 * file and starts LocalServer. The test then checks that deployment succeeded, that the
 * deployment-conditions map gains "persistent.data.loaded" and "connector.open", and that device
 * types are loaded. The manager is shut down in finally, before the radio process is closed by
 * try-with-resources.
 */
package de.eq3.cbcs.server.local.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.shareddata.LocalMap;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalServerTest {

	@Test
	void startDeploysTheStagedVerticles(@TempDir Path folder) throws Exception {
		try (RadioModuleStandInProcess radio = new RadioModuleStandInProcess()) {
			Path settings = folder.resolve("hmipserver.properties");
			try (Writer writer = Files.newBufferedWriter(settings)) {
				// Persisted data goes below the per-test folder that JUnit deletes afterwards.
				writer.write("Persistence.Home=" + folder.resolve("persistence") + "\n");
				writer.write("KeyServer.Mode=LOCAL\n");
				writer.write("Adapter.1.Type=HMIP_CCU2\n");
				writer.write("Adapter.1.Port=" + radio.serverPort() + "\n");
				writer.write("Adapter.1.Address=2A1B3C\n");
				writer.write("Legacy.Port=0\n");
				writer.write("AccessPoint.WebSocket.Port=0\n");
			}
			// Must come after the writer is closed, so the whole file is on disk when it is read.
			ServiceProperties.init(settings.toString());

			VertxManager vertxManager = LocalServer.start();
			try {
				assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, vertxManager.getState());
				LocalMap<String, Boolean> conditions = vertxManager.getVertxInstance().sharedData()
						.getLocalMap("deployment.conditions");
				// Polls at most 100 times at 100 ms, about 10 s, and stops as soon as
				// "connector.open" appears. "persistent.data.loaded" is checked only once, after
				// this loop.
				for (int i = 0; i < 100 && !conditions.keySet().contains("connector.open"); i++) {
					Thread.sleep(100);
				}
				assertTrue(conditions.keySet().contains("persistent.data.loaded"));
				assertTrue(conditions.keySet().contains("connector.open"), "radio module handshake done");
				assertFalse(vertxManager.getVertxInstance().sharedData()
						.getLocalMap("devicemanagement.hmip.devicetypes").isEmpty());
			} finally {
				// Runs even when an assertion fails, so the next test does not find this server's
				// deployment still running.
				vertxManager.shutdown();
			}
		}
	}
}
