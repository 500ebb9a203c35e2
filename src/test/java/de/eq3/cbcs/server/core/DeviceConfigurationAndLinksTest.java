/*
 * Pairs one device on a RunningServer once for the whole class. It then runs BidCos-RPC
 * configuration and link calls, waits for the radio module's log lines showing the frames arrived,
 * and reads the stored values back. The two tests without @Order each end with no links and
 * CONFIG_PENDING false, so neither depends on the other. The test ordered at Integer.MAX_VALUE
 * sorts after them because it restarts the server.
 */
package de.eq3.cbcs.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.cbcs.legacy.bidcos.rpc.IServiceApi;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.command.DeviceChannelCommandDTO;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user's configuration and link jobs over BidCos-RPC on the stand-in's paired HmIP-PS: the configuration and link
 * frames reach the device, which answers them, and the server keeps what was set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceConfigurationAndLinksTest {

	private static final String DEVICE = RunningServer.DEVICE_ID;

	/**
	 * Kept so the restart in the last test reuses the same folder and its stored state.
	 */
	private static Path folder;
	private static RunningServer server;
	private static IServiceApi bidcos;

	@BeforeAll
	static void pairDevice(@TempDir Path tempDir) throws Exception {
		folder = tempDir;
		server = new RunningServer(folder);
		server.includeDevice();
		bidcos = server.bidcos;
	}

	@AfterAll
	static void stop() {
		// Null when setup failed before the server existed.
		if (server != null) {
			server.close();
		}
	}

	@Test
	void masterParamsetIsSentToTheDeviceAndReadBack() throws Exception {
		RpcStruct values = new RpcStruct();
		values.put("LOGIC_COMBINATION", 3);
		values.put("POWERUP_JUMPTARGET", "ON");
		bidcos.putParameterSet(DEVICE + ":2", "MASTER", values);

		// Reading back only after the device confirmed that list 1 of channel 2 was committed.
		server.radio.awaitLine("DEVICE channel 2 list 1 committed", 10);
		RpcStruct master = bidcos.getParameterSet(DEVICE + ":2", "MASTER", 0);
		assertEquals(3, master.get("LOGIC_COMBINATION"));
		assertEquals("ON", master.get("POWERUP_JUMPTARGET"));
		// Channel 0 clears CONFIG_PENDING once the device has answered.
		assertEquals(Boolean.FALSE, bidcos.getParameterSet(DEVICE + ":0", "VALUES", 0).get("CONFIG_PENDING"));
	}

	@Test
	void linkIsAddedConfiguredListedOnceAndRemoved() throws Exception {
		bidcos.addLink(DEVICE + ":1", DEVICE + ":3", "switch", "button to actuator");
		server.radio.awaitLine("DEVICE channel 3 link +", 10);

		// An empty address lists all links. The link must appear once, not once for each side.
		LinkInfo[] links = bidcos.getLinks("", 0);
		assertEquals(1, links.length, "the link is listed once");
		assertEquals(DEVICE + ":1", links[0].getSender());
		assertEquals(DEVICE + ":3", links[0].getReceiver());
		// asked for its link partners, the device's list is taken to its end
		server.command(new DeviceChannelCommandDTO(RunningServer.ACCESS_POINT_ID, DEVICE, 3, "test", 4711,
				BackendCommandType.LINKS_ASK).toJson());
		server.awaitNotification(n -> "SUBSYSTEM_GET_LINKS_FINISHED".equals(RunningServer.type(n)), 10);

		RpcStruct linkValues = new RpcStruct();
		linkValues.put("SHORT_ON_TIME_FACTOR", 5);
		// A link's parameter set is named by the partner channel's address.
		bidcos.putParameterSet(DEVICE + ":3", DEVICE + ":1", linkValues);
		server.radio.awaitLine("DEVICE channel 3 list", 10);
		assertEquals(5, bidcos.getParameterSet(DEVICE + ":3", DEVICE + ":1", 0).get("SHORT_ON_TIME_FACTOR"));

		bidcos.removeLink(DEVICE + ":1", DEVICE + ":3");
		server.radio.awaitLine("DEVICE channel 3 link -", 10);
		assertEquals(0, bidcos.getLinks("", 0).length);
		assertEquals(Boolean.FALSE, bidcos.getParameterSet(DEVICE + ":0", "VALUES", 0).get("CONFIG_PENDING"));

		// a link that is not there: the backend refuses at once, not after the response timeout
		RpcRemoteException refused = assertThrows(RpcRemoteException.class, () -> bidcos.removeLink(DEVICE + ":1", DEVICE + ":3"));
		assertTrue(refused.getMessage().startsWith("General error"), refused.getMessage());
	}

	/** Runs last: the restart brings a fresh radio module stand-in, whose HmIP-PS is not paired. */
	@Test
	@Order(Integer.MAX_VALUE)
	void multicastRoutingOfTheMaintenanceChannelIsWrittenAndKeptAfterARestart() throws Exception {
		RpcStruct values = new RpcStruct();
		values.put("MULTICAST_ROUTER_MODULE_ENABLED", Boolean.TRUE);
		// the device's multicast routing is on by default (MULTICAST_ROUTING_TO_HMIP_MAC 1): nothing to send yet
		bidcos.putParameterSet(DEVICE + ":0", "MASTER", values);
		// The value is kept as set even though no frame was needed.
		assertEquals(Boolean.TRUE, bidcos.getParameterSet(DEVICE + ":0", "MASTER", 0).get("MULTICAST_ROUTER_MODULE_ENABLED"));

		values.put("MULTICAST_ROUTER_MODULE_ENABLED", Boolean.FALSE);
		bidcos.putParameterSet(DEVICE + ":0", "MASTER", values);
		// The disabled value must reach the device as a commit of list 27.
		server.radio.awaitLine("DEVICE channel 0 list 27 committed {150=0}", 10);
		assertEquals(Boolean.FALSE, bidcos.getParameterSet(DEVICE + ":0", "VALUES", 0).get("CONFIG_PENDING"));

		server.close();
		// A new server on the same folder. The read below shows the value survived the restart
		// without the device.
		server = new RunningServer(folder);
		bidcos = server.bidcos;
		assertEquals(Boolean.FALSE, bidcos.getParameterSet(DEVICE + ":0", "MASTER", 0).get("MULTICAST_ROUTER_MODULE_ENABLED"));
	}
}
