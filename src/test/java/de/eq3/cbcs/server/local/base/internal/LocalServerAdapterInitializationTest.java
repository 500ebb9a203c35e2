package de.eq3.cbcs.server.local.base.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.nrjavaserialdevice.RadioModuleStandInProcess;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.vertx.manager.contract.Condition;
import de.eq3.vertx.manager.contract.EnsuresCondition;
import de.eq3.vertx.manager.contract.WaitForCondition;
import de.eq3.vertx.manager.management.VertxManager;
import de.eq3.vertx.manager.management.VertxManagerState;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LocalServerAdapterInitializationTest {

	private static final String STAND_IN_SGTIN = "3014F711A0000E1D2C3B4A59";

	/** Stands for the persistence loader: nothing persisted. */
	public static class NothingPersisted extends AbstractVerticle {
		@Override
		@EnsuresCondition("persistent.data.loaded")
		public void start() {
			Condition.fulfilled(this);
		}
	}

	@WaitForCondition("connector.open")
	public static class AfterConnectorOpen extends AbstractVerticle {
		static volatile boolean started;

		@Override
		public void start() {
			started = true;
		}
	}

	@Test
	void handshakeWithTheStandInEndsWithConnectorOpen() throws Exception {
		try (RadioModuleStandInProcess standIn = new RadioModuleStandInProcess()) {
			Properties settings = new Properties();
			settings.setProperty("Adapter.1.Type", "HMIP_CCU2");
			settings.setProperty("Adapter.1.Port", standIn.serverPort());
			settings.setProperty("Adapter.1.Address", "2A1B3C");
			settings.setProperty("Network.Key", "00112233445566778899AABBCCDDEEFF");
			ServiceProperties.init(settings);

			VertxManager manager = new VertxManager();
			manager.stage(AfterConnectorOpen.class.getName());
			manager.stage(LocalServerAdapterInitialization.class.getName());
			manager.stage(NothingPersisted.class.getName());
			try {
				assertEquals(VertxManagerState.DEPLOYMENT_SUCCESSFUL, manager.performDeployments());
				assertTrue(AfterConnectorOpen.started, "connector.open fulfilled");

				Vertx vertx = manager.getVertxInstance();
				LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
						.getLocalMap("devicemanagement.hmip.accesspoints");
				ShareableHMIPAccessPoint accessPoint = accessPoints.get(STAND_IN_SGTIN);
				assertNotNull(accessPoint, "access point with the module's SGTIN");
				assertEquals("2A1B3C", accessPoint.getAddress());
				assertTrue(accessPoint.isConnected());
				LocalMap<String, ICommunicationAdapter> adapters = vertx.sharedData()
						.getLocalMap("localserver.hmip.trx.comm.adapter");
				assertNotNull(adapters.get(STAND_IN_SGTIN));

				// the module took the settings
				standIn.command("state");
				String state = standIn.awaitLine("STATE", 10);
				assertTrue(state.contains("address 2A1B3C"), state);
			} finally {
				manager.shutdown();
			}
		}
	}

	@Test
	void portThatDoesNotExistEndsInErrorNotification() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("Adapter.1.Type", "HMIP_CCU2");
		settings.setProperty("Adapter.1.Port", "/dev/does-not-exist-hmip");
		settings.setProperty("Adapter.1.Address", "2A1B3C");
		ServiceProperties.init(settings);

		Vertx vertx = Vertx.vertx();
		try {
			BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
			vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
			vertx.deployVerticle(new LocalServerAdapterInitialization()).toCompletionStage().toCompletableFuture()
					.get(10, TimeUnit.SECONDS);

			JsonObject body = notifications.poll(10, TimeUnit.SECONDS);
			assertNotNull(body, "error notification");
			AccessPointErrorNotificationDTO notification = new AccessPointErrorNotificationDTO();
			notification.init(body);
			assertEquals("LOCAL_ADAPTER_NO_SUCH_PORT", notification.getErrorType());
		} finally {
			vertx.close().toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		}
	}
}
