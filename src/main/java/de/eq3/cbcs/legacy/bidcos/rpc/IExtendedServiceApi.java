/*
 * Adds the production and test methods, each addressed by a device SGTIN except
 * executeAdapterEmcCommand. LegacyAPIWorker dispatches XML-RPC requests to these methods by
 * annotation name and argument count.
 */
package de.eq3.cbcs.legacy.bidcos.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcMethod;

/**
 * The BidCos-RPC services plus the production and test services (service inclusion, device tests, EMC, key data).
 */
public interface IExtendedServiceApi extends IServiceApi {

	@RpcMethod("setServiceInstallMode")
	void setServiceInstallMode(String sgtin, String key);

	@RpcMethod("setTestStep")
	String setTestStep(String sgtin, int testStep, String testStepData);

	@RpcMethod("setTestState")
	int setTestState(String sgtin, int testState);

	@RpcMethod("getTestState")
	int getTestState(String sgtin);

	@RpcMethod("sendEmcCommand")
	void sendEmcCommand(String sgtin, int emcCommand);

	@RpcMethod("sendEmcData")
	void sendEmcData(String sgtin, String emcData);

	/**
	 * Takes no SGTIN because the EMC command is executed by the adapter itself, as EmcCommand is.
	 */
	@RpcMethod("executeAdapterEmcCommand")
	void executeAdapterEmcCommand(int emcCommand, String emcData);

	@RpcMethod("getMasterKeyData")
	String getMasterKeyData(String sgtin, int indexA, int indexB);

	@RpcMethod("getLocalKeyData")
	String getLocalKeyData(String sgtin, int indexA, int indexC);
}
