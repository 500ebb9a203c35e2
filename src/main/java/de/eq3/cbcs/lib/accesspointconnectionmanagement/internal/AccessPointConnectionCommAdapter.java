/*
 * Turns the frame commands of the TRX adapter interface into event-bus messages for the websocket
 * connection of an access point compound. Each call resolves the given access point id through the
 * shared compound map to the SGTIN that holds the active connection. It then sends the frame to
 * that connection and, in the same call, reports success for the transaction under the id the
 * caller passed. The map is filled elsewhere; this class only reads it, so a send succeeds only
 * after a compound with an active connection has been registered under the given id.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.internal;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.OutgoingAccessPointFrameRequest;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IHmIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.dto.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.task.targetinterface.TargetSuccessTaskResponse;
import de.eq3.cbcs.server.core.transaction.TransactionManagement;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

/**
 * The communication adapter of a remote access point (in "localserver.hmip.trx.comm.adapter" under the id of the
 * compound's primary access point): the writer worker hands it the frames for the access point, and it writes each
 * to the active websocket connection of the compound ("access.point.outgoing.raw"). The connection carries bare
 * HomeMatic IP frames and has no confirmation per frame: once the frame is handed to the connection, the task
 * learns that it is out. Frames received by the access point reach "rf.in.hmip" through the
 * AccessPointProtocolHandler; this adapter has no listeners of its own.
 *
 * <p> Of the commands of a HomeMatic IP TRX the connection carries what is a frame: a frame on the OTAU interval is
 * sent at once (so there is no interval to cancel), and a disconnect closes the connection
 * ("topic.accesspoint.connection.force.disconnect"). Commands that need the access point's radio module itself (factory
 * reset, adapter MIC, inclusion data, keys, routing information) have no message on the connection: they fail, and
 * the writer worker ends their transaction with RESPONSE_NAK.
 */
public class AccessPointConnectionCommAdapter implements IHmIPTRXCommAdapter, Shareable {

    private final Vertx vertx;
    /**
     * Compound information keyed by the SGTIN of each compound member, so a primary id and a
     * member id can lead to the same active connection.
     */
    private final LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    public AccessPointConnectionCommAdapter(Vertx vertx) {
        this.vertx = vertx;
        // Vert.x returns the same local map for the same name, so entries that the connection
        // handling writes are visible here without copying.
        this.accessPointIdToCompoundInformationMap = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
    }

    /**
     * Returns null both when the id has no compound and when its compound has no active
     * connection; callers treat both cases as not connected. Example: primary P whose member R
     * holds the connection resolves to R.
     */
    private String getConnectedAccessPointId(String accessPointId) {
        AccessPointCompoundInformation compound = accessPointIdToCompoundInformationMap.get(accessPointId);
        return compound == null ? null : compound.getActiveAccessPointSGTIN();
    }

    /**
     * Only builds the exception; each unsupported command throws it, so the failure reaches the
     * caller as the checked exception the interface declares.
     */
    private static Exception notCarried(String command) {
        return new Exception(command + " is not carried by the connection of a remote access point");
    }

    @Override
    public void sendProtocolFrame(byte[] hmipFrameData, BurstMode burstMode, String accessPointId, int transactionId)
            throws Exception {
        String connectedAccessPointId = getConnectedAccessPointId(accessPointId);
        // Checked before anything is sent, so with no connection the call throws and no success
        // response is recorded.
        if (connectedAccessPointId == null) {
            throw new Exception("access point " + accessPointId + " has no active connection");
        }
        // Addressed to the connected access point, which can differ from accessPointId when a
        // router member of the compound holds the connection.
        OutgoingAccessPointFrameRequest request = new OutgoingAccessPointFrameRequest(connectedAccessPointId, hmipFrameData);
        // send is point-to-point and awaits no reply, so a frame that is lost on the way is not
        // seen here.
        vertx.eventBus().send("access.point.outgoing.raw", JsonObject.mapFrom(request));
        // Success is reported as soon as the frame is on the bus, under the id the caller passed
        // rather than the connected one, so the transaction is found where the caller registered
        // it; burstMode plays no part.
        TransactionManagement.processTaskResponse(vertx, accessPointId, new TargetSuccessTaskResponse(transactionId));
    }

    @Override
    public void sendProtocolFrame(byte[] hmipFrameData, int subSystemType, BurstMode burstMode, String accessPointId,
            int transactionId) throws Exception {
        // subSystemType is dropped; the frame goes out exactly as on the plain path.
        sendProtocolFrame(hmipFrameData, burstMode, accessPointId, transactionId);
    }

    @Override
    public void sendRoutingProtocolFrame(byte[] hmipFrameData, String accessPointId, int transactionId) throws Exception {
        // Normal is passed only to fill the parameter, since burst mode is ignored on this path.
        sendProtocolFrame(hmipFrameData, BurstMode.Normal, accessPointId, transactionId);
    }

