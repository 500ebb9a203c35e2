package de.eq3.cbcs.lib.accesspointconnectionmanagement.internal;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.OutgoingAccessPointFrameRequest;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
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
 */
public class AccessPointConnectionCommAdapter implements ICommunicationAdapter, Shareable {

    private final Vertx vertx;
    private final LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    public AccessPointConnectionCommAdapter(Vertx vertx) {
        this.vertx = vertx;
        this.accessPointIdToCompoundInformationMap = vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");
    }

    @Override
    public void sendProtocolFrame(byte[] hmipFrameData, BurstMode burstMode, String accessPointId, int transactionId)
            throws Exception {
        AccessPointCompoundInformation compound = accessPointIdToCompoundInformationMap.get(accessPointId);
        String connectedAccessPointId = compound == null ? null : compound.getActiveAccessPointSGTIN();
        if (connectedAccessPointId == null) {
            throw new Exception("access point " + accessPointId + " has no active connection");
        }
        OutgoingAccessPointFrameRequest request = new OutgoingAccessPointFrameRequest(connectedAccessPointId, hmipFrameData);
        vertx.eventBus().send("access.point.outgoing.raw", JsonObject.mapFrom(request));
        TransactionManagement.processTaskResponse(vertx, accessPointId, new TargetSuccessTaskResponse(transactionId));
    }

    @Override
    public void sendProtocolFrame(byte[] hmipFrameData, int subSystemType, BurstMode burstMode, String accessPointId,
            int transactionId) throws Exception {
        sendProtocolFrame(hmipFrameData, burstMode, accessPointId, transactionId);
    }

    @Override
    public void sendRoutingProtocolFrame(byte[] hmipFrameData, String accessPointId, int transactionId) throws Exception {
        sendProtocolFrame(hmipFrameData, BurstMode.Normal, accessPointId, transactionId);
    }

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
}
