package de.eq3.cbcs.lib.accesspointwebsocketconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.backbone.lanrouting.BackboneWorkerTest;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.server.local.internal.LocalServer;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.Vertx;
import io.vertx.core.impl.VertxInternal;

import java.io.Writer;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server as the start joins it, with LAN routing in the test's own network namespace (as BackboneWorkerTest): the
 * routing verticles are deployed.
 */
class RemoteAccessPointStartTest {

	@Test
	@Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void startJoinsLanRouting(@TempDir Path folder) throws Exception {
		int lanRoutingPort;
		// Binding port 0 lets the system pick a free UDP port; the socket is closed at once so the
		// server's LAN routing can bind that port itself.
		try (DatagramSocket free = new DatagramSocket(0)) {
			lanRoutingPort = free.getLocalPort();
		}
		try (RadioModuleStandInProcess radio = new RadioModuleStandInProcess()) {
			Path settings = folder.resolve("hmipserver.properties");
			try (Writer writer = Files.newBufferedWriter(settings)) {
				writer.write("Persistence.Home=" + folder.resolve("persistence") + "\n");
				writer.write("KeyServer.Mode=LOCAL\n");
				writer.write("Adapter.1.Type=HMIP_CCU2\n");
				writer.write("Adapter.1.Port=" + radio.serverPort() + "\n");
				writer.write("Adapter.1.Address=2A1B3C\n");
				writer.write("Legacy.Port=0\n");
				writer.write("AccessPoint.WebSocket.Port=0\n");
				writer.write("Lan.Routing.Enabled=true\n");
				writer.write("Lan.Routing.Port=" + lanRoutingPort + "\n");
				// The interface comes from BackboneWorkerTest, which fails this test when no
				// backbone namespace is set up.
				writer.write("Lan.Routing.Interface=" + BackboneWorkerTest.backboneInterface() + "\n");
			}
			ServiceProperties.init(settings.toString());

			VertxManager vertxManager = LocalServer.start();
			try {
				assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, vertxManager.getState());
				Vertx vertx = vertxManager.getVertxInstance();
				// Deployment IDs are mapped to verticle identifiers through Vert.x's internal API;
				// an ID whose deployment is no longer found yields null and is dropped.
				Set<String> deployed = vertx.deploymentIDs().stream()
						.map(id -> ((VertxInternal) vertx).getDeployment(id))
						.filter(deployment -> deployment != null)
						.map(deployment -> deployment.verticleIdentifier())
						.collect(Collectors.toSet());
				// The set of deployed identifiers is the failure message, so a missing routing
				// verticle shows what was deployed instead.
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTING), deployed.toString());
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.WORKER_LAN_ROUTE_MANAGEMENT));
				assertTrue(deployed.contains(LocalServerRemoteVerticleIdentifier.VERTICLE_ROUTING_NOTIFICATION_HANDLER));
			} finally {
				vertxManager.shutdown();
			}
		}
	}
}