    /**
     * The listener methods below store nothing, so no listener added through them is ever called.
     */
    @Override
    public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
    }

    @Override
    public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
    }

    @Override
    public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
    }

    @Override
    public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
    }

    @Override
    public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
    }

    @Override
    public void removeDutyCycleEventListener(IDutyCycleEventListener listener) {
    }

    @Override
    public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) {
    }

    @Override
    public void removeCarrierSenseEventListener(ICarrierSenseEventListener listener) {
    }

    @Override
    public void addLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
    }

    @Override
    public void removeLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
    }

    @Override
    public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
    }

    @Override
    public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
    }

    @Override
    public void addRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
    }

    @Override
    public void removeRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) {
    }

    @Override
    public void sendOnOtauInterval(boolean requestLiveMode, byte[] protocolFrame, BurstMode burstMode, String accesspointId,
            int transactionId) throws Exception {
        // requestLiveMode is ignored; the frame takes the plain send path, including its
        // connection check and immediate success response.
        sendProtocolFrame(protocolFrame, burstMode, accesspointId, transactionId);
    }

    @Override
    public void cancelOtauInterval(String accesspointId, int transactionId) throws Exception {
        // Reports success without contacting the connection, so a cancel always completes its
        // transaction, even for an access point with no active connection.
        TransactionManagement.processTaskResponse(vertx, accesspointId, new TargetSuccessTaskResponse(transactionId));
    }

    @Override
    public boolean disconnectAccessPoint(String accessPointId) {
        // Without an active connection nothing is sent and false is returned.
        String connectedAccessPointId = getConnectedAccessPointId(accessPointId);
        if (connectedAccessPointId == null) {
            return false;
        }
        // request is sent with no reply handler here, so true means the disconnect was asked for,
        // not that the connection is already closed.
        vertx.eventBus().request("topic.accesspoint.connection.force.disconnect", new JsonObject().put("sgtin", connectedAccessPointId));
        return true;
    }

    @Override
    public void factoryReset(String accessPointId, int transactionId) throws Exception {
        // Throws before anything is sent and before any task response, as do all the radio-module
        // commands that follow.
        throw notCarried("factory reset");
    }

    @Override
    public void getAdapterMic(String accessPointId, int transactionId) throws Exception {
        throw notCarried("adapter MIC");
    }

    @Override
    public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, String accessPointId, int transactionId)
            throws Exception {
        throw notCarried("inclusion data");
    }

    @Override
    public void getInclusionData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] localKey, String accessPointId,
            int transactionId) throws Exception {
        throw notCarried("inclusion data");
    }

    @Override
    public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
            byte[] newDeviceAddress, byte[] newMacSequenceNumber, String accessPointId, int transactionId) throws Exception {
        throw notCarried("inclusion accept data");
    }

    @Override
    public void getInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
            byte[] newDeviceAddress, byte[] newMacSequenceNumber, byte[] localKey, String accessPointId, int transactionId)
            throws Exception {
        throw notCarried("inclusion accept data");
    }

    @Override
    public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
            byte requestedInclusionData, byte[] additionalInclusionData, String accessPointId, int transactionId)
            throws Exception {
        throw notCarried("backbone inclusion accept data");
    }

    @Override
    public void getBackboneInclusionAcceptData(byte[] deviceSGTIN, byte[] jdNonceA, byte[] jdOtk, byte[] authenticationData,
            byte requestedInclusionData, byte[] additionalInclusionData, byte[] localKey, String accessPointId,
            int transactionId) throws Exception {
        throw notCarried("backbone inclusion accept data");
    }

    @Override
    public void setNetworkKey(byte[] networkKey, String accessPointId, int transactionId) throws Exception {
        throw notCarried("network key");
    }

    @Override
    public void getEncryptedNetworkKey(String accessPointId, int transactionId) throws Exception {
        throw notCarried("network key");
    }

    @Override
    public void setEncryptedNetworkKey(EncryptedNetworkKey encryptedNetworkKey, String accessPointId, int transactionId)
            throws Exception {
        throw notCarried("network key");
    }

    @Override
    public void setBackboneKey(String accessPointId, int transactionId, byte[] key) throws Exception {
        throw notCarried("backbone key");
    }

    @Override
    public void getEncryptedBackboneKey(String accessPointId, int transactionId) throws Exception {
        throw notCarried("backbone key");
    }

    @Override
    public void setEncryptedBackboneKey(EncryptedNetworkKey encryptedBackboneKey, String accessPointId, int transactionId)
            throws Exception {
        throw notCarried("backbone key");
    }

    @Override
    public void getRoutingInformation(byte[] deviceAddress, String accessPointId, int transactionId) throws Exception {
        throw notCarried("routing information");
    }

    @Override
    public void addResponseListener(IResponseListener listener) {
        // the answers go to the transactions directly
    }

    @Override
    public void addOtauResponseListener(IOtauResponseListener listener) {
        // a frame for the OTAU interval is sent at once: no interval to report on
    }

    /**
     * Matches addResponseListener, which keeps no listener, so there is nothing to remove.
     */
    @Override
    public void removeResponseListener(IResponseListener listener) {
    }
}
