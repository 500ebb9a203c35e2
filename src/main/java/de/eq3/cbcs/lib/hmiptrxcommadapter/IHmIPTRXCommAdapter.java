/*
 * Every command returns void, takes the target access point id and a caller-chosen transaction id,
 * and may throw; the result arrives later, so callers match results to requests only by that
 * transaction id. Commands that exist in two overloads differ only by an extra localKey argument.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;

/**
 * A communication adapter using a HomeMatic IP TRX: beside sending frames it answers each command through the
 * {@link IResponseListener}s with the transaction id the command was given.
 */
public interface IHmIPTRXCommAdapter extends ICommunicationAdapter {

	public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, String accessPointId, int transactionId)
			throws Exception;

	/**
	 * Same as the overload above, plus a local key placed before the access point id.
	 */
	public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] localKey, String accessPointId,
			int transactionId) throws Exception;

	/**
	 * Adds the authentication data and the new device address and MAC sequence number to the
	 * inclusion request.
	 */
	public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte[] newDeviceAddress, byte[] newMacSequenceNumber, String accessPointId, int transactionId) throws Exception;

	public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte[] newDeviceAddress, byte[] newMacSequenceNumber, byte[] localKey, String accessPointId, int transactionId)
			throws Exception;

	/**
	 * BackboneSubsystem's method of the same name takes these data and writes backbone command
	 * 0x06 (0x07 in the localKey overload), and it decodes the 36-byte answer into InclusionData.
	 */
	public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, String accessPointId, int transactionId)
			throws Exception;

	public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
			byte requestedInclusionData, byte[] additionalInclusionData, byte[] localKey, String accessPointId,
			int transactionId) throws Exception;

	public void setNetworkKey(byte[] networkKey, String accessPointId, int transactionId) throws Exception;

	public void factoryReset(String accessPointId, int transactionId) throws Exception;

	/**
	 * burstMode selects Normal, Burst or TrippleBurst sending for the given protocol frame.
	 */
	public void sendOnOtauInterval(boolean requestLiveMode, byte[] protocolFrame, BurstMode burstMode, String accesspointId,
			int transactionId) throws Exception;

	public void cancelOtauInterval(String accesspointId, int transactionId) throws Exception;

	public void getAdapterMic(String accessPointId, int transactionId) throws Exception;

	public void getEncryptedNetworkKey(String accessPointId, int transactionId) throws Exception;

	public void setEncryptedNetworkKey(EncryptedNetworkKey encryptedNetworkKey, String accessPointId, int transactionId)
			throws Exception;

	/**
	 * Unlike every other command here, the key comes after the transaction id.
	 */
	public void setBackboneKey(String accessPointId, int transactionId, byte[] key) throws Exception;

	/**
	 * BackboneSubsystem reads this answer from exactly 66 bytes into an EncryptedNetworkKey, and
	 * setEncryptedBackboneKey writes the six fields back in the same order.
	 */
	public void getEncryptedBackboneKey(String accessPointId, int transactionId) throws Exception;

	public void setEncryptedBackboneKey(EncryptedNetworkKey encryptedBackboneKey, String accessPointId, int transactionId)
			throws Exception;

	public void getRoutingInformation(byte[] deviceAddress, String accessPointId, int transactionId) throws Exception;

	/**
	 * Returns its result directly and takes no transaction id, unlike the commands above.
	 */
	public boolean disconnectAccessPoint(String accessPointId);

	public void addResponseListener(IResponseListener listener);

	public void addOtauResponseListener(IOtauResponseListener listener);

	/**
	 * This interface has no matching removal for OTAU listeners.
	 */
	public void removeResponseListener(IResponseListener listener);
}
