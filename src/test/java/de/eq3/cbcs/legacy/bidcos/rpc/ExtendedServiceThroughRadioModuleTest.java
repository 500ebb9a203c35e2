package de.eq3.cbcs.legacy.bidcos.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.eq3.cbcs.legacy.communication.rpc.RpcRemoteException;
import de.eq3.cbcs.server.core.RunningServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The production and test services of BidCos-RPC from the start, on the radio module stand-in: a device included in
 * service mode runs test steps and keeps its test state; the module generates the production tool's key data.
 */
class ExtendedServiceThroughRadioModuleTest {

	@Test
	void serviceIncludedDeviceRunsATestStepAndReportsItsTestState(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			IExtendedServiceApi bidCosRpc = server.bidcos;
			server.includeDevice();
			assertThrows(RpcRemoteException.class, () -> bidCosRpc.getTestState(RunningServer.DEVICE_ID),
					"a plainly included device takes no test frames");

			bidCosRpc.setServiceInstallMode(RunningServer.DEVICE_ID, RunningServer.DEVICE_KEY);
			server.radio.command("include");
			server.awaitNotification(n -> "DEVICE_REINCLUDED".equals(RunningServer.type(n)), 20);

			assertEquals("0100C8", bidCosRpc.setTestStep(RunningServer.DEVICE_ID, 1, "C8"));
			server.radio.awaitLine("DEVICE channel 3 level 200", 5);
			// setTestState answers with the state it stored, so the next line reads back the same
			// 7.
			assertEquals(7, bidCosRpc.setTestState(RunningServer.DEVICE_ID, 7));
			assertEquals(7, bidCosRpc.getTestState(RunningServer.DEVICE_ID));
		}
	}

	@Test
	void moduleAnswersMasterKeyDataAndExecutesEmcCommands(@TempDir Path folder) throws Exception {
		try (RunningServer server = new RunningServer(folder)) {
			IExtendedServiceApi bidCosRpc = server.bidcos;

			String keyData = bidCosRpc.getMasterKeyData(RunningServer.DEVICE_ID, 1, 2);
			assertEquals("PRODUCTION master key data " + RunningServer.DEVICE_ID + " 1 2: " + keyData,
					server.radio.awaitLine("PRODUCTION", 5));
			assertEquals(32, keyData.length());

			bidCosRpc.executeAdapterEmcCommand(0xA1, "0A");
			server.radio.awaitLine("EMC tx power 10", 5);
		}
	}
}
