/*
 * Routes frames between access point websocket connections and the rest of the backend, using the
 * shared map of compound information to decide which connection is the current one. Incoming
 * frames arrive on the connection's incoming topic and are dropped unless their SGTIN and handler
 * id match the active connection. Accepted frames refresh the last incoming timestamp read by the
 * watchdog and go to a topic chosen by protocol version. Outgoing frame requests are checked
 * against the same active connection and written to that connection's per-handler outgoing topic.
 */
package de.eq3.cbcs.lib.accesspointconnectionmanagement.verticles;

import de.eq3.cbcs.lib.accesspointconnectionmanagement.model.AccessPointCompoundInformation;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.identifier.TopicIdentifierUtil;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.IncomingAccessPointFrameEvent;
import de.eq3.cbcs.lib.accesspointconnectionmanagement.transfer.objects.OutgoingAccessPointFrameRequest;
import de.eq3.cbcs.lib.accesspointwebsocketconnection.Constants;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.vertx.manager.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

@WaitForCondition("backend.ready")
public class AccessPointFrameHandler extends AbstractVerticle {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());
    private LocalMap<String, AccessPointCompoundInformation> accessPointIdToCompoundInformationMap;

    @Override
    public void start() throws Exception {
        super.start();
        accessPointIdToCompoundInformationMap = this.vertx.sharedData().getLocalMap("shared.map.accesspointid.compoundinformation");

        // Incoming frames come from the websocket handler's handle method; outgoing ones come from
        // any sender addressing an access point id.
        vertx.eventBus().consumer("topic.accesspoint.connection.incoming", incomingFrameHandler);
        vertx.eventBus().consumer("access.point.outgoing.raw", outgoingFrameHandler);

        logger.info("SYSTEM: {} Verticle or Worker started", this.getClass().getSimpleName());
    }


    /**
     * Expects the identification payload built by the websocket handler (sgtin, handlerId,
     * protocolVersion) plus the frame bytes under data.
     */
    private Handler<Message<JsonObject>> incomingFrameHandler = message -> {
        String sgtin = message.body().getString("sgtin");
        String handlerId = message.body().getString("handlerId");
        String protocolVersion = message.body().getString("protocolVersion");
        byte[] frameData = message.body().getBinary("data");


        AccessPointCompoundInformation compoundInformation = accessPointIdToCompoundInformationMap.get(sgtin);

        // No entry means the connection has not been registered in the map, so the frame has
        // nowhere to be attributed.
        if(compoundInformation == null) {
            logger.warn("AP {}: HandlerId {}: incoming frame with protocol version {} was dropped because compound information was not found",
                    sgtin, handlerId, protocolVersion);
            return;
        }

        // we have to check if this frame was sent from the current websocket connection
        // otherwise it will be dropped
        if (!sgtin.equals(compoundInformation.getActiveAccessPointSGTIN()) || !handlerId.equals(compoundInformation.getActiveAccessPointHandlerId())) {
            // A stale connection of the same access point, or a non-master access point, can still
            // deliver frames; only the active SGTIN and handler id pair is accepted.
            logger.warn("AP {}: HandlerId {}: incoming frame with protocol version {} was dropped because connection is not verified",
                    sgtin, handlerId, protocolVersion);
            return;
        }

        // This write keeps the watchdog from treating the connection as idle; it happens only for
        // accepted frames. The event carries the primary access point id so consumers can tell
        // which group the frame belongs to.
        compoundInformation.setLastIncomingTimestamp(System.currentTimeMillis());
        // we wrap everything into a more convenient structure
        IncomingAccessPointFrameEvent incomingAccessPointFrameEvent = new IncomingAccessPointFrameEvent(sgtin,
                frameData, compoundInformation.getPrimaryAccessPointId());

        // we send to the version specific topic
        vertx.eventBus().request(TopicIdentifierUtil.getVersionedAccessPointIncomingQueue(protocolVersion), JsonObject.mapFrom(incomingAccessPointFrameEvent));
    };

    /**
     * Replies only through message.fail with code 1 on the three rejection paths below; on success
     * the frame is forwarded and the message gets no reply.
     */
    private Handler<Message<JsonObject>> outgoingFrameHandler = message -> {

        // convert the body with the mapTo method
        OutgoingAccessPointFrameRequest outgoingFrameDTO = message.body().mapTo(OutgoingAccessPointFrameRequest.class);

        // get connection data, to verify which one to use
        AccessPointCompoundInformation compoundInformation = accessPointIdToCompoundInformationMap.get(outgoingFrameDTO.connectedAccessPointId);

        // The lookup uses the connected access point id from the request as the map key.
        if(compoundInformation == null) {
            message.fail(1, "Could not send Frame - Could not find connection information");
            return;
        }

        // An entry can exist while no connection is active for it.
        if(compoundInformation.getActiveAccessPointSGTIN() == null) {
            message.fail(1, "Could not send Frame - No active connection found");
            return;
        }

        // Frames are only sent when the requested id is itself the master; a request naming a
        // non-master access point of the group is refused rather than redirected.
        if(!compoundInformation.getActiveAccessPointSGTIN().equals(outgoingFrameDTO.connectedAccessPointId)) {
            message.fail(1, "Could not send Frame - Connected AccessPoint does not match expected connected AccessPoint");
            return;
        }

        JsonObject frameData = new JsonObject();
        // The websocket handler's outgoing consumer reads this back with getBinary and writes it
        // as one binary buffer.
        frameData.put("data", outgoingFrameDTO.frameData);

        // send data to the websocket
        vertx.eventBus().request(Constants.createOutgoingTopic(compoundInformation.getActiveAccessPointSGTIN(),
                        compoundInformation.getActiveAccessPointHandlerId()),
                frameData);
    };

}
